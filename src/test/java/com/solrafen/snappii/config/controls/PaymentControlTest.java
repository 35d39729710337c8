/*
 * Drives the whole app under Robolectric. The class starts the backend services once and serves
 * the bundled config. Each test launches the app, opens the account tab and steers screens through
 * SystemDriver by view id or visible text. One test adds and saves a card, picks it from the saved
 * list, then checks the payment form's alerts and the charge the backend processor records, before
 * letting one payment succeed. The other fills a cart with two items, pays with a new card, and
 * checks the total charged and that data source -2 is left empty.
 */
package com.solrafen.snappii.config.controls;

import android.content.Intent;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment form's card input takes a card just added and one picked from the saved cards;
 * the charge carries the form's amount, description and the picked card, and the payment form shows
 * the backend's answer: an empty amount refused, declined, then paid when the test says so. A cart
 * is charged the total of its items and emptied once paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PaymentControlTest {

    /**
     * Runs once for the class, so both tests share one backend along with every saved card and
     * recorded payment; this is why charges are read from the end of the list.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        SystemDriver.serve(SystemDriver.bundledConfig());
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void aPickedCardIsChargedTheFormsAmountAndPaidOnlyWhenTheBackendSaysSo() throws Exception {
        // The app gets up to 90000 ms to start, far longer than the 10000 to 20000 ms each later
        // wait allows.
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_account");
        system.view("form_payment").performClick();
        // Each runUntil is asserted true, so its condition must hold within the given milliseconds
        // or the test fails there.
        assertTrue(system.runUntil(() -> system.view("pay_card") != null, 10000));

        system.view("pay_card").performClick();
        // The same lookup takes ids such as pay_card and visible texts such as Add, and it yields
        // null while nothing matches.
        assertTrue(system.runUntil(() -> system.view("Add") != null, 10000));
        system.view("Add").performClick();
        assertTrue(system.runUntil(() -> system.view("pay_card_number") != null, 10000));
        system.type("pay_card_number", "4242424242424242");
        system.type("pay_card_month", "12");
        system.type("pay_card_year", "2031");
        system.type("pay_card_cvc", "123");
        // Ticking remember keeps the new card in the saved list that the next step picks from.
        system.view("pay_card_remember").performClick();
        system.view("Submit").performClick();
        // Back on the payment form, the card shows masked down to its last four digits, 4242.
        assertTrue(system.runUntil(() -> system.view("pay_amount") != null && system.view("Visa **** 4242") != null, 20000));

        system.view("pay_card").performClick();
        assertTrue(system.runUntil(() -> system.view("**** 4242") != null, 10000));
        // tapRow taps the list row holding that text, not the text view itself.
        RecordsJobsDriver.tapRow(system.view("**** 4242"));
        assertTrue(system.runUntil(() -> system.view("pay_amount") != null && system.view("Visa **** 4242") != null, 10000));

        // With no amount entered, Pay must stop at an alert instead of sending a charge.
        system.view("Pay").performClick();
        assertTrue(dialogShows(system, "Enter the amount to pay."));

        system.type("pay_amount", "42.50");
        system.type("pay_desc", "Sofosbuvir refill");
        system.view("Pay").performClick();
        // The backend declines by default but still records the charge, so its fields can be
        // checked below.
        assertTrue(dialogShows(system, "Payment declined: this server makes no charges"));
        List<Map<String, String>> payments = AppLauncher.backend.getProcessor().getPayments();
        // Payments pile up across both tests, so the newest charge is the last entry.
        Map<String, String> charge = payments.get(payments.size() - 1);
        assertEquals("42.50", charge.get("amount"));
        assertEquals("Sofosbuvir refill", charge.get("description"));
        // itemId "refill" is never typed here, so it must come from the form's own config.
        assertEquals("refill", charge.get("itemId"));
        // The card goes out as the processor's card_ id, not as the typed number.
        assertTrue(charge.toString(), charge.get("stripeCardId").startsWith("card_"));

        // Arms the processor so that only the next payment is answered as paid.
        AppLauncher.backend.getProcessor().answerNextPayment();
        system.view("Pay").performClick();
        // A paid charge shows a toast and closes the payment form, so pay_amount must disappear.
        assertTrue(system.runUntil(() -> "Payment successful.".equals(ShadowToast.getTextOfLatestToast())
                && system.view("pay_amount") == null, 20000));
    }

    @Test
    public void aCartOfTwoItemsIsChargedTheirTotalWithACardJustAddedAndEmptiedWhenPaid() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_account");
        // Two units at 10.25 and one at 4.5 total 2 * 10.25 + 4.5 = 25.00, the amount the last
        // charge must carry.
        addToCart(system, "Sofosbuvir", "10.25", "2");
        addToCart(system, "Ribavirin", "4.5", "1");
        system.view("cart").performClick();
        // The height check waits until the second item's row has been laid out, not merely
        // created.
        assertTrue(system.runUntil(() -> system.view("Pay") != null && system.view("Sofosbuvir") != null
                && system.view("Ribavirin") != null && system.view("Ribavirin").getHeight() > 0, 10000));
        system.view("Pay").performClick();
        assertTrue(system.runUntil(() -> system.view("cart_card") != null, 10000));

        system.view("cart_card").performClick();
        assertTrue(system.runUntil(() -> system.view("Add") != null, 10000));
        system.view("Add").performClick();
        assertTrue(system.runUntil(() -> system.view("cart_card_number") != null, 10000));
        system.type("cart_card_number", "5555555555554444");
        system.type("cart_card_month", "11");
        system.type("cart_card_year", "2032");
        system.type("cart_card_cvc", "321");
        // The remember box is left unticked here, unlike the first test.
        system.view("Submit").performClick();
        assertTrue(system.runUntil(() -> system.view("MasterCard **** 4444") != null, 20000));

        AppLauncher.backend.getProcessor().answerNextPayment();
        system.view("Pay").performClick();
        assertTrue(system.runUntil(() -> "Payment successful.".equals(ShadowToast.getTextOfLatestToast())
                && system.view("cart_card") == null, 20000));
        List<Map<String, String>> payments = AppLauncher.backend.getProcessor().getPayments();
        // The amount is sent with two decimals, so 25 goes out as "25.00".
        assertEquals("25.00", payments.get(payments.size() - 1).get("amount"));
        // With no where items the query selects every row of data source -2, so an empty result
        // means paying removed all the cart items.
        SelectDataQuery cart = new SelectDataQuery();
        cart.setDataSourceId(-2);
        assertTrue(DataSourceManager.getInstance().selectSync(cart).getItems().isEmpty());
    }

    /**
     * Fills the add-to-cart form and waits for it to close, which shows the item was accepted.
     */
    private static void addToCart(SystemDriver system, String item, String price, String quantity) throws Exception {
        system.view("form_add_to_cart").performClick();
        assertTrue(system.runUntil(() -> system.view("cart_item") != null, 10000));
        system.type("cart_item", item);
        system.type("cart_price", price);
        system.type("cart_quantity", quantity);
        system.view("Put in cart").performClick();
        assertTrue(system.runUntil(() -> system.view("cart_item") == null, 10000));
    }

    /**
     * Waits up to 20000 ms for the latest alert dialog to be showing with exactly this message;
     * contentEquals compares the message as a CharSequence.
     */
    private static boolean dialogShows(SystemDriver system, String message) throws Exception {
        boolean shown = system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000);
        if (shown) {
            // Dismissing lets the form take taps again, and the isShowing check keeps a later call
            // from matching this closed dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        return shown;
    }
}
