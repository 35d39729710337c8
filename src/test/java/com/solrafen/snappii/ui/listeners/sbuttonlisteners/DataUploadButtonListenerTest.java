/*
 * Runs the spreadsheet import from the main screen. The button opens a dialog, and its first item
 * starts a chooser wrapping a GET_CONTENT request for xlsx files. The test answers the chooser
 * with a minimal xlsx it builds itself, then waits until the backend holds the imported rows. The
 * header row supplies the column names, so a sheet of three rows becomes two records.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.solrafen.snappii.AppLauncher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.solrafen.snappii.RecordsJobsDriver.findByText;
import static com.solrafen.snappii.RecordsJobsDriver.latestDialog;
import static com.solrafen.snappii.RecordsJobsDriver.returnResult;
import static com.solrafen.snappii.RecordsJobsDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Start tab's "Import spreadsheet" (FileUploadInput, data source 10) adds the rows of a picked xlsx. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DataUploadButtonListenerTest {
    @BeforeClass
    public static void up() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void down() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void importSpreadsheetFromAnotherApp() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        View root = main.getWindow().getDecorView();
        runUntil(() -> findByText(root, "Import spreadsheet") != null, 20000);
        findByText(root, "Import spreadsheet").performClick();
        runUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), 5000);
        // Item 0 of the dialog is the choice that launches the picker; the chooser is then the
        // next activity started for a result.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);

        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser carries the actual pick request in EXTRA_INTENT, so the action and MIME type
        // are read from that inner intent.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", pick.getType());

        // the other app picks a spreadsheet of two rows
        File xlsx = new File(main.getCacheDir(), "patients.xlsx");
        // The file is a zip with a single worksheet entry whose cells are inline strings, and the
        // import is expected to work from that entry alone.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xlsx))) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(("<worksheet><sheetData>" + row("name", "genotype") + row("Cid", "2") + row("Dee", "4")
                    + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        // The result goes back against the chooser intent, the one the activity started for a
        // result, and not against the inner pick intent.
        returnResult(main, chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xlsx)));
        // Waits up to 30 seconds. A count of 2 means the header row name, genotype became the
        // column names and was not stored as a record.
        runUntil(() -> AppLauncher.backend.getProcessor().getRows("10").size() == 2, 30000);
        // Index 1 must be Dee, so the records keep the sheet's row order: Cid first, Dee second.
        assertEquals("Dee", AppLauncher.backend.getProcessor().getRows("10").get(1).get("name").getAsString());
        assertEquals("4", AppLauncher.backend.getProcessor().getRows("10").get(1).get("genotype").getAsString());
    }

    /**
     * Builds one worksheet row of two inline-string cells; row("Cid", "2") yields a row whose
     * cells hold Cid and 2.
     */
    private static String row(String a, String b) {
        return "<row><c t=\"inlineStr\"><is><t>" + a + "</t></is></c><c t=\"inlineStr\"><is><t>" + b + "</t></is></c></row>";
    }
}
