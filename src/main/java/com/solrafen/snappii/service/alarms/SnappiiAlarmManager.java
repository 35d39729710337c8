package com.solrafen.snappii.service.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.sql.SQLException;
import java.util.List;

/**
 * Puts reminder alarms on the platform AlarmManager. When one is due, AlarmReceiver opens
 * AlarmActivity with the alarm. A snooze is a separate platform alarm, so it never replaces the
 * alarm's next regular ring. BootReceiver puts the stored alarms back after a restart.
 */
public class SnappiiAlarmManager {
    private static final String TAG = SnappiiAlarmManager.class.getSimpleName();

    /** How long a snooze lasts. */
    public static final long SNOOZE_MILLIS = 5 * 60 * 1000L;

    /** The config's control type of a reminders form: its button asks for the permissions, its save stores a reminder. */
    public static final String REMINDERS_FORM = "RemindersForm";

    /**
     * These extras are read by AlarmReceiver.
     */
    static final String EXTRA_ALARM_ID = "alarm-id";
    static final String EXTRA_SNOOZE_NUMBER = "snooze-number";
    private static final String SCHEME = "snappii-alarm";

    private SnappiiAlarmManager() {
    }

    /**
     * Stores a new alarm and schedules it; returns it with its id.
     */
    public static AlarmRecord addAlarm(final Context context, final AlarmRecord alarm) throws SQLException {
        final AlarmHelper helper = new AlarmHelper(context);
        try {
            // Stored first, because scheduleAlarm skips an alarm that has no id.
            helper.addAlarm(alarm);
        } finally {
            helper.close();
        }
        scheduleAlarm(context, alarm);
        return alarm;
    }

    /**
     * Stores and schedules the reminder a saved reminders form holds: its first text input names
     * it, a second describes it, its date-time input gives the time, and its yes/no input, when
     * set, makes it repeat daily; otherwise it rings once.
     */
    public static AlarmRecord addAlarm(final Context context, final Control form, final SFormValue value) throws SQLException {
        final AlarmRecord alarm = new AlarmRecord();
        alarm.setAppName(context.getString(R.string.app_name));
        for (List<Control> page : form.getPages()) {
            for (Control control : page) {
                final SValue input = value.getValueByControlId(control.getControlId());
                // This branch checks the value's type, not the control's. If several date-time
                // values are present, the last one on the form sets the time.
                if (input instanceof SCalendarValue && ((SCalendarValue) input).getCalendar() != null) {
                    alarm.setTime(((SCalendarValue) input).getCalendar().getTimeInMillis());
                } else if (control instanceof BooleanInput && input != null
                        && ((BooleanInput) control).getYesValue().equals(input.toString())) {
                    alarm.setType(AlarmRecord.Type.REPEATBLE);
                    alarm.setRepeat(AlarmRecord.Repeat.DAILY);
                } else if (control instanceof TextInput && input != null) {
                    // The first text input names the alarm. Every later one overwrites the
                    // description, so the last one wins.
                    if (alarm.getName() == null) {
                        alarm.setName(input.toString());
                    } else {
                        alarm.setDescription(input.toString());
                    }
                }
            }
        }
        return addAlarm(context, alarm);
    }

    /**
     * Schedules the alarm's next ring if it is active: at its time, or, for a repeating alarm
     * whose time has passed, at the next repetition. A past one-time alarm is not scheduled.
     */
    public static void scheduleAlarm(final Context context, final AlarmRecord alarm) {
        // Inactive alarms and alarms that were never stored are not scheduled.
        if (!alarm.isActive() || alarm.getId() == null) {
            return;
        }
        // The stored time is not changed here; only the platform alarm moves to the next
        // repetition.
        final long next = nextRingTime(alarm, System.currentTimeMillis());
        if (next < 0) {
            Log.d(TAG, "Alarm " + alarm.getId() + " is past and does not repeat");
            return;
        }
        // The regular ring always has snooze number 0. The same PendingIntent is used each time,
        // so this replaces any earlier regular ring of the alarm.
        setPlatformAlarm(context, next, pendingIntent(context, alarm, false, 0));
    }

