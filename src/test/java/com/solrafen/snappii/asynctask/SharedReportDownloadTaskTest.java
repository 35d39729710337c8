/*
 * One test fills and saves the start form twice. It picks the second output choice each time and
 * waits for each file in the reports directory. Then it opens the Account tab's "Saved reports"
 * list and taps the second file, expecting a chooser around a PDF view intent. Last, it runs a
 * SharedReportDownloadTask for a URL the server does not have, and checks that nothing is added to
 * storage and no activity starts. AppSteps and RecordsJobsDriver share the waiting, and each wait
 * advances the main looper.
 */
package com.solrafen.snappii.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SharedReport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.EnumSet;

import static com.solrafen.snappii.RecordsJobsDriver.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start form's PDF reports are downloaded and stored, then listed under the Account tab's "Saved reports" and opened. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SharedReportDownloadTaskTest {

    /**
     * Runs once around every test of the class, paired with the AfterClass below.
     */
    @BeforeClass
    public static void up() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void down() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void submittedReportsAreListedAndOpened() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        // Gives the package manager an activity for ACTION_VIEW of PDFs, so the app has something
        // to offer when it opens a report.
        RecordsJobsDriver.installViewer("application/pdf");
        // A fixed 3 s run; the condition never holds.
        AppSteps.runUntil(() -> false, 3000);
        View root = main.getWindow().getDecorView();
        File reports = InternalStorageProvider.getInstance().getAppStorage().reports().get();
        for (int n = 1; n <= 2; n++) {
            // "txt_name" and "txt_email" are matched as SView control ids, then the EditText
            // inside each is filled.
            AppSteps.editText(AppSteps.find(root, "txt_name")).setText("Ann Lee");
            AppSteps.editText(AppSteps.find(root, "txt_email")).setText("ann@example.com");
            AppSteps.runUntil(() -> false, 1000);
            AppSteps.find(root, "Save").performClick();
            assertTrue("no format choice", AppSteps.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // The second item of the format list is checked before confirming; the files expected
            // later all end in .pdf.
            choice.getListView().setItemChecked(1, true);
            choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Clears the latest dialog, so the next round's wait sees only a newly shown one.
            ShadowAlertDialog.reset();
            // An effectively final copy of n for the lambda: 1 after the first save, 2 after the
            // second.
            int stored = n;
            // list() is null while the directory does not exist, hence the null check before
            // counting.
            assertTrue("not stored", AppSteps.runUntil(() -> reports.list() != null && reports.list().length == stored, 30000));
            AppSteps.runUntil(() -> false, 2000);
        }
        // tap climbs from the text to the nearest ancestor with a click listener.
        RecordsJobsDriver.tap(root, "Account");
        RecordsJobsDriver.runUntil(() -> findByText(root, "Saved reports") != null, 20000);
        RecordsJobsDriver.tap(root, "Saved reports");
        // The stored names carry the form id and the round number. On timeout, the views under
        // root are printed.
        RecordsJobsDriver.runUntil(() -> findByText(root, "form_form_start_1.pdf") != null
                && findByText(root, "form_form_start_2.pdf") != null, 30000, root);
        AppSteps.runUntil(() -> false, 500); // the list lays out its rows before a tap reaches one
        RecordsJobsDriver.tapRow(findByText(root, "form_form_start_2.pdf"));
        // Consumes the chooser intent, so the final null check only sees activities started after
        // this.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The content URI must be readable through the app's resolver.
        InputStream in = main.getContentResolver().openInputStream(view.getData()); // (closing fails on JDK 17 under Robolectric)
        byte[] head = new byte[5];
        assertEquals(5, in.read(head));
        // Every PDF file begins with these five ASCII bytes.
        assertEquals("%PDF-", new String(head, "US-ASCII"));

        // a report the server no longer has is neither stored nor opened
        SharedReport gone = new SharedReport();
        gone.name = "gone.pdf";
        // A file path on the local backend's port that the seeded server has no file for.
        gone.url = "http://127.0.0.1:" + AppLauncher.backend.getPort() + "/files/0/gone.pdf";
        gone.type = SharedReport.Type.PDF;
        gone.formId = "form_start";
        // Every action is requested and false is passed as the last flag; the run must still end
        // without storing or opening anything.
        SharedReportDownloadTask task = new SharedReportDownloadTask(main, gone, EnumSet.allOf(SharedReport.Action.class), false);
        task.execute();
        // Waits for the task itself to finish, since a failed download changes nothing the other
        // waits could observe.
        RecordsJobsDriver.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 30000);
        SelectDataQuery stored = new SelectDataQuery();
        stored.setDataSourceId(-1);
        // Data source id -1 totals 2, the two reports from the loop, so the failed download added
        // no row.
        assertEquals(2, DataSourceManager.getInstance().selectSync(stored).getTotal());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
