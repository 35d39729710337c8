/*
 * Checks the start form's validation order and the record it maps to. With the fields empty or the
 * name invalid, formValidate names txt_name; with a valid name and a malformed e-mail, it names
 * txt_email; with both valid, the status is OK. DataSourceUtils.getDatasourceValues then maps the
 * form's values onto data source 10's columns. A pushed form_payment has to show its default in
 * both its EditText and the form value.
 */
package com.solrafen.snappii.ui.view.form;

import android.widget.EditText;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.values.SFormValue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Fill in the first tab's form: its inputs validate and give the record to save; an opened form shows its defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FormFillTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void typedValuesAreValidatedAndKeptAndDefaultsShow() throws Exception {
        FormScreen screen = FormScreen.start();
        FormView form = screen.form();

        ValidationResult empty = form.formValidate();
        // With every field empty, the control the result names is txt_name.
        assertEquals("txt_name", empty.getControlId());

        screen.type("txt_name", "Ann 1");
        // "Ann 1" still fails on the name, while "Ann" passes below.
        assertEquals("txt_name", form.formValidate().getControlId());

        screen.type("txt_name", "Ann");
        screen.type("txt_email", "ann@example");
        // An e-mail without a domain suffix fails, and the failure moves on to txt_email once the
        // name is valid.
        assertEquals("txt_email", form.formValidate().getControlId());

        screen.type("txt_email", "ann@example.com");
        assertEquals(ValidationResult.STATUS_OK, form.formValidate().getStatus());
        Map<String, String> record = DataSourceUtils.getDatasourceValues(10, form.getValue().getValues());
        assertEquals("Ann", record.get("name"));
        assertEquals("ann@example.com", record.get("email"));
        // The checkbox was never touched, yet it maps to "No": an unchecked boolean is written as
        // "No", not left out of the record.
        assertEquals("No", record.get("cirrhosis"));

        // The SFormValue pushed here is new, so the "refill" read below has to come from the
        // form's default.
        SnappiiApplication.getFormManager().pushForm(new SFormValue("form_payment"));
        screen.run(1500);
        EditText item = FormScreen.find(screen.view(android.view.View.class, "pay_item"), EditText.class, null);
        assertEquals("refill", item.getText().toString());
        assertEquals("refill", screen.form().getValue().getValueByControlId("pay_item").getTextValue());
    }
}
