package com.solrafen.snappii.database;

/** The reply of a custom (command mode) data source operation. */
public class DataSourceCustomCommandResult {

    /**
     * These stay false, 0, false and null until set.
     */
    private boolean success;
    private int errorCode;
    private boolean needUpdate;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** True when the command changed rows, so lists of the data source should reload. */
    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Any object is accepted and stored as its toString(); null stays null.
     */
    public void setErrorMessage(Object errorMessage) {
        this.errorMessage = errorMessage != null ? errorMessage.toString() : null;
    }
}
