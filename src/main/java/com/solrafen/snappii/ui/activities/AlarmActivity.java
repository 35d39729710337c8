/*
 * Shows a due reminder full-screen and over the lock screen, plays its ringtone, may vibrate, and
 * lets the user snooze or stop it. The launching intent carries the reminder as a serializable
 * record under "alarm" and the snooze count so far under "snooze-number". Sound, vibration and a
 * 30-second timeout run between onStart and onStop. If the timeout fires first, ALARM reminders
 * are snoozed again up to a count of three, and every other case posts a missed-reminder
 * notification before the screen closes. Stop marks a one-shot reminder inactive in the database
 * and in the scheduler.
 */
package com.solrafen.snappii.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.NotificationBuilder;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Alarm activity displays a ringing alarm
 */
public class AlarmActivity extends Activity {

    private static final String TAG = AlarmActivity.class.getSimpleName();
    /**
     * Set once in onCreate from the intent, and every later step reads its id, type or settings.
     * If the intent has no extras, onCreate fails.
     */
    AlarmRecord activeAlarm;
    /**
     * True only when the app holds the VIBRATE permission and the reminder asks for vibration. It
     * is decided once, so each start is matched by a stop.
     */
    private boolean isVibrate = false;
    private Vibrator vibrator;
    private Ringtone ringtone;
    private NotificationManager notificationManager;
    /**
     * Posts to the main thread, where the click listeners run, so they can remove the pending
     * timeout before it fires.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeIsUpRunnable = new Runnable() {
        @Override
        public void run() {
            timeIsUp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.reminder_activity_layout);

        activeAlarm = (AlarmRecord) getIntent().getExtras().getSerializable("alarm");

        TextView reminderName = (TextView) findViewById(R.id.reminder_name);
        TextView reminderText = (TextView) findViewById(R.id.reminder_text);
        TextView appName = (TextView) findViewById(R.id.app_name);
        TextView currentDate = (TextView) findViewById(R.id.cur_date);
        TextView currentTime = (TextView) findViewById(R.id.cur_time);

        currentDate.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.DATE));
        currentTime.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.TIME));
        appName.setText(activeAlarm.getAppName());
        reminderName.setText(activeAlarm.getName());
        reminderText.setText(activeAlarm.getDescription());

        isVibrate = checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED &&
                activeAlarm.isVibrate();

        Button snoozeButton = (Button) findViewById(R.id.button_snooze);
        Button stopButton = (Button) findViewById(R.id.button_stop);

        snoozeButton.setOnClickListener(new SnoozeClickListener());
        stopButton.setOnClickListener(new StopClickListener());

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // getRingtone can return null when the URI cannot be resolved, which is why start and stop
        // both check for null.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(activeAlarm.getRingtoneUri()));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the reminder turn the screen on, show above the lock screen and keep the screen on
        // while this window is attached. onDetachedFromWindow clears the same flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sound and timeout start on every onStart and stop on every onStop, so leaving the screen
        // silences the alarm.
        startAlarm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAlarm();
    }

    private void startAlarm() {
        startRingtone();
        if (isVibrate) {
            startVibrate();
        }
        // stop activity after 30 sec if user don't choose any action
        uiHandler.postDelayed(timeIsUpRunnable, 30000);
    }

    private void stopAlarm() {
        uiHandler.removeCallbacks(timeIsUpRunnable);
        stopRingtone();
        if (isVibrate) {
            stopVibrate();
        }
    }

    private void startVibrate() {
        if (vibrator != null) {
            // Under the Vibrator API these values alternate off and on durations in milliseconds,
            // starting with the initial delay.
            long[] pattern = new long[]{
                    0, 100, 100, 100, 100, 100, 100, 100, 300,
                    100, 100, 100, 100, 300, 300, 100, 100, 300,
                    100, 300, 100, 300, 300
            };

            // Repeat index 0 loops the whole pattern until stopVibrate calls cancel.
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void startRingtone() {
        if (ringtone != null) {
            ringtone.play();
        }
    }

    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /**
     * Trace for an ALARM reminder: with snooze-number 1, the count becomes 2 and is passed to
     * snoozeAlarm, and no notification is posted. At 3 or more, it is not snoozed and a
     * notification is posted. ONE_SHOT and REPEATBLE reminders are never snoozed automatically,
     * and any other type gets neither a snooze nor a notification.
     */
    private void timeIsUp() {
        boolean needNotification = false;
        switch (activeAlarm.getType()) {
            case ALARM:
                int snoozeCount = getIntent().getIntExtra("snooze-number", 0);
                if (snoozeCount < 3) {
                    snoozeCount++;
                    SnappiiAlarmManager.snoozeAlarm(this, activeAlarm, snoozeCount );
                    needNotification = false;
                } else {
                    needNotification = true;
                }
                break;
            case ONE_SHOT:
            case REPEATBLE:
                needNotification = true;
                break;
        }
        // The reminder's id is used as the notification id, the same id the snooze and stop
        // buttons pass to cancel.
        if (needNotification) {
            String notificationTitle = DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(),
                    DataType.DATETIME) + " " + activeAlarm.getName();

            // build and show notification
            Notification notification = NotificationBuilder.build(
                    this,
                    R.drawable.notification_icon,
                    notificationTitle,
                    "Missed reminder",
                    activeAlarm.getDescription(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    System.currentTimeMillis(),
                    null,
                    true);

            // show notification
            notificationManager.notify(activeAlarm.getId().intValue(), notification);
        }
        // close activity
        finish();
    }


    private class SnoozeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // cancel timeIsUp callback
            uiHandler.removeCallbacks(timeIsUpRunnable);
            // remove notification
            notificationManager.cancel(activeAlarm.getId().intValue());
            // stop alarm if needed
            stopAlarm();

            // snooze alarm
            int snoozeCount = getIntent().getIntExtra("snooze-number", 0);
            // A manual snooze passes the current count unchanged, unlike the timeout, so it does
            // not count toward the three automatic snoozes.
            SnappiiAlarmManager.snoozeAlarm(AlarmActivity.this, activeAlarm, snoozeCount);
            finish();
        }
    }

    private class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // cancel timeIsUp callback
            uiHandler.removeCallbacks(timeIsUpRunnable);
            // remove notification
            notificationManager.cancel(activeAlarm.getId().intValue());

            // disable one shot alarm
            if (activeAlarm.getType() == AlarmRecord.Type.ONE_SHOT) {
                // Only one-shot reminders are made inactive. The database is updated before the
                // scheduler, so a SQLException skips the scheduler update, and the helper is still
                // closed either way.
                activeAlarm.setActive(false);
                AlarmHelper alarmHelper = new AlarmHelper(AlarmActivity.this);
                try {
                    alarmHelper.updateAlarm(activeAlarm);
                    SnappiiAlarmManager.updateAlarm(AlarmActivity.this, activeAlarm);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    alarmHelper.close();
                }
            }
            stopAlarm();
            finish();
        }
    }
}
