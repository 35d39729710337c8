/*
 * Service that records device locations for geotracking sessions, one per data source.
 * onStartCommand adds or removes a session, saves the session map to the "geotracking" preferences
 * and broadcasts ACTION_STATE_CHANGED. startTracking then derives one location request interval,
 * one sync interval and the notification state from all running sessions. Location callbacks and
 * the sync timer run on the main looper, while every TrackingSynchronizer and DataSourceManager
 * call is queued on one worker thread. onCreate reloads the saved sessions, so a sticky restart
 * resumes them; when the map empties, tracking and the service stop.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the geotracking sessions, one per sessions data source. The action
 * com.solrafen.snappii.ACTION.START (with a TrackingSession) starts one, and
 * com.solrafen.snappii.ACTION.STOP (with "DATA_SOURCE_ID") stops the session of that data source:
 * its points are synced and its session record is closed. While sessions run, the service collects
 * a point per session at the session's interval from the platform location manager, stores it
 * through TrackingSynchronizer and syncs at the shortest sync interval; the notification is shown
 * when a session asks for it. The running sessions are kept in preferences, so they go on after
 * the process restarts and views can tell whether tracking runs.
 */
public class TrackingService extends Service implements LocationListener {

    private static final String TAG = TrackingService.class.getSimpleName();

    static final String ACTION_START = "com.solrafen.snappii.ACTION.START";
    static final String ACTION_STOP = "com.solrafen.snappii.ACTION.STOP";
    /** Local broadcast sent whenever sessions start or stop. */
    public static final String ACTION_STATE_CHANGED = "com.solrafen.snappii.ACTION.TRACKING_STATE";
    static final String EXTRA_DATA_SOURCE_ID = "DATA_SOURCE_ID";

    private static final String PREFS = "geotracking";
    private static final String PREF_SESSIONS = "sessions";
    private static final int NOTIFICATION_ID = 0x6e0;
    private static final String CHANNEL_ID = "geotracking";
    /**
     * Floor for both shared intervals. A session asking for 0 or 200 ms counts as 1000 ms when
     * startTracking picks the request and sync intervals.
     */
    private static final long MIN_INTERVAL_MILLIS = 1000;

    /**
     * Running sessions keyed by data source id. Insertion order is kept and matches the list order
     * saved to preferences.
     */
    private final Map<String, TrackingSession> sessions = new LinkedHashMap<>();
    /**
     * Time of the last stored point for each session id. It is kept only in memory, so after a
     * restart the first fix is stored for every session.
     */
    private final Map<String, Long> lastCollected = new HashMap<>();
    private LocationManager locationManager;
    private Handler handler;
    private ExecutorService worker;
    /**
     * -1 while no updates are requested; otherwise the interval last passed to the location
     * manager. startTracking compares against it to skip re-registering when nothing changed.
     */
    private long requestedInterval = -1;
    /**
     * -1 while the sync timer is off. syncRunnable posts itself again only while this is positive.
     */
    private long syncInterval = -1;
    /**
     * True only after startForeground succeeded, so stopForeground is called only when the service
     * actually went to the foreground.
     */
    private boolean foreground;

    /**
     * Runs on the main looper, queues one sync on the worker, then posts itself again after the
     * current syncInterval.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            sync();
            if (syncInterval > 0) {
                handler.postDelayed(this, syncInterval);
            }
        }
    };

    /** True while at least one tracking session runs. */
    public static boolean isRunning(Context context) {
        // Reads the saved sessions rather than a live instance, so any component can ask, even
        // when the service isn't alive.
        return !loadSessions(context).isEmpty();
    }

    private static Map<String, TrackingSession> loadSessions(Context context) {
        Map<String, TrackingSession> result = new LinkedHashMap<>();
        // Sessions are stored as a JSON list and rebuilt here into a map keyed by data source id;
        // with duplicate ids, the later entry wins.
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_SESSIONS, null);
        if (json != null) {
            try {
                List<TrackingSession> list = new Gson().fromJson(json, new TypeToken<List<TrackingSession>>() {
                }.getType());
                for (TrackingSession session : list) {
                    result.put(session.getDataSourceId(), session);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot read tracking sessions", e);
            }
        }
        return result;
    }

