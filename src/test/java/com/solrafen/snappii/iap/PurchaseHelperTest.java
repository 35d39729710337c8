package com.solrafen.snappii.iap;

import android.app.DialogFragment;
import android.content.Intent;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.billing.BillingStandIn;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.SystemDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Past the free submissions a form asks for a subscription, and an unpaid store keeps it locked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PurchaseHelperTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
        BillingStandIn.reset();
    }

    @Test
    public void theFreeSubmissionLimitHoldsWhileTheStoreAnswersUnpaid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        // Lets time pass only. The condition is never true.
        system.runUntil(() -> false, 3000); // the start-up sync of the outgoing queue ends
        // the bundled config gives ten free submissions a day; each is stored and resets the form
        for (int i = 1; i <= 10; i++) {
            final int saved = i;
            // Each name is different, Patient B through Patient K.
            system.type("txt_name", "Patient " + (char) ('A' + i));
            system.view("Save").performClick();
            // Each save must add one row to data source 10 and clear the name field before the
            // next one.
            assertTrue(system.runUntil(() -> AppLauncher.backend.getProcessor().getRows("10").size() == saved
                    && AppSteps.editText(system.view("txt_name")).length() == 0, 20000));
        }

        // the eleventh submission is past the limit: the subscription dialog, no record
        assertFalse(save(system, "Bob Ray"));
        DialogFragment dialog = (DialogFragment) system.front.getFragmentManager().findFragmentByTag("SubscriptionsDialog");
        // the store cancels the flow; a purchase report whose signature the app's key does not verify unlocks nothing
        dialog.getView().findViewById(R.id.monthlySubscription).performClick();
        system.runUntil(() -> false, 500);
        // The answer is queued for the next purchase flow only.
        BillingStandIn.answerNextPurchase("subs", "{\"productId\": \"hepc_year\", \"orderId\": \"1\", \"purchaseTime\": 1}", "c2ln");
        assertFalse(save(system, "Bob Ray"));
        ((DialogFragment) system.front.getFragmentManager().findFragmentByTag("SubscriptionsDialog"))
                .getView().findViewById(R.id.yearlySubscription).performClick();
        system.runUntil(() -> false, 1000);
        // Neither subscription may count as bought after a report that does not verify.
        assertFalse(PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased());
        assertFalse(save(system, "Bob Ray"));
        // No locked attempt stored a row, so the count stays at ten.
        assertEquals(10, AppLauncher.backend.getProcessor().getRows("10").size());
    }

    /** Fills the name, taps Save and tells whether the form went on to submit (false: the subscription dialog). */
    private static boolean save(SystemDriver system, String name) throws Exception {
        system.type("txt_name", name);
        system.view("Save").performClick();
        // Returns false once the subscription dialog appears within 3 s. True only means it did
        // not appear, so callers check the stored rows.
        return !system.runUntil(() -> system.front.getFragmentManager().findFragmentByTag("SubscriptionsDialog") != null, 3000);
    }
}
