package com.solrafen.snappii.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SharedReport;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static com.solrafen.snappii.RecordsJobsDriver.findAll;
import static com.solrafen.snappii.RecordsJobsDriver.findByText;
import static com.solrafen.snappii.RecordsJobsDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: shared reports are downloaded and stored, then listed under the Account tab's "Saved reports" and opened. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SharedReportDownloadTaskTest {
    private static final byte[] PDF = "%PDF-1.4 report\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private static HttpServer host;

    @BeforeClass
    public static void up() throws Exception {
        AppLauncher.startStandIns();
        host = RecordsJobsDriver.serve("/report.pdf", "application/pdf", PDF, new int[1]);
    }

    @AfterClass
    public static void down() {
        host.stop(0);
        AppLauncher.stopStandIns();
    }

    @Test
    public void storeListAndOpenReport() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        RecordsJobsDriver.installViewer("application/pdf");
        List<String> names = new ArrayList<>();
        for (String name : new String[] {"Labs TIMESTAMP.pdf", "Doses TIMESTAMP.pdf"}) {
            SharedReport report = new SharedReport();
            report.name = name;
            report.url = RecordsJobsDriver.urlOf(host, "/report.pdf");
            report.type = SharedReport.Type.PDF;
            report.formId = "form_start";
            new SharedReportDownloadTask(main, report, EnumSet.of(SharedReport.Action.SAVE), true).execute();
            names.add(report.name);
        }
        assertTrue(names.get(1), names.get(1).matches("Doses \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.pdf"));
        ((TabBottomAppActivity) main).onTabChanged("form_account");
        View root = main.getWindow().getDecorView();
        runUntil(() -> findByText(root, "Saved reports") != null, 20000);
        com.solrafen.snappii.RecordsJobsDriver.tap(root, "Saved reports");
        runUntil(() -> findByText(root, names.get(0)) != null && findByText(root, names.get(1)) != null, 30000, root);
        View cell = findByText(root, names.get(1));
        while (!(cell.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        InputStream in = main.getContentResolver().openInputStream(view.getData()); // (closing fails on JDK 17 under Robolectric)
        byte[] read = new byte[PDF.length];
        assertEquals(PDF.length, in.read(read));
        assertEquals(new String(PDF, StandardCharsets.US_ASCII), new String(read, StandardCharsets.US_ASCII));
    }
}
