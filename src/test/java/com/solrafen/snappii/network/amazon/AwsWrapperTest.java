/*
 * Starts the app through CaptureDriver, types a name and taps the audio input. It then answers the
 * recorder intent it launched with a three-byte file written at the path that intent named. After
 * Save, the test waits for the first row of data source 10 on the backend and checks that its
 * audio field is a URL under the AWS endpoint, in an Audio folder, ending in .mp4. The URL is
 * split into bucket and key and the object is read back, which must equal the recorded bytes.
 */
package com.solrafen.snappii.network.amazon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SAudioInputView;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Saving a record uploads its recorded file to S3 and stores the file's URL in the record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AwsWrapperTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void savedRecordCarriesUploadedAudioUrl() throws Exception {
        Activity screen = CaptureDriver.startApp();
        AppSteps.editText(AppSteps.find(screen.getWindow().getDecorView(), "txt_name")).setText("Ann Lee");
        SAudioInputView audio = CaptureDriver.find(screen, "aud_note");
        IntentForResult recorder = CaptureDriver.tap(screen, audio);
        // The recorder intent carries a file URI, and the test writes the recording there itself
        // before answering with the same URI.
        File sound = new File(recorder.intent.getData().getPath());
        byte[] recorded = {7, 8, 9};
        FileUtils.writeByteArrayToFile(sound, recorded);
        CaptureDriver.answer(screen, recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));

        AppSteps.find(screen.getWindow().getDecorView(), "Save").performClick();
        assertTrue("no record saved", AppSteps.runUntil(() -> !AppLauncher.backend.getProcessor().getRows("10").isEmpty(), 30000));
        JsonObject row = AppLauncher.backend.getProcessor().getRows("10").get(0);
        String url = row.get("audio").getAsString();
        // A trailing slash is removed so that the endpoint plus one slash is a valid prefix either
        // way.
        String endpoint = AppLauncher.aws.getEndpoint().replaceAll("/$", "");
        assertTrue(url, url.startsWith(endpoint + "/") && url.contains("/Audio/") && url.endsWith(".mp4"));
        // The part after the endpoint is bucket then key. For a URL E/b1/Audio/x.mp4, path is
        // b1/Audio/x.mp4, slash is 2, the bucket is b1 and the key is Audio/x.mp4.
        String path = url.substring(endpoint.length() + 1);
        int slash = path.indexOf('/');
        assertArrayEquals(recorded, AppLauncher.aws.getObject(path.substring(0, slash), path.substring(slash + 1)));
    }
}
