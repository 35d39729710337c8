package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Builds the app's notifications (reminders, push messages). From Android 8 on they are posted
 * on the app's notification channel, which is made on first use.
 */
public class NotificationBuilder {

    public static final String CHANNEL_ID = "snappii_notifications";
    private static final String CHANNEL_NAME = "Notifications";

    private NotificationBuilder() {
    }

    /**
     * @param smallIcon     status bar icon
     * @param title         content title
     * @param ticker        ticker text (also the content text when text is empty)
     * @param text          content text
     * @param sound         sound to play, or null for none
     * @param when          time shown, in ms since the epoch
     * @param contentIntent what a tap opens, or null
     * @param autoCancel    whether a tap dismisses it
     */
    public static Notification build(final Context context, final int smallIcon, final String title, final String ticker,
                                     final String text, final Uri sound, final long when,
                                     final PendingIntent contentIntent, final boolean autoCancel) {
        final Notification.Builder builder;
        // From Android 8 on, sound is a setting of the channel, so the sound argument is ignored
        // there. The channel is made before the builder names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
            if (sound != null) {
                builder.setSound(sound);
            }
        }
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text != null && !text.isEmpty() ? text : ticker)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(autoCancel);
        // The ticker is shown as sub text only when it adds something beyond the content text.
        if (ticker != null && text != null && !text.isEmpty() && !ticker.equals(text)) {
            builder.setSubText(ticker);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    private static void ensureChannel(final Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once created, a channel keeps its settings on the device; the user owns them. Changing
        // the name, importance or sound here only reaches installs that do not have the channel
        // yet.
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
        }
    }
}
