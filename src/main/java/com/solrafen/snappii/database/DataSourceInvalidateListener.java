package com.solrafen.snappii.database;

import java.util.List;

/** Told by DataSourceManager when rows of a data source it registered for change. */
public interface DataSourceInvalidateListener {

    enum Reason {
        RECORD_ADDED,
        RECORD_UPDATED,
        RECORD_REMOVED,
        CACHE_CLEARED
    }

    /**
     * @param affectedRecordsPrimaryKeys the keys of the changed rows (never null, may be empty)
     */
    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys);
}
