package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.view.form.FormScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** Calculated fields follow the inputs they use (the end date the start date and weeks); a data source calculated field shows the aggregate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CalculatedFieldsTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void fieldsFollowTheirInputsAndTheDataSource() throws Exception {
        // Three records are seeded, so the count field on the records tab should end up showing 3.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\":{\"10\":[{\"name\":\"Ann\"},{\"name\":\"Bob\"},{\"name\":\"Cy\"}]}}");
        FormScreen screen = FormScreen.start();
        assertEquals("12", shown(screen, "calc_weeks"));

        screen.view(SBooleanInputView.class, "bool_cirrhosis").performClick();
        screen.type("txt_name", "Ann");
        // Recalculation does not happen at once after the click and the typing, so the test polls
        // for up to 5 seconds until the weeks field moves from 12 to 24.
        screen.runUntil(() -> "24".equals(shown(screen, "calc_weeks")), 5000);
        assertEquals("24", screen.form().getValue().getValueByControlId("calc_weeks").getTextValue());
        assertEquals("Ann - ", shown(screen, "calc_summary"));
        // The end date stays empty until a start date is picked.
        assertEquals("", shown(screen, "calc_end"));
        screen.tap("dt_start");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 is January, and the expected end date is the
        // start plus 24 weeks, or 168 days.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.runUntil(() -> "06/22/2026".equals(shown(screen, "calc_end")), 5000);

        // Pressing calculate again must leave the value unchanged, so recalculating with the same
        // inputs gives the same result.
        screen.tap("btn_calculate");
        assertEquals("24", shown(screen, "calc_weeks"));

        screen.showTab("form_records");
        // The aggregate depends on a data source load that starts when the tab is shown, so the
        // wait here allows 30 seconds.
        screen.runUntil(() -> "3".equals(shown(screen, "dscalc_count")), 30000);
    }

    private static String shown(FormScreen screen, String controlId) {
        return FormScreen.find(screen.view(SCalculatedFieldView.class, controlId), EditText.class, null).getText().toString();
    }
}
