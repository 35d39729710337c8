/*
 * Seeds three pharmacy records, one without a location, and checks that the map opened from
 * form_records pins the two located ones and frames them. The map opens on a new front activity,
 * so the test searches that activity's decor view and waits until marker m1 has a form value.
 * Markers m0 and m1 are read in either order into a set of names, and m2 must be absent. The map's
 * Projection then turns the two coordinates into screen points to check how far apart they are and
 * whether they are visible.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.values.SFormValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pharmacies map shows a pin per record that has a location, fitted to the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdvancedMapViewTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        // Seeded in the class setup so the rows exist before the app launches.
        AppLauncher.backend.getProcessor().seed("{\"dataSources\": {\"12\": ["
                + "{\"name\": \"Central Pharmacy\", \"location\": \"40.7128,-74.006\"}, {\"name\": \"No address\"},"
                + "{\"name\": \"Riverside Clinic\", \"location\": \"40.8003,-73.9712\"}]}}");
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void showsAPinPerRecordWithALocation() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_records");
        system.view("map_pharmacies").performClick();
        // shown as a button, the map opens on a screen of its own
        assertTrue(system.runUntil(() -> map(system.front.getWindow().getDecorView()) != null
                && map(system.front.getWindow().getDecorView()).getAnnotationFormValue("m1") != null, 20000));

        // Waiting for m1 rather than m0 ensures both pins were placed before they are read here.
        AdvancedMapView map = map(system.front.getWindow().getDecorView());
        Set<String> pins = new HashSet<>();
        // Which record gets which marker is not fixed, so the names are compared as a set.
        for (String marker : new String[]{"m0", "m1"}) {
            SFormValue annotation = map.getAnnotationFormValue(marker);
            pins.add(annotation.getDatasourceItem().getRawValues().get("name"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Central Pharmacy", "Riverside Clinic")), pins);
        // A third marker would mean the record without a location was pinned as well.
        assertNull(map.getAnnotationFormValue("m2"));
        // the map fits the pins, which lie apart within it
        Projection projection = ((SMapViewContainer) map.getChildAt(0)).getMapReference().get().getProjection();
        // toScreenLocation converts each seeded coordinate into the map's pixel position.
        Point central = projection.toScreenLocation(new LatLng(40.7128, -74.006));
        Point riverside = projection.toScreenLocation(new LatLng(40.8003, -73.9712));
        // More than 100 pixels apart rules out a zoom so far out that the two pins sit on top of
        // each other.
        assertTrue(Math.hypot(central.x - riverside.x, central.y - riverside.y) > 100);
        // The Riverside pin has the higher latitude, so it lies above the Central one; Central
        // above the bottom edge and Riverside below the top edge puts both inside the map.
        assertTrue(central.y < map.getHeight() && riverside.y > 0);
    }

    /**
     * Searches depth-first in child order and returns the first AdvancedMapView, or null when the
     * tree holds none.
     */
    private static AdvancedMapView map(View view) {
        if (view instanceof AdvancedMapView) {
            return (AdvancedMapView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdvancedMapView found = map(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
