package com.solrafen.snappii.database.orm;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the device store: the shadow copy of a remote data source's row, a row added offline
 * (negative key), or a row of a local data source.
 */
@DatabaseTable(tableName = "shadow_data_source")
public class ShadowDataSourceRecord extends DataSourceRecord {
}
