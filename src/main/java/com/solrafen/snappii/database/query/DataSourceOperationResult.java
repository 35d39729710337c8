package com.solrafen.snappii.database.query;

/** The result of one data source operation; success is false until set. */
public class DataSourceOperationResult {

    /**
     * Stays false until set, so a result nobody marks counts as a failure.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
