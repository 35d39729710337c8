package com.solrafen.snappii.utils;

import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.solrafen.snappii.ui.activities.MainScreenSteps.shownForm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PDF another app opens with this one (content:// VIEW intent) is copied into the app and
 * shown in the document input of the config's default form for PDFs (form_start, doc_prescription).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartupManagerTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void pdfFromAnotherAppOpensInTheDocumentInput() throws Exception {
        // A minimal PDF header and end marker are enough, as the test only compares bytes.
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Uri uri = Uri.parse("content://com.example.mail.files/attachments/7");
        // Robolectric's content resolver serves this stream when the app opens the URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(pdf));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");

        TabBottomAppActivity main = (TabBottomAppActivity) AppLauncher.startApp(view, 180000);
        assertEquals("form_start", shownForm(main));
        SFormValue form = SnappiiApplication.getFormManager().getCurrentValue();
        assertEquals("form_start", form.getControlId());
        SDocumentValue document = (SDocumentValue) form.getValueByControlId("doc_prescription");
        assertFalse(document.isEmpty());
        File copy = new File(Uri.parse(document.getPath()).getPath());
        // The copy must sit in a folder named after the control id under the files directory; its
        // file name is not checked, only its folder and bytes.
        assertEquals(new File(main.getFilesDir(), "doc_prescription"), copy.getParentFile());
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
    }
}
