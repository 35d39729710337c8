/*
 * One test walks the app from a served config to a push-driven restart. The bundled config gets
 * one pop-up message and the server is seeded with one deal before startApp, so the starting app
 * sees both. The SystemDriver built around the first activity drives every wait. It checks the
 * pop-up text, fetches deals through the shared requestor, and delivers a "refreshApp" push to the
 * registered sender. Finally it confirms the resulting dialog and expects a SplashScreen start
 * carrying app id 1002.
 */
package com.solrafen.snappii.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.push.PushMessaging;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.SplashScreen;
import com.solrafen.snappii.values.SDealValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The start-up pop-up, the push registration, a "refresh app" push and the deals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NotificationSupportTest {

    /**
     * Runs once around every test of the class, paired with the AfterClass below.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void startPopupThenRefreshAppPushRestartsAndDealsLoad() throws Exception {
        JsonObject config = AppSteps.bundledConfig();
        // Adds one message with frequency 0 to the bundled config; the assert below matches its
        // message text.
        config.add("popupMessageSettings", new JsonParser().parse(
                "{\"messages\":[{\"id\":\"m1\",\"title\":\"Tip\",\"message\":\"Take one pill a day\",\"frequency\":0}]}"));
        // Must come before startApp, because the app only takes the forced update while starting.
        AppSteps.serve(config);
        AppLauncher.backend.getProcessor().seed("{\"deals\":[{\"id\":\"7\",\"title\":\"10% off\"}]}");
        // startApp is given a 600000 ms timeout; the driver keeps this first activity in front.
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));
        final Activity main = system.front;

        // the first start shows the start message once
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take one pill a day", shadowOf(popup).getMessage().toString());
        // This popup object is kept so the later wait can tell a new dialog from it by identity.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // deals of the app
        final AtomicReference<List<SDealValue>> deals = new AtomicReference<>();
        NewSnappiiRequestor.getSharedInstance().getNotifications(new BaseAsyncHandler<List<SDealValue>>() {
            @Override
            public void onSuccess(List<SDealValue> result) {
                deals.set(result);
            }
        });
        // The callback is expected on the main looper, which only this runUntil advances.
        assertTrue(system.runUntil(() -> deals.get() != null, 20000));
        // The seeded deal's title "10% off" comes back as the first value's text.
        assertEquals("10% off", deals.get().get(0).getTextValue());

        // the main screen registered for push; a "refresh app" push notifies and offers a restart
        String sender = main.getString(R.string.senderId);
        assertTrue(PushMessaging.getInstance().isRegistered(sender));
        Bundle data = new Bundle();
        data.putString("action", "refreshApp");
        data.putString("appId", "1002");
        data.putString("appName", "Guide");
        // deliver returns true only if the push reached a registration for this sender.
        assertTrue(PushMessaging.getInstance().deliver(sender, data));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationSupport.REFRESH_NOTIFICATION_ID));
        // Waits for any dialog other than the start pop-up. A dialog that is still the same object
        // keeps the wait going.
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != popup, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the restart intent is queued before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent in the queue, unlike getNextStartedActivity.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        // The push's "1002" string must reach the load request as the long 1002.
        assertEquals(1002L, SnappiiApplication.getInstance().getAppModule().getLoadRequest().getAppId());
    }
}
