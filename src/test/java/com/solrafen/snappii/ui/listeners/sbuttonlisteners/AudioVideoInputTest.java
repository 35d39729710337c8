/*
 * Drives the capture screen to fill an audio input and a video input through the activities they
 * start for a result, answering each as the other app would. The recorder intent names the file to
 * record into, and the test writes bytes there before returning that file's URI. The video input
 * is answered with a file from the cache directory, and its stored value must hold the same bytes.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SVideoInputView;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The audio input records through the recorder, the video input through the camera app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AudioVideoInputTest {
    /**
     * Runs once before all tests of the class to start the services AppLauncher provides; the
     * AfterClass method stops them after the last test.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void recordingsFillAudioAndVideoInputs() throws Exception {
        Activity screen = CaptureDriver.startApp();
        SAudioInputView audio = CaptureDriver.find(screen, "aud_note");
        IntentForResult recorder = CaptureDriver.tap(screen, audio);
        assertNotNull("no recorder started", recorder);
        // The recorder must be asked for a maxDuration extra of 60; the 0 passed here is only the
        // default returned when the extra is absent.
        assertEquals(60, recorder.intent.getIntExtra("maxDuration", 0));
        // the recorder records into the file the app named and returns it
        File sound = new File(recorder.intent.getData().getPath());
        FileUtils.writeByteArrayToFile(sound, new byte[]{1, 2, 3});
        // Answering with RESULT_OK and the file's URI must make the input take that file's path as
        // its value.
        CaptureDriver.answer(screen, recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        assertEquals(sound.getPath(), audio.getValue().getPath());

        SVideoInputView video = CaptureDriver.find(screen, "vid_note");
        IntentForResult camera = CaptureDriver.tap(screen, video);
        assertNotNull("no camera started", camera);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // EXTRA_DURATION_LIMIT is given in seconds, so the camera is limited to 30-second clips.
        assertEquals(30, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        File clip = new File(screen.getCacheDir(), "clip.mp4");
        FileUtils.writeByteArrayToFile(clip, new byte[]{4, 5, 6});
        CaptureDriver.answer(screen, camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Compares file contents rather than paths, so the assertion holds whether the input keeps
        // the returned clip itself or a copy of it.
        assertArrayEquals(new byte[]{4, 5, 6}, FileUtils.readFileToByteArray(new File(video.getValue().getPath())));
    }
}
