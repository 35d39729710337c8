/*
 * Drives the reminders flow on the records tab through SystemDriver and checks it against
 * Robolectric's alarm and notification managers. The first test denies the permission request
 * once. It then grants the request to save a one-shot morning reminder and grants the permissions
 * directly to save a daily evening reminder. Both alarms are then fired in turn and must open
 * AlarmActivity with their texts. The second test builds AlarmActivity from an alarm record and
 * checks that leaving it with back posts no notification, even after 31 seconds.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.ui.activities.AlarmActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The Records tab's "Dose reminders" button asks for the boot and wake-lock permissions (refused: a
 * toast, no form); its form saves reminders that are scheduled and ring in AlarmActivity at their times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RemindersClickListenerTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void savedRemindersRingAtTheirTimes() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        // system.front is read once here as the main activity; later it is whichever activity is
        // in front, such as AlarmActivity.
        final Activity main = system.front;
        system.openTab("form_records");

        system.view("form_reminders").performClick();
        // With the request denied, the test expects the permissions error toast, and the rem_name
        // field of the form never appears.
        answerPermissions(system, main, PackageManager.PERMISSION_DENIED);
        assertTrue(system.runUntil(() -> main.getString(R.string.permissionsErrorMessage)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(system.view("rem_name"));

        system.view("form_reminders").performClick();
        // Granted only through the permission result; the form opens and the morning reminder is
        // saved as one-shot.
        answerPermissions(system, main, PackageManager.PERMISSION_GRANTED);
        Calendar morning = at(8, 0);
        saveReminder(system, "Morning pill", morning, false);
        // granted now: the button opens the form at once
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.WAKE_LOCK);
        system.view("form_reminders").performClick();
        Calendar evening = at(20, 30);
        saveReminder(system, "Evening pill", evening, true);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // One alarm is scheduled per saved reminder, two in all.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The morning alarm must be the next scheduled one, because ring compares the trigger time
        // with 8:00 tomorrow.
        ring(system, alarms, morning, "Morning pill");
        // Stop is pressed on the morning ring before the evening alarm is fired, and its effect is
        // checked through the active reminders below.
        system.front.findViewById(R.id.button_stop).performClick();
        ring(system, alarms, evening, "Evening pill");
        // Stop switched the one-shot reminder off; the daily one stays on
        AlarmHelper helper = new AlarmHelper(main);
        assertEquals("Evening pill", helper.getActiveAlarms().get(0).getName());
        assertEquals(1, helper.getActiveAlarms().size());
        helper.close();
    }

    /** A reminder left with the back key before its timeout reports no missed reminder afterwards. */
    @Test
    public void reminderLeftBeforeItsTimeoutStaysQuiet() {
        // Builds the record in memory with id 7, type ONE_SHOT and the default alarm ringtone, and
        // passes it to the activity as the alarm extra.
        AlarmRecord alarm = new AlarmRecord();
        alarm.setId(7L);
        alarm.setName("Noon pill");
        alarm.setType(AlarmRecord.Type.ONE_SHOT);
        alarm.setRingtoneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        ActivityController<AlarmActivity> ringing = Robolectric.buildActivity(AlarmActivity.class,
                new Intent().putExtra("alarm", alarm)).setup();
        // Back is pressed while the activity is running, and the lifecycle is then driven to
        // destroy before any time passes.
        ringing.get().onBackPressed();
        ringing.pause().stop().destroy();
        // Advances the main looper by 31 seconds, so any task the activity posted with a delay of
        // up to that long runs before notifications are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        NotificationManager notifications = (NotificationManager) ringing.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** Tomorrow at the given hour and minute. */
    private static Calendar at(int hour, int minute) {
        // Starts from now and moves one day ahead before setting the clock, so the result lies in
        // the future. For example, at 21:00 on the 3rd, at(8, 0) gives 08:00 on the 4th.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so that the value matches what the date and time
        // pickers can set, which lets ring compare trigger times exactly.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** The system's permission screen answers the app's request with the given result for each permission. */
    private static void answerPermissions(SystemDriver system, Activity main, int result) throws Exception {
        // A one-element array lets the lambda store the request it finds.
        IntentForResult[] asked = new IntentForResult[1];
        assertTrue(system.runUntil(() -> (asked[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 5000));
        // The requested permission names are read back from the request intent, and each one gets
        // the same result.
        String[] names = asked[0].intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(names).contains(android.Manifest.permission.RECEIVE_BOOT_COMPLETED));
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Answers in the format the platform uses for a permission request, names plus results, so
        // the activity receives it as a permission result.
        shadowOf(main).receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Fills the opened reminders form (the time through the date and time pickers) and saves it. */
    private static void saveReminder(SystemDriver system, String name, Calendar time, boolean daily) throws Exception {
        assertTrue(system.runUntil(() -> system.view("rem_name") != null, 10000));
        system.type("rem_name", name);
        system.type("rem_description", "One tablet");
        system.view("rem_time").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is confirmed first; confirming it opens the time picker, which the test waits
        // for.
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(system.runUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 3000));
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // rem_daily is tapped only for a daily reminder; the morning reminder, saved without it,
        // is the one that Stop switches off.
        if (daily) {
            system.view("rem_daily").performClick();
        }
        // The condition is never true, so this simply runs queued work for one second before
        // saving.
        system.runUntil(() -> false, 1000);
        system.view("Save reminder").performClick();
        // The form counts as closed once rem_name can no longer be found.
        assertTrue(system.runUntil(() -> system.view("rem_name") == null, 10000));
    }

    /** The next scheduled alarm is due at the time and, fired, rings the reminder in AlarmActivity. */
    private static void ring(SystemDriver system, ShadowAlarmManager alarms, Calendar time, String name) throws Exception {
        ShadowAlarmManager.ScheduledAlarm due = alarms.getNextScheduledAlarm();
        // The trigger time must equal the picked time to the millisecond.
        assertEquals(time.getTimeInMillis(), due.triggerAtTime);
        // Sending the alarm's PendingIntent fires it as AlarmManager would at that time.
        due.operation.send();
        // Waits until AlarmActivity is in front and shows this reminder's name, then checks the
        // description that saveReminder typed.
        assertTrue(system.runUntil(() -> system.front instanceof AlarmActivity
                && name.equals(((TextView) system.front.findViewById(R.id.reminder_name)).getText().toString()), 10000));
        assertEquals("One tablet", ((TextView) system.front.findViewById(R.id.reminder_text)).getText().toString());
    }
}
