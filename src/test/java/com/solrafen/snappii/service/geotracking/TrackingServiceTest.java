/*
 * Runs the app, grants both location permissions and, through SystemDriver, types a note and
 * starts tracking on the form_account tab. That must create one session row in data source 13, a
 * running TrackingService, and a stop button. Three simulated GPS fixes are fed one per interval,
 * then tracking is stopped; the session must be inactive with start and stop times, and the
 * walk_points table must hold three points tagged with its id. The test then checks a retried
 * batch write and reads, by reflection, the route held by the walks map's overlay and its
 * on-screen span.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.google.gson.JsonObject;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.ui.view.advanced.map.SMapViewContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.solrafen.snappii.RecordsJobsDriver.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the start with the bundled config: "Track my walk" opens a session with the note, points go to DynamoDB, "Stop tracking" closes it;
 * the walks map then shows the walk's route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackingServiceTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void startsASessionTracksPointsAndClosesTheSession() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        system.openTab("form_account");

        system.type("txt_walk_note", "Park loop");
        system.runUntil(() -> false, 1000);
        // The stop button is absent from the view tree until a session runs.
        assertTrue("no stop button while idle", system.view("btn_stop_track") == null);
        system.view("btn_track").performClick();
        assertTrue("session row", system.runUntil(() -> !AppLauncher.backend.getProcessor().getRows("13").isEmpty()
                && system.services.containsKey(TrackingService.class.getName()), 20000));
        assertTrue(TrackingService.isRunning(app));
        assertTrue("stop button", system.runUntil(() -> system.view("btn_stop_track") != null
                && AppSteps.find(system.view("btn_stop_track"), "Stop tracking") != null, 5000));

        // three fixes about 100 m apart, one per collection interval (10 s)
        for (int i = 0; i < 3; i++) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            // 0.0009 degrees of latitude is about 100 m, so the fixes run 48.2, 48.2009 and
            // 48.2018 along one longitude.
            here.setLatitude(48.2 + 0.0009 * i);
            here.setLongitude(16.37);
            here.setTime(System.currentTimeMillis());
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            // the service times the interval by the wall clock, the location manager by the looper's
            system.runUntil(() -> false, i < 2 ? 9500 : 1000);
            // Advancing the main looper by 10 s matches the collection interval, so on the
            // looper's clock each fix falls in a new interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }

        system.view("btn_stop_track").performClick();
        // The active value may come back quoted, so its string form has quotes removed before
        // being compared with False.
        assertTrue("session closed", system.runUntil(() -> "False".equals(String.valueOf(
                AppLauncher.backend.getProcessor().getRows("13").get(0).get("active")).replace("\"", "")), 20000));
        assertTrue(!TrackingService.isRunning(app));
        JsonObject session = AppLauncher.backend.getProcessor().getRows("13").get(0);
        assertEquals(1, AppLauncher.backend.getProcessor().getRows("13").size());
        assertTrue(session.toString(), session.has("stopTime") && session.has("startTime"));
        assertEquals("Park loop", session.get("note").getAsString());
        List<Map<String, AttributeValue>> points = AwsWrapper.get().selectAllFromDynamo("walk_points", null, null);
        // Three fixes must give exactly three stored points, and the first must mention the
        // session id.
        assertEquals(3, points.size());
        assertTrue(points.toString(), points.get(0).toString().contains(session.get("sessionId").getAsString()));
        // a batch that DynamoDB leaves partly unprocessed twice is written by the third call, and is no failure
        List<WriteRequest> again = new ArrayList<>();
        for (Map<String, AttributeValue> point : points) {
            again.add(new WriteRequest().withPutRequest(new PutRequest().withItem(point)));
        }
        // The next two batch calls leave items unprocessed. A null return means
        // batchWriteToDynamoTable reported no failure, and the count stays 3 because the items
        // written again are the same points.
        AppLauncher.aws.leaveUnprocessed(2);
        assertNull(AwsWrapper.get().batchWriteToDynamoTable("walk_points", again));
        assertEquals(3, AwsWrapper.get().selectAllFromDynamo("walk_points", null, null).size());

        // the walk shows as its route on the walks map, drawn across the map
        system.view("map_walks").performClick();
        String sessionId = session.get("sessionId").getAsString();
        View root = system.front.getWindow().getDecorView();
        // Waits until the overlay holds a three-point route for this session; the first point must
        // be the first fix.
        assertTrue("route", system.runUntil(() -> route(root, sessionId) != null && route(root, sessionId).length == 3, 20000));
        LatLng[] route = route(root, sessionId);
        assertEquals(48.2, route[0].latitude, 1e-6);
        assertEquals(16.37, route[0].longitude, 1e-6);
        // The points differ only in latitude. Their projected y positions must lie more than 100
        // pixels apart for the route to count as drawn across the map.
        assertTrue("route drawn across the map", system.runUntil(() -> {
            Projection projection = findAll(root, SMapViewContainer.class).get(0).getMapReference().get().getProjection();
            return Math.abs(projection.toScreenLocation(route[0]).y - projection.toScreenLocation(route[2]).y) > 100;
        }, 5000));
    }

    /** The route the map's overlay draws for the session, or null. */
    @SuppressWarnings("unchecked")
    private static LatLng[] route(View root, String sessionId) throws Exception {
        // Overlays are matched by simple class name, and their private routes map, keyed by
        // session id, is read by reflection. The first overlay holding a route for the id wins; if
        // none does, null is returned.
        for (View view : findAll(root, View.class, true)) {
            if ("RouteOverlay".equals(view.getClass().getSimpleName())) {
                Field routes = view.getClass().getDeclaredField("routes");
                routes.setAccessible(true);
                LatLng[] route = ((Map<String, LatLng[]>) routes.get(view)).get(sessionId);
                if (route != null) {
                    return route;
                }
            }
        }
        return null;
    }
}
