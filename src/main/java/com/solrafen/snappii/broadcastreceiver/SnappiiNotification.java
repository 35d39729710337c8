/*
 * Ties a NotificationCompat.Builder to a notification id and the system NotificationManager, so
 * one notification can be posted, updated and cancelled through the same id. The nested Builder
 * collects the title, text, ongoing flag, progress, actions, auto-cancel and an optional id.
 * build() passes these to the private constructor, which resolves the id and sets the small icon.
 * isShown only mirrors calls to show() and cancel().
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

import java.util.concurrent.atomic.AtomicInteger;

public class SnappiiNotification {

    private static final String TAG = SnappiiNotification.class.getName();

    private Context context;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Used by both notify and cancel, so show() and cancel() always act on the same system
     * notification.
     */
    private int notificationID;

    private boolean isShown = false;

    private SnappiiNotification(Context context, NotificationCompat.Builder builder, Integer notificationId) {
        this.context = context;
        this.mBuilder = builder;
        init(notificationId);
    }

    private void init(Integer notificationId) {
        if (notificationId == null) {
            // The counter is new on each call, so an unset id always resolves to 1 and such
            // notifications share one slot, each replacing the last.
            AtomicInteger counter = new AtomicInteger(0);
            notificationID = counter.incrementAndGet();
        } else {
            notificationID = notificationId;
        }
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set after the Builder's options, so every built notification gets this icon.
        mBuilder.setSmallIcon(R.drawable.notification_icon);
    }

    public void show() {
        Log.d(TAG, "Show notification");
        // Posting again under an id that is already on screen updates that notification rather
        // than adding another.
        mNotificationManager.notify(notificationID, mBuilder.build());
        isShown = true;
    }

    public void cancel() {
        Log.d(TAG, "Cancel notification");
        mNotificationManager.cancel(notificationID);
        isShown = false;
    }

    /**
     * Stays true if the user swipes the notification away or auto-cancel removes it, since only
     * cancel() clears it.
     */
    public boolean isShown() {
        return isShown;
    }

    public static class Builder {
        private Context context;
        private final NotificationCompat.Builder builder;
        private Integer notificationId;

        public Builder (Context context) {
            this.context = context;
            builder = new NotificationCompat.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);
            return this;
        }

        public Builder ongoing (boolean ongoing) {
            builder.setOngoing(ongoing);

            return this;
        }

        public Builder indeterminateProgress() {
            // A max of 0 with the indeterminate flag draws an animated bar with no fraction.
            builder.setProgress(0, 0, true);
            return this;
        }

        public Builder addAction(NotificationCompat.Action action) {
            builder.addAction(action);
            return this;
        }

        public Builder dismissOnTap (boolean dismiss) {
            builder.setAutoCancel(dismiss);
            return this;
        }

        /**
         * Left null when never called, which init treats as a request to pick an id.
         */
        public Builder setNotificationId (int notificationID) {
            this.notificationId = notificationID;
            return this;
        }

        public SnappiiNotification build () {
            return new SnappiiNotification(context, builder, notificationId);
        }
    }
}
