package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * The "geotrackingSettings" object of a geotracking (sessions) data source, read by Gson:
 * {"dynamoDataSourceId": 15}, the data source whose DynamoDB table stores the tracked points.
 */
public class DataSourceGeotrackingSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson fills this by field name. It is 0 when the key is absent.
     */
    private int dynamoDataSourceId;

    public int getDynamoDataSourceId() {
        return dynamoDataSourceId;
    }
}
