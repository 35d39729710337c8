package com.solrafen.snappii.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last known number of rows of each data source (list.total of its last plain select). */
class DataSourceRowCountStorage {

    private final Map<Integer, Integer> totalCount = new ConcurrentHashMap<>();

    /**
     * This is the live map: callers read and write it directly, and clearCache empties it.
     */
    public Map<Integer, Integer> datasourceTotalCount() {
        return totalCount;
    }
}
