/*
 * Launches the app to its tab-bottom main screen and walks one session through it. The first tab
 * shows login and settings in the toolbar menu, and tapping the Records tab switches both the form
 * manager's current tab and the shown form and hides those items. Going back to Start lets
 * settings open the settings screen, and two back presses close the main screen. A second main
 * screen built and destroyed through its full lifecycle must leave the count of registered
 * navigation receivers unchanged.
 */
package com.solrafen.snappii.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static com.solrafen.snappii.ui.activities.MainScreenSteps.find;
import static com.solrafen.snappii.ui.activities.MainScreenSteps.run;
import static com.solrafen.snappii.ui.activities.MainScreenSteps.shownForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen shows the config's tabs in the bottom bar, switches tabs, offers login and
 * settings in the action bar on the first tab only, and closes on a double back press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TabBottomAppActivityTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void tabsMenuAndBack() throws Exception {
        TabBottomAppActivity main = (TabBottomAppActivity) AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 180000);
        View screen = main.getWindow().getDecorView();
        // The form manager's current tab and the form in the fragment tagged mainFragment are both
        // checked, here and after every switch.
        assertEquals("form_start", SnappiiApplication.getFormManager().getCurrentTab());
        assertEquals("form_start", shownForm(main));
        // find returns the last shown match in tree order, so with null text it takes the last
        // visible Toolbar.
        Menu menu = find(screen, Toolbar.class, null).getMenu();
        assertTrue(menu.findItem(R.id.menu_login).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());

        // the bottom bar names each tab; tapping one shows its form
        TextView records = find(screen, TextView.class, "Records");
        assertNotNull("no tab item named Records", records);
        assertNotNull(find(screen, TextView.class, "Account"));
        ((View) records.getParent()).performClick();
        run(1000);
        assertEquals("form_records", SnappiiApplication.getFormManager().getCurrentTab());
        assertEquals("form_records", shownForm(main));
        menu = find(screen, Toolbar.class, null).getMenu();
        assertFalse(menu.findItem(R.id.menu_login).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());

        // the settings item on the first tab opens the settings screen
        ((View) find(screen, TextView.class, "Start").getParent()).performClick();
        run(1000);
        assertEquals("form_start", shownForm(main));
        menu = find(screen, Toolbar.class, null).getMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        // Selecting settings must start the settings screen, read as the next activity the main
        // screen started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // "Close the app": the first back press warns, the second closes the main screen
        main.onBackPressed();
        // The first press only shows this toast and leaves the screen running; only the second
        // press finishes it.
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // a main screen destroyed (as on turning the device) leaves no navigation receiver behind
        int receivers = navigationReceivers(main);
        Robolectric.buildActivity(TabBottomAppActivity.class).setup().pause().stop().destroy();
        assertEquals(receivers, navigationReceivers(main));
    }

    private static int navigationReceivers(TabBottomAppActivity main) {
        // The receivers are read by reflection from LocalBroadcastManager's private mReceivers
        // field, as a map keyed by receiver, and only NavigationBroadcastReceiver keys are
        // counted.
        Map<BroadcastReceiver, ?> registered = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(main), "mReceivers");
        int count = 0;
        for (BroadcastReceiver receiver : registered.keySet()) {
            count += receiver instanceof NavigationBroadcastReceiver ? 1 : 0;
        }
        return count;
    }
}