    /** Rings the alarm again after SNOOZE_MILLIS, as snooze number snoozeNumber. */
    public static void snoozeAlarm(final Context context, final AlarmRecord alarm, final int snoozeNumber) {
        if (alarm.getId() == null) {
            return;
        }
        // The snooze has its own PendingIntent. Snoozing again replaces the previous snooze but
        // never the regular ring.
        setPlatformAlarm(context, System.currentTimeMillis() + SNOOZE_MILLIS,
                pendingIntent(context, alarm, true, snoozeNumber));
    }

    /** Re-schedules the alarm after a change: cancelled, then scheduled again if still active. */
    public static void updateAlarm(final Context context, final AlarmRecord alarm) {
        // The cancel is needed for an alarm that is now inactive, since scheduleAlarm would then
        // skip it. It also drops a pending snooze.
        cancelAlarm(context, alarm);
        scheduleAlarm(context, alarm);
    }

    /** Removes the alarm's scheduled ring and snooze. */
    public static void cancelAlarm(final Context context, final AlarmRecord alarm) {
        if (alarm.getId() == null) {
            return;
        }
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent regular = pendingIntent(context, alarm, false, 0);
        // Snooze number 0 still matches a snooze set with any number, because PendingIntent
        // matching ignores extras.
        final PendingIntent snooze = pendingIntent(context, alarm, true, 0);
        manager.cancel(regular);
        manager.cancel(snooze);
        // The PendingIntents are cancelled as well as the platform alarms.
        regular.cancel();
        snooze.cancel();
    }

    /** Schedules every stored active alarm (after boot, or an update of the app). */
    public static void rescheduleAll(final Context context) {
        final AlarmHelper helper = new AlarmHelper(context);
        try {
            final List<AlarmRecord> alarms = helper.getActiveAlarms();
            for (AlarmRecord alarm : alarms) {
                // scheduleAlarm skips past one-time alarms.
                scheduleAlarm(context, alarm);
            }
        } catch (final SQLException e) {
            Log.e(TAG, "Can't read the alarms", e);
        } finally {
            helper.close();
        }
    }

    /**
     * The first ring at or after now: the alarm's time if still ahead, else for a repeating alarm
     * the first repetition ahead; -1 for a past alarm that does not repeat.
     */
    static long nextRingTime(final AlarmRecord alarm, final long now) {
        // Example: with time 0, a 24 h interval and now at 50 h, steps = 50 / 24 + 1 = 3, giving
        // 72 h. When time < now the result is always strictly after now, even when now falls
        // exactly on a repetition.
        final long time = alarm.getTime();
        if (time >= now) {
            return time;
        }
        // A repeat with no positive interval counts as not repeating.
        final long interval = alarm.getRepeat() != null ? alarm.getRepeat().getIntervalMillis() : 0L;
        if (interval <= 0) {
            return -1;
        }
        final long steps = (now - time) / interval + 1;
        return time + steps * interval;
    }

    private static PendingIntent pendingIntent(final Context context, final AlarmRecord alarm, final boolean snooze,
                                               final int snoozeNumber) {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        // The data and the request code tell the regular ring and the snooze of each alarm apart
        // as PendingIntents.
        intent.setData(Uri.parse(SCHEME + "://" + alarm.getId() + (snooze ? "/snooze" : "")));
        intent.putExtra(EXTRA_ALARM_ID, alarm.getId().longValue());
        intent.putExtra(EXTRA_SNOOZE_NUMBER, snoozeNumber);
        // Request code is id * 2 for the regular ring and + 1 for the snooze: id 7 gives 14 and
        // 15. FLAG_UPDATE_CURRENT puts the new snooze number into an existing PendingIntent.
        return PendingIntent.getBroadcast(context, alarm.getId().intValue() * 2 + (snooze ? 1 : 0), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setPlatformAlarm(final Context context, final long when, final PendingIntent operation) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Since Android 12, setExact without the exact-alarm permission throws. An inexact
        // while-idle alarm is used instead, which may ring late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // While-idle lets the alarm fire during Doze (Android 6 and later).
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, when, operation);
        }
    }
}
