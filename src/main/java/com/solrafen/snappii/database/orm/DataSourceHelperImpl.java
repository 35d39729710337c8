package com.solrafen.snappii.database.orm;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/** The device store of data source records. */
public interface DataSourceHelperImpl<T extends DataSourceRecord> {

    /** Adds a record under a new local key (below every key of the data source); returns it. */
    Integer add(int dataSourceId, int snappiiUserId, Map<String, String> dataMap) throws SQLException;

    /** Merges the values into the record with this key. */
    T update(int dataSourceId, int snappiiUserId, int primaryKeyId, Map<String, String> dataMap) throws SQLException;

    /** Replaces the record with this key, or adds it under this key. */
    void updateOrCreate(int dataSourceId, int snappiiUserId, int primaryKeyId, Map<String, String> dataMap) throws SQLException;

    List<T> select(int dataSourceId) throws SQLException;

    /**
     * Removes the record with this key from the data source.
     */
    void remove(int dataSourceId, Integer key) throws SQLException;

    /**
     * Removes each record whose key is in the list.
     */
    void remove(int dataSourceId, List<Integer> keys) throws SQLException;

    /**
     * Removes the records of every data source.
     */
    void clearAll() throws SQLException;

    /**
     * The connection source of the device database behind this store.
     */
    ConnectionSource getLocalConnectionSource();
}
