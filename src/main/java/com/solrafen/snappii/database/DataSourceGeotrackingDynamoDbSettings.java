package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * The "geotrackingDynamoDbSettings" object of a DynamoDB data source, read by Gson:
 * {"tableName": "points"}, the table the tracked points are written to.
 */
public class DataSourceGeotrackingDynamoDbSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson fills this by field name, so renaming the field stops "tableName" from being read. It
     * is null when the key is absent.
     */
    private String tableName;

    public String getTableName() {
        return tableName;
    }
}