    private static void saveSessions(Context context, Map<String, TrackingSession> sessions) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (sessions.isEmpty()) {
            // An empty map removes the key, so isRunning finds no string and returns false.
            editor.remove(PREF_SESSIONS);
        } else {
            editor.putString(PREF_SESSIONS, new Gson().toJson(new ArrayList<>(sessions.values())));
        }
        // commit writes to disk before returning, so the new state is stored before the broadcast
        // and before a possible stopSelf.
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The location callbacks and the sync timer both use the main looper, the same thread as
        // onStartCommand, so the two maps are never touched from two threads at once.
        handler = new Handler(Looper.getMainLooper());
        // A single thread, so stored points, syncs and session closes run one at a time, in the
        // order they were queued.
        worker = Executors.newSingleThreadExecutor();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Restores the sessions saved before the process died. A sticky restart then calls
        // onStartCommand with a null intent, which resumes them.
        sessions.putAll(loadSessions(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent, which matches neither action, so only the save,
        // broadcast and start below run.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            TrackingSession session = TrackingSession.fromIntent(intent);
            if (session != null) {
                TrackingSession previous = sessions.put(session.getDataSourceId(), session);
                // A new session of the same data source ends the one that ran before.
                if (previous != null && !previous.getSessionId().equals(session.getSessionId())) {
                    // The same session id sent again only replaces the stored settings and is not
                    // closed.
                    closeSession(previous);
                }
            }
        } else if (ACTION_STOP.equals(action)) {
            // A stop for a data source with no running session changes nothing here, but the state
            // is still saved and broadcast.
            TrackingSession session = sessions.remove(intent.getStringExtra(EXTRA_DATA_SOURCE_ID));
            if (session != null) {
                closeSession(session);
            }
        }
        saveSessions(this, sessions);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE_CHANGED));

        // With no sessions left, updates and the timer are released before stopSelf. Not sticky,
        // so the platform doesn't restart an empty service.
        if (sessions.isEmpty()) {
            stopTracking();
            stopSelf();
            return START_NOT_STICKY;
        }
        startTracking();
        // Sticky: after the process is killed, the platform restarts the service with a null
        // intent, and onCreate has already restored the saved sessions.
        return START_STICKY;
    }

    /** Syncs the session's points and marks its session record as stopped. */
    private void closeSession(final TrackingSession session) {
        // The session has already left the map, so it gets no further points, and its last point
        // time is no longer needed.
        lastCollected.remove(session.getSessionId());
        final Context context = getApplicationContext();
        // Queued after any points already queued for this session, so the final sync includes them
        // before the session record is closed.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                TrackingSynchronizer.get().syncLocationToDynamoTable(context);
                try {
                    // The data source id is kept as a string but parsed to an int here. A
                    // non-numeric id throws, which is caught and only logged.
                    DataSourceManager.getInstance().update(DataSourceUtils.getCloseActiveGeotrackingSessionQuery(
                            Integer.parseInt(session.getDataSourceId()), session.getSessionId()));
                } catch (Exception e) {
                    Log.e(TAG, "Cannot close tracking session " + session.getSessionId(), e);
                }
            }
        });
    }

    private void startTracking() {
        // Both start at Long.MAX_VALUE so the first session sets the minimum. For example,
        // collections every 5,000 and 30,000 ms with syncs every 60,000 and 10,000 ms give one
        // request every 5,000 ms and a sync every 10,000 ms.
        long interval = Long.MAX_VALUE;
        long sync = Long.MAX_VALUE;
        boolean notify = false;
        for (TrackingSession session : sessions.values()) {
            interval = Math.min(interval, Math.max(MIN_INTERVAL_MILLIS, session.getCollectionIntervalMillis()));
            sync = Math.min(sync, Math.max(MIN_INTERVAL_MILLIS, session.getSyncIntervalMillis()));
            // Any single session asking for the notification keeps it shown for all of them.
            notify |= session.isShowNotification();
        }
        if (interval != requestedInterval) {
            requestUpdates(interval);
        }
        if (sync != syncInterval) {
            syncInterval = sync;
            // The old timer is removed first, so changing the interval never leaves two sync loops
            // posted.
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, syncInterval);
        }
        if (notify) {
            showNotification();
        } else if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    private void requestUpdates(long interval) {
        // The previous registration is removed first, so the listener is registered with only one
        // provider at a time.
        locationManager.removeUpdates(this);
        requestedInterval = interval;
        // GPS is chosen when it is on, and also when the network provider is off as well. The
        // network provider is chosen only when GPS is off and network is on.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // A minimum distance of 0 means updates are limited by time only; they are delivered
            // on the main looper.
            locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot request location updates from " + provider, e);
        }
    }

    /**
     * Undoes startTracking. The fields go back to -1, so the next startTracking requests updates
     * and posts the timer again.
     */
    private void stopTracking() {
        handler.removeCallbacks(syncRunnable);
        syncInterval = -1;
        locationManager.removeUpdates(this);
        requestedInterval = -1;
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Uploads the stored points on the worker, keeping the network work off the main looper.
     */
    private void sync() {
        final Context context = getApplicationContext();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                TrackingSynchronizer.get().syncLocationToDynamoTable(context);
            }
        });
    }

    /**
     * Stores the location for each session whose collection interval has passed since its last
     * point.
     */
    @Override
    public void onLocationChanged(final Location location) {
        long now = System.currentTimeMillis();
        final Context context = getApplicationContext();
        for (final TrackingSession session : sessions.values()) {
            // All sessions share one request at the shortest interval, so a session with a longer
            // interval skips most fixes.
            Long last = lastCollected.get(session.getSessionId());
            // A little slack, so a provider that fires just before the interval is not skipped.
            if (last == null || now - last >= session.getCollectionIntervalMillis() * 9 / 10) {
                // With a 10,000 ms interval, a point is stored once 9,000 ms have passed since the
                // last one. This check uses the session's raw interval, not the
                // MIN_INTERVAL_MILLIS floor.
                lastCollected.put(session.getSessionId(), now);
                // The same Location object is handed to the task of every due session.
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        TrackingSynchronizer.get().addLocation(context, session, location);
                    }
                });
            }
        }
    }

    /**
     * Status changes need no action; only a provider being turned on or off changes the provider
     * choice.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** A provider turned on or off: pick the provider again. */
    @Override
    public void onProviderEnabled(String provider) {
        // Re-picks the provider at the current interval, because the GPS or network choice in
        // requestUpdates depends on which providers are enabled.
        if (!sessions.isEmpty()) {
            requestUpdates(requestedInterval);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // When GPS turns off and network is on, this moves the updates to the network provider.
        if (!sessions.isEmpty()) {
            requestUpdates(requestedInterval);
        }
    }

    private void showNotification() {
        Notification.Builder builder;
        // From Android O a channel is required. Creating it again on each call is allowed and
        // reuses the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    Utils.getLocalString("geotrackingChannel", "Location tracking"), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(Utils.getLocalString("geotrackingActive", "Your location is being tracked"))
                .setOngoing(true);
        // Tapping the notification opens the app's launch activity, when the app has one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q, startForeground is given the location foreground type for this
                // service.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // Set only after startForeground returns, so the fallback path below never later calls
            // stopForeground.
            foreground = true;
        } catch (RuntimeException e) {
            // Not allowed to run in the foreground now: the notification is still shown.
            Log.e(TAG, "Cannot start tracking in the foreground", e);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Releases updates, the timer and the foreground state; the cancel below also removes a
        // notification posted by the fallback path.
        stopTracking();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Queued syncs and session closes still run; nothing new is accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
