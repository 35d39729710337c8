package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.solrafen.snappii.RecordsJobsDriver.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J24: a PDF button's tap downloads its PDF into the cache and shows it in a viewer; the next tap opens the cached file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PDFRunListenerTest {
    private static final byte[] PDF = "%PDF-1.4 leaflet\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private static final int[] HITS = new int[1];
    private static HttpServer host;

    @BeforeClass
    public static void up() throws Exception {
        AppLauncher.startStandIns();
        host = RecordsJobsDriver.serve("/leaflet.pdf", "application/pdf", PDF, HITS);
    }

    @AfterClass
    public static void down() {
        host.stop(0);
        AppLauncher.stopStandIns();
    }

    @Test
    public void downloadThenView() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        RecordsJobsDriver.installViewer("application/pdf");
        String url = RecordsJobsDriver.urlOf(host, "/leaflet.pdf");
        SPDFButtonView button = new SPDFButtonView(main, SnappiiApplication.getConfig().getControlById("btn_calculate"));

        new PDFRunListener(main, url, button).execute();
        runUntil(button::isSelected, 30000);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", shown.getType());
        assertEquals(url, button.getValue().getPdfUrl());
        Uri uri = shown.getData();
        InputStream in = main.getContentResolver().openInputStream(uri); // (closing fails on JDK 17 under Robolectric)
        byte[] read = new byte[PDF.length + 10];
        assertArrayEquals(PDF, Arrays.copyOf(read, in.read(read)));

        new PDFRunListener(main, url, button).execute();
        assertEquals(uri, shadowOf(main).getNextStartedActivity().getData());
        assertEquals(1, HITS[0]);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
