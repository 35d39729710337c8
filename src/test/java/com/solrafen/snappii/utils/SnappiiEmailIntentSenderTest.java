/*
 * Builds ACRA's configuration for the Robolectric application and takes the first sender factory
 * in it. The test expects that factory to give the app's mail sender. Sending one report must
 * start an ACTION_SEND activity to the support address and leave a zip in the cache directory. The
 * zip's first entry must be an HTML page holding the escaped report fields.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSender;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A crash report goes, through the sender ACRA is set up with, to the mail app as a zipped HTML log. */
@RunWith(RobolectricTestRunner.class)
public class SnappiiEmailIntentSenderTest {

    @Test
    public void crashReportIsMailedAsZippedLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ACRAConfiguration acra = new ConfigurationBuilder(app).build();
        // The factory is instantiated by reflection from its configured class, then asked for a
        // sender bound to this app and configuration.
        ReportSender sender = acra.reportSenderFactoryClasses().iterator().next().newInstance().create(app, acra);
        CrashReportData report = new CrashReportData();
        // The angle brackets check that report values are HTML-escaped in logs.html.
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: <boom>");
        sender.send(app, report);

        // Robolectric records started activities instead of launching them, so the mail intent is
        // read back from the shadow application.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("logs.zip"));
        // The stream extra is only checked by its ending, so the file is opened at its cache path
        // to check what it holds.
        File zip = new File(app.getCacheDir(), "bug_reports/logs.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("logs.html", entry.getName());
            String html = IOUtils.toString(in, "UTF-8");
            assertTrue(html, html.contains("STACK_TRACE") && html.contains("IllegalStateException: &lt;boom&gt;"));
        }
    }
}
