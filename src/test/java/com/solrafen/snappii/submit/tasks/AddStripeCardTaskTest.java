package com.solrafen.snappii.submit.tasks;

import android.content.Intent;
import android.widget.TextView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add-card form labels each field; a card number that fails the check is refused with its
 * message and the form stays open; a card added from the card input's list and remembered is stored
 * by the backend, not on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AddStripeCardTaskTest {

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
    public void aRememberedCardIsSavedWithTheBackendAndListedByItsLastDigits() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_account");
        system.view("card_payment").performClick();
        assertTrue(system.runUntil(() -> system.view("Add") != null, 10000));
        system.view("Add").performClick();
        assertTrue(system.runUntil(() -> system.view("card_number") != null, 10000));
        // Each pair is a field id followed by the hint expected on that field's edit text.
        String[][] hints = {{"card_number", "Card number"}, {"card_month", "Expiry month (MM)"},
                {"card_year", "Expiry year (YYYY)"}, {"card_cvc", "CVC"}, {"card_holder", "Cardholder name"}};
        for (String[] hint : hints) {
            assertEquals(hint[1], AppSteps.editText(system.view(hint[0])).getHint().toString());
        }
        assertEquals("Remember this card", ((TextView) system.view("card_remember")).getText().toString());
        // This number differs from the accepted one only in its last digit; it is refused with
        // "Invalid card number", so the form must stay open and nothing may be stored.
        system.type("card_number", "4242424242424241");
        system.type("card_month", "12");
        system.type("card_year", "2031");
        system.type("card_cvc", "123");
        system.type("card_holder", "Ann Lee");
        system.view("card_remember").performClick();
        system.view("Submit").performClick();
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid card number".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // No row may exist after the refused submit; cardRows reads the same data source the
        // accepted card is checked in below.
        assertTrue(cardRows().isEmpty());

        // Only the number is retyped; the other fields and the ticked remember box keep what was
        // entered before the refusal.
        system.type("card_number", "4242424242424242");
        system.view("Submit").performClick();

        // The card number field going away is taken as the form having closed after a successful
        // add.
        assertTrue(system.runUntil(() -> system.view("card_number") == null, 20000));
        List<Map<String, String>> cards = cardRows();
        assertEquals(1, cards.size());
        // The stored number keeps only the last four digits, 4242, behind a mask; the CVC is kept
        // as an empty string and the row holds an id starting with card_.
        assertEquals("**** 4242", cards.get(0).get("Number"));
        assertEquals("", cards.get(0).get("CvcCode"));
        assertTrue(cards.toString(), cards.get(0).get("StripeId").startsWith("card_"));
    }

    /**
     * Reads up to 100 items of data source -5 synchronously and returns each item's raw values
     * keyed by column, such as Number, CvcCode and StripeId.
     */
    private static List<Map<String, String>> cardRows() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(-5);
        query.setPageSize(100);
        List<Map<String, String>> rows = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            rows.add(item.getRawValues());
        }
        return rows;
    }
}
