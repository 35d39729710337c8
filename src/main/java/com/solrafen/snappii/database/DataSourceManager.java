/*
 * Routes every data source operation to LocalImplementation (the device store) or to a
 * RemoteImplementation created on first use, choosing by isLocal and isOnline. Writes that run on
 * the device drop the data source's cached selects and, for remote data sources, hand the query to
 * DatasourceSynchronizer. The same cache and row counts are passed to RemoteImplementation when it
 * is built. After a successful add, update or remove, the listeners registered for that data
 * source id receive notifyInvalidated with the affected keys. getInstance creates one shared
 * instance on demand from the application context.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The entry point of every data source operation. Local data sources (scope local, negative ids)
 * run on the device store. Remote ones run on the backend while the device is online; offline,
 * selects that allow it are answered from the shadow copy, and writes go to the shadow copy and
 * are queued for DatasourceSynchronizer. After each write the listeners registered for the data
 * source are told.
 */
public class DataSourceManager {

    private static final String TAG = DataSourceManager.class.getSimpleName();

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static DataSourceManager instance;

    private final Context context;
    /**
     * Shared with RemoteImplementation. Device-side writes, online packed writes, custom commands
     * that change rows and replaceLocalRows drop the entries of their data source here.
     */
    private final DataSourceCache cache = new DataSourceCache();
    /**
     * Emptied by clearCache, but not by clearMemoryCache; shared with RemoteImplementation.
     */
    private final DataSourceRowCountStorage rowCountStorage = new DataSourceRowCountStorage();
    private final LocalImplementation localImplementation;
    /**
     * Not final, because getRemote fills it on first use.
     */
    private RemoteImplementation remoteImplementation;
    /**
     * The values are CopyOnWriteArraySets, so notifyInvalidated can walk a set while another
     * thread adds or removes a listener without a ConcurrentModificationException.
     */
    private final Map<Integer, Set<DataSourceInvalidateListener>> listeners = new ConcurrentHashMap<>();

    DataSourceManager(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in; falls back to the passed context when getApplicationContext returns
        // null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.localImplementation = new LocalImplementation(this.context);
    }

