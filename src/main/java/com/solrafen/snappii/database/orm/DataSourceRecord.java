/*
 * Maps one stored data source row to columns through ORMLite field annotations, with no table of
 * its own (ShadowDataSourceRecord names the table). The field values live in one text column as a
 * JSON object of strings: setDataMap serializes a map into it, and getDataMap parses it back into
 * a new HashMap on every call.
 */
package com.solrafen.snappii.database.orm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A data source record kept on the device: data source, key, user, last change and the field
 * values (stored as a JSON object of strings).
 */
public class DataSourceRecord {

    /**
     * Assigned by ORMLite when the row is created; it is separate from snappiiPrimaryKey.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private int dataSourceId;

    @DatabaseField(index = true)
    private int snappiiPrimaryKey;

    @DatabaseField
    private int snappiiUserId;

    @DatabaseField
    private Date snappiiLastUpdate;

    @DatabaseField
    private String data;

    public int getId() {
        return id;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public int getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(int snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    public int getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(int snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    /**
     * Changes to the returned map are not written back until setDataMap is called. A null column
     * and the JSON text null both give an empty map.
     */
    public Map<String, String> getDataMap() {
        Map<String, String> map = data != null
                ? new Gson().<Map<String, String>>fromJson(data, new TypeToken<HashMap<String, String>>() {
        }.getType()) : null;
        return map != null ? map : new HashMap<String, String>();
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.data = new Gson().toJson(dataMap != null ? dataMap : new HashMap<String, String>());
    }
}
