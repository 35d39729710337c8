package com.solrafen.snappii.database.query;

/**
 * The outcome of an add, with the new record's key.
 */
public class DataSourceAddResult extends DataSourceOperationResult {

    /**
     * Held as text.
     */
    private String snappiiPrimaryKey;

    /** The key the data source gave the new record. */
    public String getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }
}
