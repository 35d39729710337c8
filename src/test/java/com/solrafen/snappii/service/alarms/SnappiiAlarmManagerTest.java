/*
 * Schedules a daily alarm whose time lies three days and one minute in the past. It then reads
 * Robolectric's AlarmManager shadow to check the first trigger, that snooze adds an alarm, and
 * that cancel clears them.
 */
package com.solrafen.snappii.service.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.solrafen.snappii.database.orm.AlarmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnappiiAlarmManagerTest {

    @Test
    public void pastDailyAlarmRingsAtItsNextRepetitionAndSnoozeKeepsIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final long now = System.currentTimeMillis();
        final long day = AlarmRecord.Repeat.DAILY.getIntervalMillis();
        final AlarmRecord alarm = new AlarmRecord();
        alarm.setName("Pill");
        alarm.setType(AlarmRecord.Type.ALARM);
        alarm.setRepeat(AlarmRecord.Repeat.DAILY);
        // Trace: with time set to now minus 3 days minus 1 minute, the next daily repetition after
        // now is now plus 1 day minus 1 minute. The trigger time is checked against that value
        // within 5 seconds.
        alarm.setTime(now - 3 * day - 60000L);
        SnappiiAlarmManager.addAlarm(context, alarm);

        final ShadowAlarmManager shadow = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, shadow.getScheduledAlarms().size());
        final long next = shadow.peekNextScheduledAlarm().triggerAtTime;
        assertEquals(now + day - 60000L, next, 5000L);

        // Snoozing adds a second scheduled alarm rather than replacing the daily one, and
        // cancelAlarm leaves none.
        SnappiiAlarmManager.snoozeAlarm(context, alarm, 1);
        assertEquals(2, shadow.getScheduledAlarms().size());

        SnappiiAlarmManager.cancelAlarm(context, alarm);
        assertTrue(shadow.getScheduledAlarms().isEmpty());
    }
}
