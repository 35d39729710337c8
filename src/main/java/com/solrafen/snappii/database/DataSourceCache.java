/*
 * Keeps select results in a map whose key is built from the query's JSON text and its parent
 * record. Each entry is tagged with the query's data source id, so that removeByDataSourceId can
 * drop every result of one data source after a write to it. Every public method is synchronized on
 * the instance, so reads, stores and removals from different threads never interleave.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Select results kept in memory, by the query's text (and parent record), until their data source changes. */
class DataSourceCache {

    private static final class Entry {
        final int dataSourceId;
        final DataSourceSelectResult result;

        Entry(int dataSourceId, DataSourceSelectResult result) {
            this.dataSourceId = dataSourceId;
            this.result = result;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * Example: a query under the parent record with key "7" of data source 12 gets the key of its
     * JSON text plus "|12:7"; without a parent the key ends in "|". This keeps the same query
     * under two parents apart. Returns null when the JSON cannot be built, and such a query is
     * then neither stored nor found.
     */
    private static String keyOf(SelectDataQuery query) {
        try {
            String parentKey = query.getParentDataSourceItem() != null
                    ? query.getParentDataSourceItem().getDataSourceId() + ":" + query.getParentDataSourceItem().getPrimaryKey()
                    : "";
            return query.toJson().toString() + "|" + parentKey;
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized DataSourceSelectResult get(SelectDataQuery query) {
        String key = keyOf(query);
        // A null key counts as a miss, just like a key that was never stored.
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.result : null;
    }

    public synchronized void put(SelectDataQuery query, DataSourceSelectResult result) {
        String key = keyOf(query);
        // A null key or a null result stores nothing; an equal key replaces the earlier entry.
        if (key != null && result != null) {
            entries.put(key, new Entry(query.getDataSourceId(), result));
        }
    }

    public synchronized void removeByDataSourceId(int dataSourceId) {
        // Scans every entry and removes through the iterator, which is the way to delete from the
        // map while walking it.
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            if (it.next().dataSourceId == dataSourceId) {
                it.remove();
            }
        }
    }

    public synchronized void clear() {
        entries.clear();
    }
}
