package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one page of a select and the total number of matching rows. A select counts as a
 * success unless it was marked failed or carries a data source error code (single value replies
 * such as aggregates set only the code).
 */
public class DataSourceSelectResult extends DataSourceOperationResult {

    private int total;
    private int errorCode;
    private List<DatasourceItem> items = new ArrayList<>();

    /**
     * Starts as a success. It fails through setSuccess(false) or through a non-zero error code.
     */
    public DataSourceSelectResult() {
        setSuccess(true);
    }

    @Override
    public boolean isSuccess() {
        // Any non-zero code makes the result a failure, even when success was never cleared.
        return super.isSuccess() && errorCode == 0;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(List<DatasourceItem> items) {
        this.items = items != null ? items : new ArrayList<DatasourceItem>();
    }
}
