/*
 * Feeds a GPS fix to Robolectric's location manager, starts the capture screen and taps a location
 * input to get the picker's start intent. The picker is built from that intent, its
 * current-location and done buttons are clicked, and its result is passed back to the screen. The
 * input must then hold the fix's latitude and longitude.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SLocationInputView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app follows the device's location; the location input's picker offers it as the current
 * location and the picked point fills the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LocationInputClickListenerTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void currentLocationFillsLocationInput() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager gps = shadowOf(manager);
        // The location setting and the GPS provider are both switched on before any fix is sent.
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.6);
        here.setTime(System.currentTimeMillis());
        // The fix is sent once before the screen starts and again after, so it is both the last
        // known location and delivered to any listener registered during startup.
        gps.simulateLocation(here);
        Activity screen = CaptureDriver.startApp();
        gps.simulateLocation(here);
        CaptureDriver.run(500);

        SLocationInputView input = CaptureDriver.find(screen, "loc_pharmacy");
        IntentForResult started = CaptureDriver.tap(screen, input);
        assertNotNull("no location picker started", started);
        // Robolectric only records the started intent, so the picker activity is built here from
        // that intent and taken through its setup lifecycle.
        LocationInActivity picker = Robolectric.buildActivity(LocationInActivity.class, started.intent).setup().get();
        // Finds the button row by position, as the third child of the content view's first child.
        // The current-location button is its first child and done is its second. A change to the
        // picker's layout breaks these indexes.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2);
        buttons.getChildAt(0).performClick(); // current location
        buttons.getChildAt(1).performClick(); // done
        // Waits up to 100 rounds, each a 50 ms sleep plus 50 ms of driven work, for the picker to
        // finish and set its result.
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
            Thread.sleep(50);
            CaptureDriver.run(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed to the screen as its answer, which links the two
        // activities by hand.
        CaptureDriver.answer(screen, started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Latitude is checked only to within 1e-6.
        assertEquals(45.5, input.getValue().getLatitude(), 1e-6);
        assertEquals(-73.6, input.getValue().getLongitude(), 0); // kept as picked
    }
}
