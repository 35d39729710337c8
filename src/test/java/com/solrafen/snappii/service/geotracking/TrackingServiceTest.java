package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.network.amazon.AwsWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32: the tracking button opens a session, points go to DynamoDB, the stop button closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackingServiceTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        // the bundled config with the walks data source pointed at a DynamoDB points table
        JsonObject config = SystemDriver.bundledConfig();
        for (JsonElement ds : config.getAsJsonArray("dataSources")) {
            if (ds.getAsJsonObject().get("id").getAsInt() == 13) {
                ds.getAsJsonObject().add("geotrackingSettings", new JsonParser().parse("{\"dynamoDataSourceId\": 15}"));
            }
        }
        config.getAsJsonArray("dataSources").add(new JsonParser().parse("{\"id\": 15, \"name\": \"Walk points\", "
                + "\"scope\": \"remote\", \"geotrackingDynamoDbSettings\": {\"tableName\": \"walk_points\"}}"));
        SystemDriver.serve(config);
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

        system.view("btn_track").performClick();
        assertTrue("session row", system.runUntil(() -> !AppLauncher.backend.getProcessor().getRows("13").isEmpty()
                && system.services.containsKey(TrackingService.class.getName()), 20000));
        assertTrue(TrackingService.isRunning(app));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        system.runUntil(() -> false, 1000);

        system.view("btn_stop_track").performClick();
        assertTrue("session closed", system.runUntil(() -> "False".equals(String.valueOf(
                AppLauncher.backend.getProcessor().getRows("13").get(0).get("active")).replace("\"", "")), 20000));
        assertTrue(!TrackingService.isRunning(app));
        JsonObject session = AppLauncher.backend.getProcessor().getRows("13").get(0);
        assertEquals(1, AppLauncher.backend.getProcessor().getRows("13").size());
        assertTrue(session.toString(), session.has("stopTime") && session.has("startTime"));
        List<?> points = AwsWrapper.get().selectAllFromDynamo("walk_points", null, null);
        assertEquals(1, points.size());
        assertTrue(points.toString(), points.get(0).toString().contains(session.get("sessionId").getAsString()));
    }
}
