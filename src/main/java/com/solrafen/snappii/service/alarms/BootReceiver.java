package com.solrafen.snappii.service.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Puts the stored reminder alarms back on the platform AlarmManager after the device starts (or
 * the app is updated), since the platform forgets them.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Time and time zone changes are handled too, so every next ring time is worked out and
        // set again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            SnappiiAlarmManager.rescheduleAll(context);
        }
    }
}
