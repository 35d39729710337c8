/*
 * Answers data source queries from ShadowDataSourceHelper by loading every row of a data source,
 * turning each record into a string map that includes its system columns (rowOf), and then
 * filtering, sorting, paging or aggregating those maps in memory. Writes first find the matching
 * primary keys the same way, then call the helper once per key, or in chunks of 100 for deletes.
 * System columns are stripped from written values and the current user's id is attached. Select
 * rows become DatasourceItems through the configured DataSource when one is found. The
 * package-private methods at the end store backend rows into the shadow copy.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryFormatter;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs data source operations on the device store (ShadowDataSourceHelper): the rows of local
 * data sources, the shadow copy of remote ones and the rows added offline. Where items, sort
 * options, paging and aggregates are read as DataQueryFormatter describes, so a query gives the
 * same rows here as on the backend. Results are delivered on the calling thread.
 */
class LocalImplementation implements Implementation {

    private static final String TAG = LocalImplementation.class.getSimpleName();

    static final String USER_ID_FIELD = "snappii_userid";
    static final String LAST_UPDATE_FIELD = "snappii_last_update";
    static final String IS_DELETED_FIELD = "snappii_is_deleted";
    /**
     * These keys are dropped from every write by withoutSystemFields and are kept out of the
     * SValues in the fallback conversion in toItem.
     */
    private static final List<String> SYSTEM_FIELDS = Arrays.asList(DataQueryFormatter.PRIMARY_KEY_FIELD,
            USER_ID_FIELD, LAST_UPDATE_FIELD, IS_DELETED_FIELD);

    private final ShadowDataSourceHelper helper;

    LocalImplementation(Context context) {
        helper = ShadowDataSourceHelper.getHelper(context);
    }

    private static int currentUserId() {
        // Any failure while reading the user, including a null user info, gives 0, so writes still
        // go through and are stored under user 0.
        try {
            return SnappiiApplication.getInstance().getUserInfo().getID();
        } catch (Exception e) {
            return 0;
        }
    }

    private static DataSource findDataSource(int dataSourceId) {
        // Null when there is no application instance or no config; toItem then builds items by
        // hand instead of through the DataSource.
        Config config = SnappiiApplication.getInstance() != null ? SnappiiApplication.getConfig() : null;
        return config != null ? config.getDataSourceById(dataSourceId) : null;
    }

    /** The record's values with its system columns, as the where items and sort options read them. */
    private static Map<String, String> rowOf(DataSourceRecord record) {
        // The system columns are put into the map that getDataMap returns, so where items and sort
        // options can name them like ordinary fields.
        Map<String, String> row = record.getDataMap();
        row.put(DataQueryFormatter.PRIMARY_KEY_FIELD, String.valueOf(record.getSnappiiPrimaryKey()));
        row.put(USER_ID_FIELD, String.valueOf(record.getSnappiiUserId()));
        // A record without a last-update time has no such key in its row, so conditions on that
        // field see it as missing.
        if (record.getSnappiiLastUpdate() != null) {
            // With no zone set, SimpleDateFormat uses the device's default time zone; Locale.US
            // keeps the digits ASCII whatever the device language.
            row.put(LAST_UPDATE_FIELD, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(record.getSnappiiLastUpdate()));
        }
        return row;
    }

