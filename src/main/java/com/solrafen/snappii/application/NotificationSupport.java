package com.solrafen.snappii.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.push.PushMessaging;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import de.greenrobot.event.EventBus;

/**
 * Push notifications of the app: registration with the push service under the sender id, and the
 * handling of the messages it delivers.
 * <p>
 * A message whose "action" is "refreshApp" asks the app to reload another config: it carries
 * "appId", "appBranch" (default 0), "appName", optionally "version" and "message". It shows the
 * refresh notification (REFRESH_NOTIFICATION_ID, which opens the app) and posts a sticky
 * BusMessages.RefreshAppRequestEvent, on which the main screen offers to restart. Any other
 * message with a "message" is shown as a plain notification.
 */
public class NotificationSupport {
    private static final String TAG = NotificationSupport.class.getName();

    /** Id of the "refresh app" notification; the main screen and the loader service cancel it. */
    public static final int REFRESH_NOTIFICATION_ID = 982375102;
    /**
     * Plain messages share one id, so a new message replaces the one shown before it.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 982375103;

    public static final String ACTION_REFRESH_APP = "refreshApp";

    /**
     * This is set by register. It is the target app of a refresh message that carries no appId.
     */
    private String appId;

    /** Push needs the Play services (here: their stand-in). */
    public boolean isSupportPushNotifications() {
        final Context context = SnappiiApplication.getContext();
        // Without a context, push counts as unsupported.
        return context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /** Registers the app with the push service; returns the registration token. */
    public String register(final Context context, final String senderId, final String appId) {
        this.appId = appId;
        final String token = PushMessaging.getInstance().register(context, senderId, new PushMessaging.MessageListener() {
            @Override
            public void onMessageReceived(final Context ctx, final String from, final Bundle data) {
                handleMessage(ctx, data);
            }
        });
        Log.d(TAG, "Registered for push, app " + appId);
        return token;
    }

    public void unregister(final Context context, final String senderId) {
        PushMessaging.getInstance().unregister(senderId);
    }

    /** Handles the data of a push message (see the class comment). */
    public void handleMessage(final Context context, final Bundle data) {
        if (data == null) {
            return;
        }
        final String message = data.getString("message");
        if (ACTION_REFRESH_APP.equals(data.getString("action"))) {
            // A missing or unreadable appId falls back to the registered app id, and to 0 when
            // that is unset or not a number too.
            final long targetAppId = parseLong(data.getString("appId"), parseLong(appId, 0L));
            // The branch is cast from long to int, so a value outside the int range wraps.
            final int branch = (int) parseLong(data.getString("appBranch"), 0L);
            final String appName = data.getString("appName") != null ? data.getString("appName")
                    : Utils.getApplicationName(context, context.getPackageName());
            // The default of -1 marks "no version": only values of 0 and above become a
            // ConfigVersion below.
            final long version = parseLong(data.getString("version"), -1L);
            final String text = message != null ? message : Utils.getLocalString(context,
                    "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, appName);
            notify(context, REFRESH_NOTIFICATION_ID, appName, text);
            // The event is posted as sticky, so a main screen that subscribes later still gets the
            // request.
            EventBus.getDefault().postSticky(new BusMessages.RefreshAppRequestEvent(targetAppId, branch,
                    version >= 0 ? new ConfigVersion(version) : null, appName));
        } else if (StringUtils.isNotBlank(message)) {
            notify(context, MESSAGE_NOTIFICATION_ID, Utils.getApplicationName(context, context.getPackageName()), message);
        }
    }

    private static void notify(final Context context, final int id, final String title, final String text) {
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        // Without a launch intent, no content intent is set on the notification.
        if (launch != null) {
            // NEW_TASK is needed because the context need not be an activity; SINGLE_TOP reuses
            // the screen already on top.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id is the request code, so the two notifications keep separate
            // pending intents. FLAG_UPDATE_CURRENT refreshes one with the same id, and
            // FLAG_IMMUTABLE gives the mutability flag that newer Android requires.
            contentIntent = PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        final Notification notification = NotificationBuilder.build(context, R.drawable.notification_icon, title, text,
                text, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), System.currentTimeMillis(),
                contentIntent, true);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When there is no notification service, nothing is shown.
        if (manager != null) {
            manager.notify(id, notification);
        }
    }

    private static long parseLong(final String value, final long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // The value is trimmed, so " 42 " reads as 42. Text that does not parse, or overflows
            // a long, gives the default.
            return Long.parseLong(value.trim());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }
}
