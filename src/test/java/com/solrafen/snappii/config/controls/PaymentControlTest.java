package com.solrafen.snappii.config.controls;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SystemDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: paying from the payment form ends unpaid: an error, no success message, the form stays open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PaymentControlTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        // the app's default payment form: it shows its messages and closes only when paid
        JsonObject config = SystemDriver.bundledConfig();
        for (JsonElement control : config.getAsJsonArray("tabs").get(2).getAsJsonObject().getAsJsonArray("pages")
                .get(0).getAsJsonObject().getAsJsonArray("controls")) {
            if ("form_payment".equals(control.getAsJsonObject().get("id").getAsString())) {
                control.getAsJsonObject().addProperty("defaultForm", 1);
            }
        }
        SystemDriver.serve(config);
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void aPaymentIsNeverReportedAsPaid() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_account");
        system.view("form_payment").performClick();
        assertTrue(system.runUntil(() -> system.view("pay_amount") != null, 10000));
        system.type("pay_amount", "25");
        system.type("pay_desc", "Refill");
        system.view("Pay").performClick();

        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null, 20000));
        assertNotEquals("Payment successful.", ShadowToast.getTextOfLatestToast());
        assertNotNull(system.view("pay_amount"));
    }
}
