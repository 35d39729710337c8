/*
 * Receiver that SnappiiAlarmManager's PendingIntents target. onReceive reads the alarm id and
 * snooze number from the intent, and treats the ring as a snooze when the data path ends in
 * "snooze". It loads the alarm through AlarmHelper and drops the ring if the alarm is gone or
 * inactive. On a regular ring of a repeating alarm, it stores and schedules the next repetition
 * before opening AlarmActivity. That way the series goes on even if this ring is ignored.
 */
package com.solrafen.snappii.service.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.ui.activities.AlarmActivity;

import java.sql.SQLException;

/**
 * Rings a due reminder: opens AlarmActivity with the stored alarm ("alarm") and its snooze number
 * ("snooze-number"). On a regular ring of a repeating alarm the next repetition is stored and
 * scheduled first.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // -1 stands for a missing id extra.
        final long id = intent.getLongExtra(SnappiiAlarmManager.EXTRA_ALARM_ID, -1L);
        final int snoozeNumber = intent.getIntExtra(SnappiiAlarmManager.EXTRA_SNOOZE_NUMBER, 0);
        // Snooze PendingIntents carry data ending in /snooze. Missing data, or any other path,
        // counts as a regular ring.
        final boolean snooze = intent.getData() != null && intent.getData().getPath() != null
                && intent.getData().getPath().endsWith("snooze");
        AlarmRecord alarm = null;
        final AlarmHelper helper = new AlarmHelper(context);
        try {
            alarm = helper.getAlarm(id);
            if (alarm == null || !alarm.isActive()) {
                Log.d(TAG, "Alarm " + id + " is gone or switched off");
                return;
            }
            if (!snooze) {
                // One second past now, so a ring that fires exactly at its time doesn't get that
                // same time back. For example, a daily alarm at 08:00 firing at 08:00 gives 08:00
                // the next day, since (now+1000-time)/day+1 = 1.
                final long next = SnappiiAlarmManager.nextRingTime(alarm, System.currentTimeMillis() + 1000L);
                // next is -1 for a past one-time alarm and never earlier than the stored time, so
                // only a later time is stored. A null or NONE repeat leaves the alarm untouched.
                if (next > alarm.getTime() && alarm.getRepeat() != null
                        && alarm.getRepeat() != AlarmRecord.Repeat.NONE) {
                    alarm.setTime(next);
                    // The new time is stored before scheduling, so the record matches the platform
                    // alarm and a later rescheduleAll starts from it.
                    helper.updateAlarm(alarm);
                    SnappiiAlarmManager.scheduleAlarm(context, alarm);
                }
            }
        } catch (final SQLException e) {
            Log.e(TAG, "Can't read alarm " + id, e);
            return;
        } finally {
            // This runs on every path, including the early return for a gone or switched-off
            // alarm.
            helper.close();
        }
        final Intent ring = new Intent(context, AlarmActivity.class);
        // NEW_TASK is needed because the activity is started from a receiver's context, not from
        // an activity.
        ring.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // This is the alarm as loaded, with its time already moved forward for a repeating ring.
        ring.putExtra("alarm", alarm);
        ring.putExtra("snooze-number", snoozeNumber);
        context.startActivity(ring);
    }
}
