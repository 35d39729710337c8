/*
 * Declares the data source operations that callers use without knowing where they run: add,
 * remove, update and select, each in a query-object form and most also in a plain-argument form,
 * plus a packed request that runs several queries in one call. Most methods report failure by
 * throwing IOException, while select and the handler form of remove report through an AsyncHandler
 * instead.
 */
package com.solrafen.snappii.database;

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

import java.io.IOException;
import java.util.Map;

/** Where data source operations run: on the backend (RemoteImplementation) or the device (LocalImplementation). */
interface Implementation {

    /**
     * Plain form of add, with values given as field name to text.
     */
    DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;

    DataSourceAddResult add(AddDataQuery query) throws IOException;

    DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException;

    /** With a handler the result goes to it (and the returned value may be null). */
    DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler);

    /**
     * Removes the rows of the child data source selected by childIdField and parentIdFieldValue.
     */
    DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException;

    /**
     * Delivers the result or the error to the handler, whereas selectSync returns the result or
     * throws.
     */
    void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler);

    DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException;

    DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException;

    DataSourceUpdateResult update(UpdateDataQuery query) throws IOException;

    /**
     * Results are keyed like the queries in the map.
     */
    DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException;
}