    private List<Map<String, String>> matchingRows(int dataSourceId, List<WhereItem> whereItems) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        // Every row of the data source is loaded and filtered in memory, so the cost grows with
        // the table size, not with the number of matches.
        for (DataSourceRecord record : helper.select(dataSourceId)) {
            Map<String, String> row = rowOf(record);
            if (DataQueryFormatter.matches(whereItems, row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<Integer> keysOf(List<Map<String, String>> rows) {
        List<Integer> keys = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // rowOf wrote this key as the text of the record's numeric key, and here it is read
            // back as a number.
            keys.add(Integer.parseInt(row.get(DataQueryFormatter.PRIMARY_KEY_FIELD)));
        }
        return keys;
    }

    private static List<String> toStrings(List<Integer> keys) {
        List<String> result = new ArrayList<>();
        for (Integer key : keys) {
            result.add(String.valueOf(key));
        }
        return result;
    }

    private static DatasourceItem toItem(DataSource ds, int dataSourceId, Map<String, String> row, DatasourceItem parent) {
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(dataSourceId);
        item.setParentItem(parent);
        for (Map.Entry<String, String> entry : row.entrySet()) {
            String field = entry.getKey();
            String value = entry.getValue();
            // With a configured DataSource each field goes through
            // DataSourceUtils.fillDataSourceItem; without one the item is filled by hand in the
            // branch below.
            if (ds != null) {
                DataSourceUtils.fillDataSourceItem(ds, item, field, value);
            } else {
                // Every field, system ones included, stays in the raw values; only the key and the
                // user id are also set on the item, so the last-update and deleted fields remain
                // raw only.
                item.getRawValues().put(field, value);
                if (DataQueryFormatter.PRIMARY_KEY_FIELD.equals(field)) {
                    item.setSnappiiPrimaryKey(value);
                } else if (USER_ID_FIELD.equals(field)) {
                    item.setSnappiiUserId(value);
                } else if (!SYSTEM_FIELDS.contains(field)) {
                    SValue sValue = new SValue();
                    sValue.setTextValue(value);
                    // A null or empty string is marked empty so it reads as having no value.
                    sValue.setEmpty(value == null || value.isEmpty());
                    item.getValues().put(field, sValue);
                }
            }
        }
        return item;
    }

    @Override
    public DataSourceSelectResult selectSync(final SelectDataQuery query) throws IOException {
        try {
            int dataSourceId = query.getDataSourceId();
            List<Map<String, String>> rows = matchingRows(dataSourceId, query.getWhereItems());
            DataSourceSelectResult result = new DataSourceSelectResult();
            AggregateFunction function = query.getAggregateFunction();
            // Aggregate queries return before sorting and paging, because their single result row
            // depends only on the filtered rows.
            if (function.getFunctionType() != DataSourceEnums.AggregateFunctionType.NONE) {
                return aggregate(dataSourceId, function, rows);
            }
            // Collections.sort is stable, so rows that compareRows ranks equal keep the order in
            // which the helper returned them.
            Collections.sort(rows, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> r1, Map<String, String> r2) {
                    return DataQueryFormatter.compareRows(query.getSortOptions(), r1, r2);
                }
            });
            // The total counts all matching rows, taken before paging cuts the list.
            result.setTotal(rows.size());
            long from = 0;
            long to = rows.size();
            // A page size of zero or less returns every row.
            if (query.getPageSize() > 0) {
                // Start counts pages, not rows, and the long cast keeps start times page size from
                // overflowing int. With 25 rows and a page size of 10, start 2 gives rows 20 to
                // 24, and start 3 gives from = 25 and an empty page.
                from = Math.min((long) query.getStart() * query.getPageSize(), rows.size());
                to = Math.min(from + query.getPageSize(), rows.size());
            }
            DataSource ds = findDataSource(dataSourceId);
            List<DatasourceItem> items = new ArrayList<>();
            // Both bounds are clamped above to the row count before the int casts.
            for (Map<String, String> row : rows.subList((int) from, (int) to)) {
                // Each item is given the query's parent item.
                items.add(toItem(ds, dataSourceId, row, query.getParentDataSourceItem()));
            }
            result.setItems(items);
            result.setSuccess(true);
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** One "result" row with the function's value, "_nodata_" (total 0) when there is none. */
    private static DataSourceSelectResult aggregate(int dataSourceId, AggregateFunction function, List<Map<String, String>> rows) {
        DataSourceSelectResult result = new DataSourceSelectResult();
        String field = function.getAffectedField();
        // The value stays null when nothing qualifies, and the end of the method turns a null
        // value into an empty result.
        String value = null;
        switch (function.getFunctionType()) {
            case COUNT:
                int count = 0;
                for (Map<String, String> row : rows) {
                    // Without an affected field every row counts; with one, only rows whose value
                    // is present and non-empty count, so rows holding "a", "" and no value give a
                    // count of 1.
                    String v = field != null ? row.get(field) : "";
                    if (v != null && (field == null || !v.isEmpty())) {
                        count++;
                    }
                }
                value = String.valueOf(count);
                break;
            case SUM:
            case AVG:
                BigDecimal sum = BigDecimal.ZERO;
                int n = 0;
                for (Map<String, String> row : rows) {
                    // Values for which toNumber returns null are skipped and left out of n. If "x"
                    // is such a value, then 2, "x" and 4 give a sum of 6, n of 2 and an average of
                    // 3.
                    BigDecimal number = DataQueryFormatter.toNumber(row.get(field));
                    if (number != null) {
                        sum = sum.add(number);
                        n++;
                    }
                }
                if (function.getFunctionType() == DataSourceEnums.AggregateFunctionType.SUM) {
                    // SUM always yields a value, "0" when no row had a number. stripTrailingZeros
                    // turns 1.50 + 2.50 = 4.00 into "4", and toPlainString keeps 100 from printing
                    // as "1E+2".
                    value = sum.stripTrailingZeros().toPlainString();
                } else if (n > 0) {
                    // DECIMAL64 rounds to 16 significant digits, so 1, 2 and 4 average to
                    // 2.333333333333333 instead of throwing for a non-terminating quotient. AVG
                    // over no numbers leaves the value null.
                    value = sum.divide(BigDecimal.valueOf(n), MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
                }
                break;
            case MIN:
            case MAX:
                for (Map<String, String> row : rows) {
                    String v = row.get(field);
                    // Empty and missing values are ignored, and the first non-empty value seeds
                    // the running result.
                    if (v == null || v.isEmpty()) {
                        continue;
                    }
                    // Ties keep the earlier value, since only a strictly smaller (MIN) or strictly
                    // larger (MAX) comparison replaces it.
                    int c = value == null ? 0 : DataQueryFormatter.compare(v, value);
                    boolean min = function.getFunctionType() == DataSourceEnums.AggregateFunctionType.MIN;
                    if (value == null || (min ? c < 0 : c > 0)) {
                        value = v;
                    }
                }
                break;
            // Any other function type returns with an error code and no items.
            default:
                // custom functions are evaluated by the backend only
                result.setErrorCode(DataSourceUtils.ERROR_DATASOURCE);
                return result;
        }
        if (value == null) {
            result.setTotal(0);
        } else {
            DatasourceItem item = new DatasourceItem();
            item.setDataSourceId(dataSourceId);
            SValue sValue = new SValue();
            sValue.setTextValue(value);
            // Callers read the aggregate from the field named "result", which is set in both the
            // values and the raw values.
            item.getValues().put("result", sValue);
            item.getRawValues().put("result", value);
            result.getItems().add(item);
            result.setTotal(1);
        }
        return result;
    }

    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        DataSourceSelectResult result;
        try {
            // The query runs on the calling thread before either handler method is called.
            result = selectSync(query);
        } catch (Exception e) {
            handler.onError(e);
            return;
        }
        // onSuccess is called outside the try, so an exception thrown by the handler itself
        // propagates instead of being passed to onError.
        handler.onSuccess(result);
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        // AddDataQuery.create builds a query from the plain values, so both add forms share one
        // path.
        return add(AddDataQuery.create(dataSourceId, values));
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        try {
            // Any caller-supplied key, user id, last-update or deleted value is dropped. The row
            // is stored under the user from currentUserId, and the key returned by the helper
            // becomes the result's key.
            Integer key = helper.add(query.getDataSourceId(), currentUserId(), withoutSystemFields(query.getValues()));
            DataSourceAddResult result = new DataSourceAddResult();
            result.setSnappiiPrimaryKey(String.valueOf(key));
            result.setSuccess(true);
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> withoutSystemFields(Map<String, String> values) {
        // A new HashMap is built, so the caller's map is never changed; null input gives an empty
        // map.
        Map<String, String> result = new HashMap<>();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (!SYSTEM_FIELDS.contains(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        return update(UpdateDataQuery.create(dataSourceId, primaryKey, data));
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        try {
            // All keys are gathered before any write, so the updates cannot change which rows
            // match partway through.
            List<Integer> keys = keysOf(matchingRows(query.getDataSourceId(), query.getWhereItems()));
            Map<String, String> values = withoutSystemFields(query.getNewValues());
            for (Integer key : keys) {
                // Each matching row gets the same stripped values. An SQLException on one key ends
                // the loop, and keys before it have already been updated.
                helper.update(query.getDataSourceId(), currentUserId(), key, values);
            }
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setAffectedPrimaryKeys(toStrings(keys));
            // Success is false when no row matched, even though nothing failed.
            result.setSuccess(!keys.isEmpty());
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        // RemoveDataQuery.create builds the query from the key, so removal by key goes through the
        // same where-item matching as other removes.
        return removeMatching(RemoveDataQuery.create(dataSourceId, key));
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result;
        try {
            // Only IOException is caught here; runtime exceptions reach the caller.
            result = removeMatching(query);
        } catch (IOException e) {
            // With a handler the error goes to onError and null is returned; without one, a failed
            // result is returned instead of throwing.
            if (handler != null) {
                handler.onError(e);
                return null;
            }
            result = new DataSourceRemoveResult();
            result.setSuccess(false);
            return result;
        }
        if (handler != null) {
            // Here the handler is optional, and the result is returned whether or not one was
            // given.
            handler.onSuccess(result);
        }
        return result;
    }

    private DataSourceRemoveResult removeMatching(RemoveDataQuery query) throws IOException {
        try {
            // All matching keys are found first and then deleted in chunks. The result lists
            // exactly those keys, and success is false when none matched.
            List<Integer> keys = keysOf(matchingRows(query.getDataSourceId(), query.getWhereItems()));
            removeKeys(query.getDataSourceId(), keys);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setAffectedPrimaryKeys(toStrings(keys));
            result.setSuccess(!keys.isEmpty());
            return result;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        // RemoveDataQuery.createForChildren builds the query from the child field and the parent
        // value, and the removal then follows removeMatching.
        return removeMatching(RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue));
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();
        // Entries run one after another in the map's iteration order. An IOException stops the
        // loop and propagates, and writes made by earlier entries are not undone here.
        for (Map.Entry<String, DataQueryBase> entry : queriesMap.entrySet()) {
            DataQueryBase query = entry.getValue();
            if (query instanceof SelectDataQuery) {
                result.setResultFor(entry.getKey(), selectSync((SelectDataQuery) query));
            } else if (query instanceof AddDataQuery) {
                result.setResultFor(entry.getKey(), add((AddDataQuery) query));
            } else if (query instanceof UpdateDataQuery) {
                result.setResultFor(entry.getKey(), update((UpdateDataQuery) query));
            } else if (query instanceof RemoveDataQuery) {
                // Removes call removeMatching directly, so no handler is involved. A query of any
                // other type gets no result for its key.
                result.setResultFor(entry.getKey(), removeMatching((RemoveDataQuery) query));
            }
        }
        return result;
    }

    /** Stores the record under the backend's key, replacing the copy kept before. */
    void updateOrCreateLocal(int dataSourceId, int primaryKey, Map<String, String> values) throws SQLException {
        // Records the current user, whereas putToShadowCopy takes the user from each item.
        helper.updateOrCreate(dataSourceId, currentUserId(), primaryKey, withoutSystemFields(values));
    }

    /** Keeps the rows of a backend select as the shadow copy of their data source. */
    void putToShadowCopy(DataSourceSelectResult result) {
        if (result == null) {
            return;
        }
        for (DatasourceItem item : result.getItems()) {
            Integer dataSourceId = item.getDataSourceId();
            String key = item.getPrimaryKey();
            // An item needs a data source id and a whole-number key such as "42" or "-7"; anything
            // else, such as "abc", is skipped without error.
            if (dataSourceId == null || key == null || !key.matches("-?\\d+")) {
                continue;
            }
            int userId = 0;
            // A missing or non-numeric user id is stored as 0.
            if (item.getSnappiiUserId() != null && item.getSnappiiUserId().matches("-?\\d+")) {
                userId = Integer.parseInt(item.getSnappiiUserId());
            }
            try {
                // System fields are stripped from the raw values, so the key and user id reach the
                // store only through the helper's arguments.
                helper.updateOrCreate(dataSourceId, userId, Integer.parseInt(key), withoutSystemFields(item.getRawValues()));
            } catch (SQLException e) {
                // A failing item is logged and the loop moves on, so one bad row does not stop the
                // rest.
                Log.e(TAG, "on put to shadow copy", e);
            }
        }
    }

    /** Deletes the rows in chunks, so the delete statement stays small. */
    private void removeKeys(int dataSourceId, List<Integer> keys) throws SQLException {
        // With 250 keys this deletes rows 0 to 99, 100 to 199 and 200 to 249; an empty list makes
        // no helper call.
        for (int i = 0; i < keys.size(); i += 100) {
            helper.remove(dataSourceId, keys.subList(i, Math.min(i + 100, keys.size())));
        }
    }

    /** Replaces every device row of the data source with these rows. */
    void replaceAll(int dataSourceId, List<DatasourceItem> items) throws SQLException {
        List<Integer> keys = new ArrayList<>();
        for (DataSourceRecord record : helper.select(dataSourceId)) {
            keys.add(record.getSnappiiPrimaryKey());
        }
        // Deletion runs before any insert, and an SQLException during deletion propagates before
        // anything is inserted.
        removeKeys(dataSourceId, keys);
        DataSourceSelectResult rows = new DataSourceSelectResult();
        rows.setItems(items);
        // putToShadowCopy skips items without a numeric key, so such items are dropped, not kept.
        // It only logs insert errors, so this method can return normally with some rows missing.
        putToShadowCopy(rows);
    }
}
