/*
 * Taps a code input on the capture screen, checks that the scanner it starts is asked for
 * one-dimensional codes, and answers with a scanned number and its format. The input fills in
 * after the result is delivered, so the test polls until the value is non-empty. It then expects
 * the scanned text, plus a non-empty image file at the value's path.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SCodeValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Tapping the code input starts the scanner in bar-code mode and the scan fills the input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CodeInputClickListenerTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void scanFillsCodeInput() throws Exception {
        Activity screen = CaptureDriver.startApp();
        View input = CaptureDriver.find(screen, "code_pack");
        IntentForResult scanner = CaptureDriver.tap(screen, input);
        assertNotNull("no scanner started", scanner);
        // The scanner is started by an explicit component class name, so the check is on that
        // class and not on an intent action.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.getComponent().getClassName());
        assertEquals("ONE_D_MODE", scanner.intent.getStringExtra("SCAN_MODE"));

        CaptureDriver.answer(screen, scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "5012345678900").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // Polls for at most 50 rounds, each a 100 ms sleep plus 100 ms of driven main-thread work,
        // about 10 seconds in all, because the value is still empty right after the answer.
        for (int i = 0; i < 50 && ((SView<?>) input).getValue().isEmpty(); i++) {
            Thread.sleep(100);
            CaptureDriver.run(100);
        }
        SCodeValue value = (SCodeValue) ((SView<?>) input).getValue();
        assertEquals("5012345678900", value.getTextValue());
        // A positive length shows that an image of the code was written for the value, not only
        // its text.
        assertTrue("no code image", new File(value.getPath()).length() > 0);
    }
}
