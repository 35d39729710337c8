/*
 * Checks form validation for one required boolean input and for the email rule. The first test
 * makes a BooleanInput required through its JSON parsing. It validates a form whose only value for
 * that input is empty, then adds a filled value under the same control id and validates again. The
 * second test runs the email validation on a bad address and then on a good one.
 */
package com.solrafen.snappii.ui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormValidatorTest {

    @Test
    public void requiredInputLeftEmptyFailsOnThatInput() {
        SnappiiButton base = new SnappiiButton();
        base.setControlId("agree");
        BooleanInput agree = new BooleanInput(base);
        JsonObject json = new JsonObject();
        // The required flag is set through parseFromJson, the same path a config takes, and the
        // JSON carries it as the number 1.
        json.addProperty("isRequired", 1);
        agree.parseFromJson(json, null);

        SFormValue form = new SFormValue("form");
        // No text is set on this value, and the assertions below expect validation to fail on it
        // and to name "agree" as the failing control.
        form.addControlValue(new SValue("agree"));
        ValidationResult result = new FormValidator().validateForm(Collections.<FormInput>singletonList(agree), form);
        assertNotEquals(ValidationResult.STATUS_OK, result.getStatus());
        assertEquals("agree", result.getControlId());

        SValue filled = new SValue("agree");
        filled.setTextValue("Yes");
        filled.setEmpty(false);
        // This value is added under the same control id as the empty one, and the second check
        // expects the form to use this filled value.
        form.addControlValue(filled);
        assertEquals(ValidationResult.STATUS_OK, new FormValidator().validateForm(Collections.<FormInput>singletonList(agree), form).getStatus());
    }

    @Test
    public void badEmailFails() {
        SValue email = new SValue("email");
        email.setEmpty(false);
        // This address has nothing after the domain name, and the test expects it to be rejected
        // while the same address ending in ".com" passes.
        email.setTextValue("bob@example");
        assertNotEquals(ValidationResult.STATUS_OK, ValidationsFactory.email().validate(email).getStatus());
        email.setTextValue("bob@example.com");
        assertEquals(ValidationResult.STATUS_OK, ValidationsFactory.email().validate(email).getStatus());
    }
}
