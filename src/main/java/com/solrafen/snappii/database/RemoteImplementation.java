/*
 * Runs data-source operations against the remote server while keeping an in-memory query cache and
 * a local shadow copy (LocalImplementation) in step. Writes go to NewSnappiiRequestor first, then
 * drop every cached query of the affected data source, then repeat the change locally. Selects use
 * the cache only when the query allows it, and successful non-aggregate results are copied into
 * the shadow store. packedRequest goes straight to the requestor and touches neither the cache nor
 * the shadow copy. The cache, row-count storage and shadow implementation come from the caller.
 */
package com.solrafen.snappii.database;

import android.util.Log;

import com.solrafen.snappii.common.BaseAsyncHandler;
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
import com.solrafen.snappii.utils.DataSourceEnums;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

class RemoteImplementation implements Implementation {

    private static final String TAG = RemoteImplementation.class.getSimpleName();
    private NewSnappiiRequestor requestor;
    private final DataSourceCache cache;
    private final DataSourceRowCountStorage totalRowsStorage;
    private LocalImplementation cachedImplementation;

    RemoteImplementation(LocalImplementation cachedImplementation,
                         DataSourceCache cache, DataSourceRowCountStorage totalRowsStorage) {
        this.cache = cache;
        this.totalRowsStorage = totalRowsStorage;
        // Each instance builds its own requestor.
        requestor = new NewSnappiiRequestor();
        this.cachedImplementation = cachedImplementation;
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        AddDataQuery query = AddDataQuery.create(dataSourceId, values);
        return add(query);
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        // The cache is cleared only after the request returns; if the request throws, the cache is
        // left as it was.
        // performQuery first uploads the query's media files, so the record holds their URLs.
        DataSourceAddResult result = (DataSourceAddResult) requestor.performQuery(query);
        cache.removeByDataSourceId(query.getDataSourceId());

        try {
            // The server key must parse as an int for the local copy; a null or non-numeric key
            // ends up in the generic catch and is only logged.
            int pkInt =  Integer.parseInt(result.getSnappiiPrimaryKey());
            cachedImplementation.updateOrCreateLocal(query.getDataSourceId(), pkInt, query.getValues());
        } catch (SQLException e) {
            // Only a SQLException from the local store reaches the caller, as an IOException, even
            // though the server add has already succeeded.
            throw new IOException(e);
        } catch (Exception ex) {
            // the local copy is not essential, so other failures are only logged
            Log.d(TAG, ex.getMessage(), ex);
        }
        return result;
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        RemoveDataQuery query = RemoveDataQuery.create(dataSourceId, key.toString());
        // A server failure propagates before the cache is touched; a failed local delete is only
        // logged.
        final DataSourceRemoveResult result = requestor.dataSourceRemove(query, null);
        cache.removeByDataSourceId(dataSourceId);

        try {
            cachedImplementation.remove(dataSourceId, key);
        } catch (IOException e) {
            Log.e(TAG, "on remove from shadow", e);
        }
        return result;
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        try {
            result = requestor.dataSourceRemove(query, handler);

            cache.removeByDataSourceId(query.getDataSourceId());
            cachedImplementation.remove(query, null);

        } catch (Exception ex) {
            if (handler != null) {
                handler.onError(ex);
            } else {
                result = new DataSourceRemoveResult();
                result.setSuccess(false);
            }
        }
        return result;
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId,
                childIdField, parentIdFieldValue);
        final DataSourceRemoveResult result = requestor.dataSourceRemove(removeDataQuery, null);
        cache.removeByDataSourceId(childDataSourceId);
        // Nothing is caught here, so a local failure reaches the caller after the server and cache
        // have already changed.
        cachedImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        return result;
    }

    @Override
    public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        boolean fromCache = false;
        // On a cache hit the handler is answered at once, on the calling thread, and no request is
        // sent.
        if (query.isAllowSelectFromCache()) {
            DataSourceSelectResult cachedResult = cache.get(query);
            if (cachedResult != null) {
                fromCache = true;
                handler.onSuccess(cachedResult);
            }
        }

        if (!fromCache) {
            final boolean finalFromCache = fromCache;
            BaseAsyncHandler<DataSourceSelectResult> baseAsyncHandler = new BaseAsyncHandler<DataSourceSelectResult>(handler) {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    // The caller's handler is still called for a failed result, but only a
                    // successful one is cached.
                    if (result.isSuccess()) {
                        cache.put(query, result);

                        // Only non-aggregate results are written to the shadow copy and recorded
                        // as the data source's total row count.
                        if(query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                            putToShadowCopy(result);
                            totalRowsStorage.datasourceTotalCount().put(query.getDataSourceId(), result.getTotal());
                        }
                    }

                    if (!finalFromCache) {
                        super.onSuccess(result);
                    }
                }
            };
            try {
                requestor.dataSourceSelect(query, baseAsyncHandler);
            } catch (Exception e) {
                // Exceptions that the requestor throws directly, rather than reporting through the
                // handler, are passed to the caller's handler.
                handler.onError(e);
            }
        }
    }

    private void putToShadowCopy(DataSourceSelectResult result) {
        cachedImplementation.putToShadowCopy(result);
    }

    @Override
    public DataSourceSelectResult selectSync(final SelectDataQuery query) throws IOException {
        // Runs on the calling thread, and request errors propagate as IOException. The cache is
        // never read here, even when the query allows it.
        DataSourceSelectResult result = requestor.dataSourceSelect(query, null);
        // As in the asynchronous select, only a successful result is cached and copied; selectSync
        // does not update row totals.
        if (result.isSuccess()) {
            cache.put(query, result);
            if(query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE){
                putToShadowCopy(result);
            }
        }
        return result;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        UpdateDataQuery query = UpdateDataQuery.create(dataSourceId, primaryKey, data);
        return update(query);
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
         // Works like add: the cache is cleared only after the server answers, and a failed local
         // update is only logged.
         DataSourceUpdateResult result = (DataSourceUpdateResult) requestor.performQuery(query);
         cache.removeByDataSourceId(query.getDataSourceId());
         try {
             cachedImplementation.update(query);
         } catch (IOException e) {
             Log.e(TAG, "on update shadow", e);
         }
         return result;
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        return requestor.dataSourcePackedRequest(queriesMap, null);
    }

    public void clearCache() {
        // Empties only the query cache; the shadow copy and row counts are kept.
        cache.clear();
    }
}
