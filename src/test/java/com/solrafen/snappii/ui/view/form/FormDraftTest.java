/*
 * Fills every kind of input on form_start, leaves through btn_to_records, and comes back expecting
 * each value restored; then it saves and expects the form to reopen empty. Restored text is read
 * from each control's EditText, and the checkbox is read both from its view and from the form
 * value. Saving with an e-mail raises one more dialog whose positive button is taken. Data source
 * 10 reaching one row marks the submit as done before the emptied form is checked.
 */
package com.solrafen.snappii.ui.view.form;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrafen.snappii.AppLauncher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Leaving a form keeps its draft on the device; the form opened afresh shows every input of it; a submit drops it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FormDraftTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void draftIsSavedRestoredAndDroppedAfterSubmit() throws Exception {
        FormScreen screen = FormScreen.start();
        screen.tap("bool_cirrhosis");
        screen.type("txt_name", "Ann");
        screen.type("txt_email", "ann@example.com");
        screen.tap("dt_start");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from zero, so month 0 reads back as "01" in the restored text
        // below.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.tap("mcl_genotype");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Builds the view for list position 3 and clicks it, which is the choice expected back
        // below as "3".
        choices.getListView().getAdapter().getView(3, null, choices.getListView()).performClick();
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pause lets the choice dialog close and the value settle before the form is left.
        screen.run(1000);
        screen.tap("btn_to_records");
        // Leaving the form through btn_to_records is what keeps its draft.
        screen.runUntil(() -> "form_records".equals(screen.form().getControlId()), 10000);

        screen.showTab("form_start");
        screen.runUntil(() -> "form_start".equals(screen.form().getControlId()), 10000);
        assertTrue(cirrhosis(screen).isChecked());
        // The checkbox restored in the view has to be restored in the form value too, where a
        // checked box reads "Yes".
        assertEquals("Yes", screen.form().getValue().getValueByControlId("bool_cirrhosis").toString());
        String[][] restored = {{"txt_name", "Ann"}, {"txt_email", "ann@example.com"}, {"dt_start", "01/05/2026"}, {"mcl_genotype", "3"}};
        for (String[] input : restored) {
            assertEquals(input[1], FormScreen.find(screen.view(View.class, input[0]), EditText.class, null).getText().toString());
        }

        // Save is found by its label anywhere in the window.
        saveButton(screen.activity.getWindow().getDecorView()).performClick();
        // the e-mail filled in asks for the copy's format
        screen.runUntil(() -> ShadowDialog.getLatestDialog() != choices && ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One row in data source 10 shows that the submit reached the backend.
        screen.runUntil(() -> AppLauncher.backend.getProcessor().getRows("10").size() == 1, 30000);
        // The pause lets the submit finish on the app side before the form is reopened.
        screen.run(1500);
        screen.showTab("form_start");
        // An unchecked box on reopening shows that the submit dropped the draft.
        assertFalse(cirrhosis(screen).isChecked());
    }

    private static CheckBox cirrhosis(FormScreen screen) {
        return screen.view(CheckBox.class, "bool_cirrhosis");
    }

    /**
     * Searches depth-first in child order for the first Button whose text is exactly "Save", or
     * returns null when there is none.
     */
    private static Button saveButton(View root) {
        if (root instanceof Button && "Save".contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                Button found = saveButton(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
