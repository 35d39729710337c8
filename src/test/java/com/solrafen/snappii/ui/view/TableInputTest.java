/*
 * Exercises the row-based controls on form_records through FormScreen. A table input and a
 * multiline entry each open a row form from their header, and its Save returns to form_records
 * with the row added to both the form value and the control's own value. A table selection's list
 * is tapped to pick a seeded drug, which must then appear in the picked row, in the form's own
 * mcl_drug value and in that control's text. datedRowFits adds a timed row through the date and
 * time pickers and checks how the table lays out. The test ends by saving an empty side-effect row
 * to see it refused.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.ui.view.form.FormScreen;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A table's (and a multiline entry's) header opens its row form, whose Save adds the row it shows and refuses an empty one; a table selection maps the picked record into the form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TableInputTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void rowsAreAddedAndRecordsSelected() throws Exception {
        // Data source 11 is seeded before start so that tsel_drugs lists the drug on its first
        // load.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\":{\"11\":[{\"drug\":\"Sofosbuvir\"}]}}");
        FormScreen screen = FormScreen.start();
        screen.showTab("form_records");

        // addRow returns only once form_records is back in front, which the reads below rely on.
        addRow(screen, "tbl_doses", "tbl_doses_note", "after lunch");

        // The row count is checked in the form's value and again in the table view's own value, so
        // both have to hold the new row.
        List<SFormValue> rows = ((STableInputValue) screen.form().getValue().getValueByControlId("tbl_doses")).getRows();
        assertEquals(1, rows.size());
        assertEquals("after lunch", rows.get(0).getValueByControlId("tbl_doses_note").getTextValue());
        assertEquals(1, ((STableInputValue) screen.view(STableInputView.class, "tbl_doses").getValue()).getRows().size());
        addRow(screen, "mle_side_effects", "mle_side_effects_text", "Headache");
        // The search is limited to the multiline entry's view, so the saved text has to appear
        // inside that control.
        assertNotNull(text(screen.view(STableInputView.class, "mle_side_effects"), "Headache"));

        View list = screen.view(View.class, "tsel_drugs");
        // The selection list fills from the backend asynchronously, so the row is waited for
        // before the tap.
        screen.runUntil(() -> text(list, "Sofosbuvir") != null, 30000);
        RecordsJobsDriver.tapRow(text(list, "Sofosbuvir"));
        screen.run(1000);
        STableSelectionValue picked = (STableSelectionValue) screen.form().getValue().getValueByControlId("tsel_drugs");
        assertEquals(1, picked.getRows().size());
        // The picked row carries mcl_drug, and the next two checks show that the same value was
        // mapped into the form's own mcl_drug, both in its value and in its EditText.
        assertEquals("Sofosbuvir", picked.getRows().get(0).getValueByControlId("mcl_drug").toString());
        assertEquals("Sofosbuvir", screen.form().getValue().getValueByControlId("mcl_drug").toString());
        assertEquals("Sofosbuvir", FormScreen.find(screen.view(SMultiChoiceView.class, "mcl_drug"), EditText.class, null).getText().toString());
        // tbl_doses already holds the note row, so datedRowFits adds a second row and its layout
        // check covers a two-row table.
        datedRowFits(screen);

        // an empty row is refused with the required-field message, and its form stays open
        FormScreen.find(screen.view(STableInputView.class, "mle_side_effects"), TableHeaderLayout.class, null).performClick();
        // The header click pushes the row form, whose control id is the control's own id; waiting
        // for it confirms the row form is in front.
        screen.runUntil(() -> "mle_side_effects".equals(screen.form().getControlId()), 10000);
        button(screen.activity.getWindow().getDecorView(), "Save").performClick();
        screen.run(1000);
        assertEquals("Please fill in the required field \"Side effect\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The control id is still the multiline entry's, so the refused row form was not closed.
        assertEquals("mle_side_effects", screen.form().getControlId());
    }

    /** The header shows its word; a dated row shows its date as the input does; the table fits its rows and pushes the controls below it. */
    private static void datedRowFits(FormScreen screen) throws InterruptedException {
        // The header is found as the TableHeaderLayout inside the table, and its "Add" label is
        // checked before it is clicked.
        View header = FormScreen.find(screen.view(STableInputView.class, "tbl_doses"), TableHeaderLayout.class, null);
        assertNotNull(text(header, "Add"));
        header.performClick();
        screen.runUntil(() -> "tbl_doses".equals(screen.form().getControlId()), 10000);
        screen.tap("tbl_doses_time");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so 1 selects the second month.
        date.updateDate(2026, 1, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens a time picker next, which is waited for because it appears
        // only after that click.
        screen.runUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 3000);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(7, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.run(500);
        String shown = FormScreen.find(screen.view(View.class, "tbl_doses_time"), TextView.class, null).getText().toString();
        // Only the time part is asserted, with 7 shown zero-padded as "07"; the full text is kept
        // in shown and used below to find the row, so the row has to display the same string as
        // the input.
        assertTrue(shown, shown.contains("07:30"));
        button(screen.activity.getWindow().getDecorView(), "Save").performClick();
        screen.runUntil(() -> "form_records".equals(screen.form().getControlId()), 10000);
        screen.run(1000);

        STableInputView table = screen.view(STableInputView.class, "tbl_doses");
        View row = text(table, shown);
        assertNotNull(row);
        // A row whose bottom equals the table's height ends flush with it: the table grew to fit
        // its rows instead of clipping them.
        assertEquals(table.getHeight(), row.getBottom());
        // The next control starts at or below the table's bottom, so the taller table pushed it
        // down rather than overlapping it.
        assertTrue(table.getBottom() <= screen.view(STableInputView.class, "mle_side_effects").getTop());
    }

    /** Taps the table's header, picks the row's required time if it has one, types the text into the row form's input and saves the row. */
    private static void addRow(FormScreen screen, String tableId, String inputId, String text) throws InterruptedException {
        FormScreen.find(screen.view(STableInputView.class, tableId), TableHeaderLayout.class, null).performClick();
        screen.runUntil(() -> tableId.equals(screen.form().getControlId()), 10000);
        // find gives null when the row form has no datetime input, and in that case the picker
        // steps are skipped.
        SDatetimeInputView time = FormScreen.find(screen.form(), SDatetimeInputView.class, null);
        if (time != null) {
            // The first positive button confirms the date; the pause lets the time picker open
            // before its own positive button is clicked.
            time.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screen.run(500);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        screen.type(inputId, text);
        button(screen.activity.getWindow().getDecorView(), "Save").performClick();
        screen.runUntil(() -> "form_records".equals(screen.form().getControlId()), 10000);
        // The extra second lets the table lay out the new row before callers measure or read it.
        screen.run(1000);
    }

    /**
     * Searches depth-first in child order and returns the first view whose text matches exactly,
     * so "Add" does not match a longer label; returns null when nothing matches.
     */
    private static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = text(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button button(View root, String label) {
        // If the first view with that label is not a Button, the cast throws ClassCastException.
        return (Button) text(root, label);
    }
}
