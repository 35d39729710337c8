/*
 * Stores the queue as one Java-serialized list of PendingQuery in the app's files directory. Every
 * read-modify-write of that file happens under the static LOCK, so queueing from DataSourceManager
 * and a running replay never lose each other's changes. startSync sends the head query through
 * NewSnappiiRequestor, drops it only after success and rewrites the file after each success. A
 * successful add with a local key goes through replaceLocalKey before the next query is sent. When
 * the whole queue has been sent, the manager's caches are cleared.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryFormatter;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays, in order, the writes made to remote data sources while the device was offline (kept
 * in the file pending_datasource_queries). A replayed add replaces the row kept under its
 * temporary local key with the backend's row, and later queued writes that name that key get the
 * backend's key. Replay stops at the first failure, keeping it and the rest for the next run.
 */
public class DatasourceSynchronizer {

    private static final String TAG = DatasourceSynchronizer.class.getSimpleName();
    /**
     * The file is resolved inside context.getFilesDir().
     */
    private static final String FILE_NAME = "pending_datasource_queries";
    /**
     * Static, so the static addPendingQuery and the instance methods of every synchronizer share
     * one lock.
     */
    private static final Object LOCK = new Object();

    /**
     * Must be Serializable, as must the query it holds, because the whole list goes through
     * ObjectOutputStream.
     */
    static final class PendingQuery implements Serializable {
        private static final long serialVersionUID = 1L;
        final DataQueryBase query;
        /**
         * The key the device store gave an added row; null for updates and removals.
         */
        final String localKey;

        PendingQuery(DataQueryBase query, String localKey) {
            this.query = query;
            this.localKey = localKey;
        }
    }

    private final Context context;
    private final NewSnappiiRequestor requestor;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.requestor = new NewSnappiiRequestor();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * readObject returns Object, so the cast to the list type is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<PendingQuery> read(Context context) {
        File file = file(context);
        // No file means an empty queue, because write deletes the file once the queue is empty.
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<PendingQuery>) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "cannot read pending queries", e);
            return new ArrayList<>();
        }
    }

    private static void write(Context context, List<PendingQuery> queries) throws IOException {
        File file = file(context);
        // An empty queue removes the file instead of writing an empty list, so the file exists
        // only while writes are pending.
        if (queries.isEmpty()) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Copies into an ArrayList, so the stored object is always an ArrayList, whatever list
            // type was passed.
            out.writeObject(new ArrayList<>(queries));
        }
    }

    /** Queues a write made offline; localKey is the temporary key of an added row. */
    static void addPendingQuery(Context context, DataQueryBase query, String localKey) {
        // Read, append and write happen under LOCK, so two writes queued at once both reach the
        // file.
        synchronized (LOCK) {
            List<PendingQuery> queries = read(context);
            queries.add(new PendingQuery(query, localKey));
            try {
                write(context, queries);
            } catch (IOException e) {
                // A failed write is only logged; the caller is not told.
                Log.e(TAG, "cannot queue query", e);
            }
        }
    }

    /** The number of queued writes. */
    public int getCount() {
        synchronized (LOCK) {
            // Rereads the file on each call.
            return read(context).size();
        }
    }

    /** Sends the queued writes; true when all of them went through. */
    public boolean startSync() {
        synchronized (LOCK) {
            List<PendingQuery> queries = read(context);
            try {
                // Always sends the head first to keep the original order, for example an add
                // before an update of the same row.
                while (!queries.isEmpty()) {
                    PendingQuery pending = queries.get(0);
                    DataSourceOperationResult result = requestor.performQuery(pending.query);
                    // A failed query stays at the head; the finally block stores it with the rest
                    // for the next run.
                    if (result == null || !result.isSuccess()) {
                        Log.e(TAG, "pending query failed for data source " + pending.query.getDataSourceId());
                        return false;
                    }
                    // The query is removed only after success, and the write below stores progress
                    // after each one.
                    queries.remove(0);
                    // The cast to DataSourceAddResult relies on the requestor returning that type
                    // for an add.
                    if (pending.query instanceof AddDataQuery && pending.localKey != null) {
                        replaceLocalKey((AddDataQuery) pending.query, pending.localKey,
                                ((DataSourceAddResult) result).getSnappiiPrimaryKey(), queries);
                    }
                    write(context, queries);
                }
                // Clears all cached selects and row counts, because the backend now holds the
                // replayed rows.
                DataSourceManager.getInstance().clearCache();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "on sync", e);
                return false;
            } finally {
                // Runs on every exit; after full success the list is empty, so the file is
                // deleted.
                try {
                    write(context, queries);
                } catch (IOException e) {
                    Log.e(TAG, "cannot store pending queries", e);
                }
            }
        }
    }

    private void replaceLocalKey(AddDataQuery query, String localKey, String newKey, List<PendingQuery> rest) {
        // Only a whole-number key, optionally negative, is used; a null or non-numeric key leaves
        // the later queries and the device row unchanged.
        if (newKey == null || !newKey.matches("-?\\d+")) {
            return;
        }
        // Rewrites, in place, the where items of later queued queries that match the primary key
        // field against the local key. This list is the one startSync writes next, so a queued
        // update of the new row then addresses the backend's key.
        for (PendingQuery later : rest) {
            if (later.query instanceof DataQueryWithWhere) {
                for (WhereItem item : ((DataQueryWithWhere) later.query).getWhereItems()) {
                    if (DataQueryFormatter.PRIMARY_KEY_FIELD.equals(item.getFieldId()) && localKey.equals(item.getValue())) {
                        item.setValue(newKey);
                    }
                }
            }
        }
        try {
            // Removes the device row stored under the local key and recreates it under the backend
            // key with the add's values. Any exception, including parseInt on a key beyond int
            // range, is only logged, and the replay goes on.
            LocalImplementation local = DataSourceManager.getInstance().getLocal();
            local.remove(query.getDataSourceId(), localKey);
            local.updateOrCreateLocal(query.getDataSourceId(), Integer.parseInt(newKey), query.getValues());
        } catch (Exception e) {
            Log.e(TAG, "on replacing local key", e);
        }
    }
}
