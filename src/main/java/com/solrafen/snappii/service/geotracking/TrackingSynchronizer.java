/*
 * Stores each collected point as a row in a local SQLite table and later pushes the rows to the
 * DynamoDB table named in each row. addLocation inserts rows. syncLocationToDynamoTable reads all
 * rows in insertion order, groups them by target table and writes batches of up to 25, deleting a
 * batch's rows only after its write reports no failure. Both methods use one lazily opened
 * database through the process-wide instance from get(). Both are synchronized on that instance,
 * so an insert waits while a sync, including its network writes, runs.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.solrafen.snappii.database.DynamoDbHelper;
import com.solrafen.snappii.network.amazon.AwsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the collected points of the tracking sessions on the device until they are written to
 * their DynamoDB tables, in batches of 25 through AwsWrapper. A batch is removed from the device
 * only once it has been written, so points survive failures and restarts.
 */
public class TrackingSynchronizer {

    private static final String TAG = TrackingSynchronizer.class.getSimpleName();
    /**
     * Upper bound of points per batch write; a table's ids are cut into slices of this size, so 60
     * ids of one table go out as 25, 25 and 10.
     */
    static final int BATCH_SIZE = 25;

    private static final String DB_NAME = "geotracking.db";
    private static final String TABLE = "points";

    /**
     * Created lazily by get(); its monitor is the lock that every synchronized instance method
     * takes.
     */
    private static TrackingSynchronizer instance;

    private PointsDb db;

    public static synchronized TrackingSynchronizer get() {
        if (instance == null) {
            instance = new TrackingSynchronizer();
        }
        return instance;
    }

    /**
     * The helper is built once with the application context, so the long-lived singleton keeps no
     * reference to the caller's Context; each call then asks the helper for the writable database.
     */
    private synchronized SQLiteDatabase database(Context context) {
        if (db == null) {
            db = new PointsDb(context.getApplicationContext());
        }
        return db.getWritableDatabase();
    }

    /**
     * Stores one collected point of the session until the next sync.
     */
    public synchronized void addLocation(Context context, TrackingSession session, Location location) {
        ContentValues values = new ContentValues();
        values.put("tableName", session.getTableName());
        values.put("sessionId", session.getSessionId());
        values.put("userId", session.getUserId());
        // A location without a fix time (0 or less) gets the current wall-clock time instead, so
        // every stored point has a positive timestamp.
        values.put("timestamp", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        database(context).insert(TABLE, null, values);
    }

    /**
     * Writes every stored point to its table, oldest first, 25 per batch. Returns true when
     * nothing is left on the device; a failed batch stops the sync of its table and leaves its
     * points (and the later ones) for the next sync.
     */
    public synchronized boolean syncLocationToDynamoTable(Context context) {
        SQLiteDatabase database = database(context);
        // Tables keep the order in which their first row appears, so tables are synced in the
        // order their oldest waiting point was stored.
        Map<String, List<Long>> idsByTable = new LinkedHashMap<>();
        Map<Long, Map<String, AttributeValue>> items = new HashMap<>();
        // Ordering by the autoincrement _id keeps insertion order, so each table's id list, and
        // therefore its batches, run oldest first.
        Cursor cursor = database.query(TABLE, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String tableName = cursor.getString(cursor.getColumnIndexOrThrow("tableName"));
                Map<String, AttributeValue> item = new HashMap<>();
                item.put("sessionId", DynamoDbHelper.attributeFromObject(cursor.getString(cursor.getColumnIndexOrThrow("sessionId"))));
                item.put("userId", DynamoDbHelper.attributeFromObject(cursor.getString(cursor.getColumnIndexOrThrow("userId"))));
                item.put("timestamp", DynamoDbHelper.attributeFromObject(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))));
                item.put("latitude", DynamoDbHelper.attributeFromObject(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"))));
                item.put("longitude", DynamoDbHelper.attributeFromObject(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
                item.put("accuracy", DynamoDbHelper.attributeFromObject(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"))));
                items.put(id, item);
                List<Long> ids = idsByTable.get(tableName);
                if (ids == null) {
                    ids = new ArrayList<>();
                    idsByTable.put(tableName, ids);
                }
                ids.add(id);
            }
        } finally {
            cursor.close();
        }
        // With no waiting points the sync counts as complete and no AWS client is needed.
        if (items.isEmpty()) {
            return true;
        }

        AwsWrapper aws;
        // If the AWS client cannot be obtained, nothing is written or deleted and all points stay
        // for a later sync.
        try {
            aws = AwsWrapper.get();
        } catch (RuntimeException e) {
            Log.e(TAG, "DynamoDB is not configured", e);
            return false;
        }

        boolean allSynced = true;
        for (Map.Entry<String, List<Long>> table : idsByTable.entrySet()) {
            List<Long> ids = table.getValue();
            for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
                List<Long> batch = ids.subList(from, Math.min(ids.size(), from + BATCH_SIZE));
                List<WriteRequest> requests = new ArrayList<>(batch.size());
                for (Long id : batch) {
                    requests.add(new WriteRequest().withPutRequest(new PutRequest().withItem(items.get(id))));
                }
                AwsWrapper.FailedBatch failed;
                try {
                    failed = aws.batchWriteToDynamoTable(table.getKey(), requests);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Cannot write points to " + table.getKey(), e);
                    failed = new AwsWrapper.FailedBatch();
                }
                // The break leaves only this table's loop: later batches of this table wait for
                // the next sync, keeping its points in order, while the following tables are still
                // tried.
                if (failed != null) {
                    allSynced = false;
                    break;
                }
                // One transaction removes all rows of the batch or none, so an interruption leaves
                // whole batches on the device, to be written again at the next sync.
                database.beginTransaction();
                try {
                    for (Long id : batch) {
                        database.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }
        return allSynced;
    }

    private static class PointsDb extends SQLiteOpenHelper {
        PointsDb(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tableName column only selects the target table and is not copied into the item;
            // userId and accuracy may be null.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tableName TEXT NOT NULL, "
                    + "sessionId TEXT NOT NULL, userId TEXT, timestamp INTEGER NOT NULL, latitude REAL NOT NULL, "
                    + "longitude REAL NOT NULL, accuracy REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
