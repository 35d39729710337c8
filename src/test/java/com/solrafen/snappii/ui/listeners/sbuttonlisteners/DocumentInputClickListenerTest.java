/*
 * Writes a PDF and a text file into external storage's DIR folder, taps the document input and
 * reads the file list from the dialog that opens. The list must hold only the parent entry and the
 * PDF. Tapping the PDF's row must then set the input's value to that file's path.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.values.SDocumentValue;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The document input lists the PDFs of local storage's DIR folder and takes the one tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DocumentInputClickListenerTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void pickedPdfFillsDocumentInput() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DIR");
        File pdf = new File(dir, "rx.pdf");
        FileUtils.writeStringToFile(pdf, "%PDF-1.4", "UTF-8");
        // A non-PDF file in the same folder checks that the list filters by file type rather than
        // showing the whole folder.
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "not a pdf", "UTF-8");
        Activity screen = CaptureDriver.startApp();
        SDocumentInputView input = CaptureDriver.find(screen, "doc_prescription");
        input.performClick();
        // Runs queued main-thread work for 500 ms so the dialog exists before it is read.
        CaptureDriver.run(500);

        AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = files.getListView();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i));
        }
        // Entry 0 is "..", the way up a folder, so the PDF sits at position 1 and notes.txt is
        // left out.
        assertEquals("[.., rx.pdf]", names.toString());
        // Clicks position 1 with id 1 and no row view, which is enough to reach the list's
        // item-click listener.
        list.performItemClick(null, 1, 1);
        CaptureDriver.run(500);
        assertEquals(pdf.getPath(), ((SDocumentValue) input.getValue()).getPath());
    }
}
