package com.solrafen.snappii.database;

import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One record of a data source: its key and system fields, the typed values by field id, the raw
 * strings as the data source gave them, and the parent record it was selected under.
 */
public class DatasourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for items of no data source, such as those from createEmpty.
     */
    private Integer dataSourceId;
    private String snappiiPrimaryKey;
    private String snappiiUserId;
    private Date snappiiLastUpdate;
    private boolean snappiiIsDeleted;
    private Map<String, SValue> values = new HashMap<>();
    private Map<String, String> rawValues = new HashMap<>();
    /**
     * Serialized with the item, so the whole parent chain goes along.
     */
    private DatasourceItem parentItem;

    public DatasourceItem() {
    }

    /** An item of no data source and no key, as new records of a form start. */
    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    /** A new record of the child data source, under the given parent record. */
    public static DatasourceItem createEmptyChild(DatasourceItem parent, int childDataSourceId) {
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(childDataSourceId);
        item.setParentItem(parent);
        return item;
    }

    /** A copy with its own value maps (the values and the parent are shared). */
    public DatasourceItem copy() {
        DatasourceItem copy = new DatasourceItem();
        copy.dataSourceId = dataSourceId;
        copy.snappiiPrimaryKey = snappiiPrimaryKey;
        copy.snappiiUserId = snappiiUserId;
        copy.snappiiLastUpdate = snappiiLastUpdate;
        copy.snappiiIsDeleted = snappiiIsDeleted;
        copy.values = new HashMap<>(values);
        copy.rawValues = new HashMap<>(rawValues);
        copy.parentItem = parentItem;
        return copy;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Null until the record has a key, as for items from createEmpty.
     */
    public String getPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    public String getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(String snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public boolean isSnappiiIsDeleted() {
        return snappiiIsDeleted;
    }

    public void setSnappiiIsDeleted(boolean snappiiIsDeleted) {
        this.snappiiIsDeleted = snappiiIsDeleted;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public void setValues(Map<String, SValue> values) {
        // Null gives an empty map, so getValues never returns null. The given map is stored as is,
        // not copied.
        this.values = values != null ? values : new HashMap<String, SValue>();
    }

    /**
     * There is no setter; callers fill this live map directly.
     */
    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }
}
