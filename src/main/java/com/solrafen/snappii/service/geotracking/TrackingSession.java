package com.solrafen.snappii.service.geotracking;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One geotracking session as TrackingButtonListener opens it and TrackingService runs it: the
 * session id of the session record, the tracking button, how often points are collected and synced
 * (milliseconds), the DynamoDB table of the points, the sessions data source, the user, whether
 * a notification is shown.
 */
public class TrackingSession implements Serializable {

    /**
     * The session travels between components as a Serializable intent extra, so every field must
     * stay serializable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * putExtra and fromIntent must use this same key; a session stored under any other key is
     * never found.
     */
    private static final String EXTRA_SESSION = "com.solrafen.snappii.EXTRA.TRACKING_SESSION";

    private final String sessionId;
    private final String controlId;
    private final long collectionIntervalMillis;
    private final long syncIntervalMillis;
    private final String tableName;
    private final String dataSourceId;
    private final String userId;
    private final boolean showNotification;

    public TrackingSession(String sessionId, String controlId, long collectionIntervalMillis,
                           long syncIntervalMillis, String tableName, String dataSourceId, String userId,
                           boolean showNotification, HashMap<String, String> mappedValues) {
        this.sessionId = sessionId;
        this.controlId = controlId;
        this.collectionIntervalMillis = collectionIntervalMillis;
        this.syncIntervalMillis = syncIntervalMillis;
        this.tableName = tableName;
        this.dataSourceId = dataSourceId;
        this.userId = userId;
        this.showNotification = showNotification;
        // The mapped values were already written to the session record when it was opened.
    }

    /**
     * The session is stored as a Serializable extra under EXTRA_SESSION. Read it back with
     * fromIntent.
     */
    public static void putExtra(Intent intent, TrackingSession session) {
        intent.putExtra(EXTRA_SESSION, session);
    }

    /** The session put into the intent with putExtra, or null. */
    public static TrackingSession fromIntent(Intent intent) {
        // A null intent, a missing extra or an extra of another type all give null rather than an
        // exception.
        Serializable extra = intent != null ? intent.getSerializableExtra(EXTRA_SESSION) : null;
        return extra instanceof TrackingSession ? (TrackingSession) extra : null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getControlId() {
        return controlId;
    }

    public long getCollectionIntervalMillis() {
        return collectionIntervalMillis;
    }

    public long getSyncIntervalMillis() {
        return syncIntervalMillis;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isShowNotification() {
        return showNotification;
    }
}
