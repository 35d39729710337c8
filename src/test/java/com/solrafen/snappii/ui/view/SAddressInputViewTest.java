/*
 * Walks the shipping address input through its address book. A click on the input replaces
 * form_account with the address list form. Each Add opens an address form whose Submit returns to
 * the list. Tapping a listed row goes back to form_account with that address as the input's value.
 * MainScreenSteps.shownForm names the form in front after each step, and the test uses it to
 * follow this navigation.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.ui.activities.MainScreenSteps;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The address input opens the saved address book; an empty address is refused, the addresses
 * added there are listed, and the one tapped fills the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SAddressInputViewTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void addedAddressIsPickedIntoInput() throws Exception {
        // The decor view is kept as root because the fields and buttons are searched across
        // whichever form is in front at the time.
        Activity main = CaptureDriver.startApp();
        View root = main.getWindow().getDecorView();
        SnappiiApplication.getFormManager().showTab("form_account");
        // The pause lets the tab switch lay out before the input is looked up.
        MainScreenSteps.run(1000);
        CaptureDriver.find(main, "addr_shipping").performClick();
        MainScreenSteps.run(1000);
        assertEquals("addr_shipping_address_list", MainScreenSteps.shownForm(main));

        // ids and parts are parallel arrays: parts[i] is typed into ids[i], so both need the same
        // order and the same length of six.
        String[] ids = {"addr_line1", "addr_line2", "addr_city", "addr_state", "addr_country", "addr_zip"};
        // Two cities make the list show two rows, so the tap must pick the right one; only the
        // first pass, Shelbyville, also checks the empty submit.
        for (String city : new String[] {"Shelbyville", "Springfield"}) {
            MainScreenSteps.find(root, Button.class, "Add").performClick();
            MainScreenSteps.run(1000);
            if (city.equals("Shelbyville")) { // an empty address is refused and its form stays open
                MainScreenSteps.find(root, Button.class, "Submit").performClick();
                MainScreenSteps.run(1000);
                assertEquals("Please fill in the required field \"Line 1\"",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
                // Finding addr_line1 after the alert is dismissed shows that the refused form
                // stayed open.
                assertNotNull(AppSteps.find(root, "addr_line1"));
            }
            String[] parts = {"1 Main St", "Apt 2", city, "IL", "USA", "62701"};
            for (int i = 0; i < ids.length; i++) {
                AppSteps.editText(AppSteps.find(root, ids[i])).setText(parts[i]);
            }
            MainScreenSteps.find(root, Button.class, "Submit").performClick();
            MainScreenSteps.run(2000);
            assertEquals("addr_shipping_address_list", MainScreenSteps.shownForm(main));
        }

        // Rows are matched by their city text, and both have to be shown before the tap.
        assertTrue("the added addresses are not listed", AppSteps.runUntil(() -> MainScreenSteps.find(root, TextView.class, "Springfield") != null
                && MainScreenSteps.find(root, TextView.class, "Shelbyville") != null, 10000));
        MainScreenSteps.run(500); // the list lays out its rows before a tap reaches one
        View row = MainScreenSteps.find(root, TextView.class, "Springfield");
        // The city's text view may not itself take clicks, so the walk climbs to the nearest
        // clickable ancestor, which is the row.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        MainScreenSteps.run(1000);
        assertEquals("form_account", MainScreenSteps.shownForm(main));
        SAddressInputView input = CaptureDriver.find(main, "addr_shipping");
        // The city tells the two addresses apart; the zip, which is the same for both, shows that
        // the other fields came across as well.
        assertEquals("Springfield", input.getValue().getAddress().getCity());
        assertEquals("62701", input.getValue().getAddress().getZip());
    }
}
