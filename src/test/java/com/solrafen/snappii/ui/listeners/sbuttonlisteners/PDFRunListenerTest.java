/*
 * Runs the account tab's PDF button against the backend in two tests. The first taps it and waits
 * until the button turns selected. It then checks the viewer intent's type, the PDF URL and the
 * first bytes read through the intent's URI. A second tap must open the same URI again. The second
 * test stops the backend once the button exists, taps, waits for the failure toast and restarts
 * the backend before checking that no viewer was started.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SPDFButtonView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static com.solrafen.snappii.RecordsJobsDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Account tab's "Medication leaflet" (PDFButton) downloads its PDF from the backend into the cache and shows
 * it in a viewer; the next tap opens the cached file. A failed download opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PDFRunListenerTest {

    @BeforeClass
    public static void up() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void down() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void downloadThenView() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        // A viewer for application/pdf is set up before the tab is shown and the button is tapped.
        RecordsJobsDriver.installViewer("application/pdf");
        ((TabBottomAppActivity) main).onTabChanged("form_account");
        runUntil(() -> CaptureDriver.find(main, "btn_leaflet") != null, 20000);
        SPDFButtonView button = CaptureDriver.find(main, "btn_leaflet");

        button.performClick();
        // The button turning selected is taken as the end of the download; the wait is up to 30
        // seconds.
        runUntil(button::isSelected, 30000);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", shown.getType());
        assertTrue(button.getValue().getPdfUrl().endsWith("/files/leaflet.pdf"));
        Uri uri = shown.getData();
        InputStream in = main.getContentResolver().openInputStream(uri); // (closing fails on JDK 17 under Robolectric)
        byte[] read = new byte[8];
        // Reads at most 8 bytes, the length of %PDF-1.4, and decodes only as many bytes as the
        // read returned.
        assertEquals("%PDF-1.4", new String(read, 0, in.read(read), StandardCharsets.US_ASCII));

        button.performClick();
        // The second tap must open the same URI, and the null check after it shows that exactly
        // one more activity was started.
        assertEquals(uri, shadowOf(main).getNextStartedActivity().getData());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** With the backend down, the button says that it can't download the PDF and opens nothing. */
    @Test
    public void failedDownloadOpensNothing() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        RecordsJobsDriver.installViewer("application/pdf");
        ((TabBottomAppActivity) main).onTabChanged("form_account");
        runUntil(() -> CaptureDriver.find(main, "btn_leaflet") != null, 20000);
        // Stopping the backend only after the button exists makes the download fail, not the app
        // start.
        AppLauncher.stopStandIns();
        CaptureDriver.find(main, "btn_leaflet").performClick();
        runUntil(() -> "Can't download PDF.".equals(ShadowToast.getTextOfLatestToast()), 30000);
        // Restarted before the assertion, so the class's AfterClass stop and any later test find
        // the services running.
        AppLauncher.startStandIns();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
