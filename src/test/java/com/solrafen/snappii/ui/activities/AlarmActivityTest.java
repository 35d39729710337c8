package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J43: a stored one-shot reminder rings when due; Stop switches it off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    @Test
    public void dueOneShotReminderRingsAndStopSwitchesItOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmRecord alarm = new AlarmRecord();
        alarm.setName("Pill");
        alarm.setType(AlarmRecord.Type.ONE_SHOT);
        alarm.setRepeat(AlarmRecord.Repeat.NONE);
        alarm.setTime(System.currentTimeMillis() + 60000L);
        SnappiiAlarmManager.addAlarm(app, alarm);

        // the system fires the scheduled alarm: the receiver opens the ringing screen
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
        assertEquals("Pill", ((TextView) screen.findViewById(R.id.reminder_name)).getText().toString());

        screen.findViewById(R.id.button_stop).performClick();
        assertTrue(screen.isFinishing());
        AlarmHelper helper = new AlarmHelper(app);
        assertFalse(helper.getAlarm(alarm.getId()).isActive());
        helper.close();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