    /**
     * Synchronized on the class, so two threads calling at once still get one instance.
     */
    public static synchronized DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager(SnappiiApplication.getContext());
        }
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls build only one RemoteImplementation; it is given the
     * local implementation, the cache and the row counts.
     */
    private synchronized RemoteImplementation getRemote() {
        if (remoteImplementation == null) {
            remoteImplementation = new RemoteImplementation(localImplementation, cache, rowCountStorage);
        }
        return remoteImplementation;
    }

    LocalImplementation getLocal() {
        return localImplementation;
    }

    /** Whether the data source lives only on the device. */
    public static boolean isLocal(int dataSourceId) {
        // Negative ids are local without a config lookup.
        if (dataSourceId < 0) {
            return true;
        }
        // If the application, the config or the data source is missing, the result is false and
        // the data source is handled as remote. Example: id 12 absent from the config gives false.
        Config config = SnappiiApplication.getInstance() != null ? SnappiiApplication.getConfig() : null;
        DataSource ds = config != null ? config.getDataSourceById(dataSourceId) : null;
        return ds != null && !ds.isRemote();
    }

    /**
     * Protected, so a subclass can supply its own connectivity check.
     */
    protected boolean isOnline() {
        return Utils.isConnected();
    }

    /** Whether a write to this data source runs on the device (local, or offline and queued). */
    private boolean writesLocally(int dataSourceId) {
        // Example: remote data source 12 while offline gives true, so the write runs on the device
        // and is queued; online it gives false and goes to the backend.
        return isLocal(dataSourceId) || !isOnline();
    }

    private Implementation forSelect(SelectDataQuery query) {
        int id = query.getDataSourceId();
        // Unlike writes, an offline select runs on the device only when the query allows cached
        // data; otherwise it still goes to the remote implementation.
        if (isLocal(id) || (!isOnline() && query.isCanBePerformedOnCachedData())) {
            return localImplementation;
        }
        return getRemote();
    }

    private void queue(DataQueryBase query, String localKey) {
        // Only remote data sources are queued, since local ones have no backend copy to bring up
        // to date.
        if (!isLocal(query.getDataSourceId())) {
            DatasourceSynchronizer.addPendingQuery(context, query, localKey);
        }
    }

    // ---- select ----

    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        // Neither the cache nor the listeners are touched here; the chosen implementation delivers
        // the result to the handler.
        forSelect(query).select(query, handler);
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        return forSelect(query).selectSync(query);
    }

    // ---- add ----

    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        return add(AddDataQuery.create(dataSourceId, values));
    }

    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        DataSourceAddResult result;
        // The device add runs first so the key it assigns can be queued with the query;
        // DatasourceSynchronizer later swaps that key for the backend's. Cached selects are
        // dropped after the write, so the next select rereads the store.
        if (writesLocally(query.getDataSourceId())) {
            result = localImplementation.add(query);
            cache.removeByDataSourceId(query.getDataSourceId());
            queue(query, result.getSnappiiPrimaryKey());
        } else {
            // On this path the manager drops no cache entries itself.
            result = getRemote().add(query);
        }
        // Listeners are told only on success, with the new row's key as the single affected key.
        if (result != null && result.isSuccess()) {
            notifyInvalidated(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_ADDED,
                    Collections.singletonList(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    // ---- update ----

    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        return update(UpdateDataQuery.create(dataSourceId, primaryKey, data));
    }

    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result;
        if (writesLocally(query.getDataSourceId())) {
            // Updates are queued without a local key because they name an existing row. A where
            // item holding a temporary key from an earlier queued add is rewritten during replay.
            result = localImplementation.update(query);
            cache.removeByDataSourceId(query.getDataSourceId());
            queue(query, null);
        } else {
            result = getRemote().update(query);
        }
        if (result != null && result.isSuccess()) {
            // The affected keys may be null; notifyInvalidated turns null into an empty list.
            notifyInvalidated(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_UPDATED,
                    result.getAffectedPrimaryKeys());
        }
        return result;
    }

    // ---- remove ----

    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        return remove(RemoveDataQuery.create(dataSourceId, key), null);
    }

    /**
     * With a handler the result goes to it (and null may be returned); without one it is
     * returned, unsuccessful when the removal failed.
     */
    public DataSourceRemoveResult remove(final RemoveDataQuery query, final AsyncHandler<DataSourceRemoveResult> handler) {
        final int dataSourceId = query.getDataSourceId();
        // With a handler, listeners are told inside onSuccess before the caller's handler runs;
        // errors only reach the handler. Without a handler this stays null and afterRemove runs on
        // the returned result instead.
        AsyncHandler<DataSourceRemoveResult> notifying = handler == null ? null : new AsyncHandler<DataSourceRemoveResult>() {
            @Override
            public void onSuccess(DataSourceRemoveResult result) {
                afterRemove(dataSourceId, result);
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        DataSourceRemoveResult result;
        if (writesLocally(dataSourceId)) {
            result = localImplementation.remove(query, notifying);
            cache.removeByDataSourceId(dataSourceId);
            queue(query, null);
        } else {
            result = getRemote().remove(query, notifying);
        }
        // Keeps listeners from being told twice: with a handler, the wrapper has already done it.
        if (handler == null) {
            afterRemove(dataSourceId, result);
        }
        return result;
    }

    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        DataSourceRemoveResult result;
        if (writesLocally(childDataSourceId)) {
            // The query is built only to queue it; the device removal itself uses the field and
            // value directly.
            RemoveDataQuery query = RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue);
            result = localImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);
            cache.removeByDataSourceId(childDataSourceId);
            queue(query, null);
        } else {
            result = getRemote().removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        }
        // Runs on both paths; afterRemove ignores a null or unsuccessful result.
        afterRemove(childDataSourceId, result);
        return result;
    }

    /**
     * RECORD_REMOVED carries the keys the result reports as affected.
     */
    private void afterRemove(int dataSourceId, DataSourceRemoveResult result) {
        if (result != null && result.isSuccess()) {
            notifyInvalidated(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_REMOVED,
                    result.getAffectedPrimaryKeys());
        }
    }

    // ---- packed requests and custom commands ----

    /** Runs several queries in one backend request (on the device while offline). */
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        // Offline, the whole batch runs on the device store. This path neither queues the queries
        // for DatasourceSynchronizer nor drops cached selects nor tells listeners.
        if (!isOnline()) {
            return localImplementation.packedRequest(queriesMap);
        }
        DataSourcePackedRequestResult result = getRemote().packedRequest(queriesMap);
        // After an online batch, each non-select query drops its data source's cached selects.
        // Example: a map holding a select on 12 and an update on 13 drops only 13's entries.
        // Listeners are not told.
        for (DataQueryBase query : queriesMap.values()) {
            if (!(query instanceof SelectDataQuery)) {
                cache.removeByDataSourceId(query.getDataSourceId());
            }
        }
        return result;
    }

    /**
     * Runs a custom (command mode) operation on the backend. When it reports changed rows the
     * data source's cached selects are dropped and its listeners told.
     */
    public DataSourceCustomCommandResult executeCustomCommand(String operationName, int dataSourceId,
                                                              HashMap<String, String> setClause,
                                                              Map<String, String> queryParams) throws IOException {
        // Always sent to the backend, whatever the connectivity or scope; nothing is queued.
        DataSourceCustomCommandResult result = new NewSnappiiRequestor()
                .executeCustomListOperation(operationName, dataSourceId, setClause, queryParams);
        // The changed rows are not known, so listeners get an empty key list.
        if (result.isSuccess() && result.isNeedUpdate()) {
            cache.removeByDataSourceId(dataSourceId);
            notifyInvalidated(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, new ArrayList<String>());
        }
        return result;
    }

    /** Copies the rows into the device store as the whole content of the data source. */
    public void replaceLocalRows(int dataSourceId, List<DatasourceItem> items) throws IOException {
        try {
            // SQLException is wrapped so callers handle only IOException. The cache and the
            // listeners are reached only after the replace succeeds.
            localImplementation.replaceAll(dataSourceId, items);
        } catch (SQLException e) {
            throw new IOException(e);
        }
        cache.removeByDataSourceId(dataSourceId);
        // RECORD_ADDED with no keys, since the whole content was replaced.
        notifyInvalidated(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, new ArrayList<String>());
    }

    // ---- caches ----

    /** Drops the cached selects, so nothing fetched before (e.g. under another user) is served again. */
    public void clearCache() {
        cache.clear();
        // Row counts are dropped together with the selects; clearMemoryCache keeps them.
        rowCountStorage.datasourceTotalCount().clear();
    }

    /** Frees the memory the cached selects hold. */
    public void clearMemoryCache() {
        cache.clear();
    }

    // ---- listeners ----

    public void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        // A null listener or id array is ignored, and null ids are skipped.
        if (listener == null || dataSourceIds == null) {
            return;
        }
        for (Integer id : dataSourceIds) {
            if (id == null) {
                continue;
            }
            // The set for an id is created on first registration. Registering the same listener
            // twice for one id keeps a single entry, because it is a Set.
            Set<DataSourceInvalidateListener> set = listeners.get(id);
            if (set == null) {
                set = new CopyOnWriteArraySet<>();
                listeners.put(id, set);
            }
            set.add(listener);
        }
    }

    /** Unregisters from the given data sources, or from all when none is given. */
    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        // With no ids, the listener is removed from every set; empty sets stay in the map.
        if (dataSourceIds == null || dataSourceIds.length == 0) {
            for (Set<DataSourceInvalidateListener> set : listeners.values()) {
                set.remove(listener);
            }
            return;
        }
        for (Integer id : dataSourceIds) {
            Set<DataSourceInvalidateListener> set = id != null ? listeners.get(id) : null;
            if (set != null) {
                set.remove(listener);
            }
        }
    }

    void notifyInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> keys) {
        Set<DataSourceInvalidateListener> set = listeners.get(dataSourceId);
        if (set == null) {
            return;
        }
        // Copies the keys, so a null list becomes empty and the caller's list, which may be
        // immutable, is not handed out. Every listener of this call receives the same copy.
        List<String> affected = keys != null ? new ArrayList<>(keys) : new ArrayList<String>();
        for (DataSourceInvalidateListener listener : set) {
            // An exception from one listener is logged, so the others still run and the write that
            // triggered the call is unaffected.
            try {
                listener.onDataSourceInvalidated(dataSourceId, reason, affected);
            } catch (Exception e) {
                Log.e(TAG, "on data source invalidated", e);
            }
        }
    }
}
