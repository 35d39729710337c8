package com.solrafen.snappii.database.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** The results of a packed request, by the id each query was sent under. */
public class DataSourcePackedRequestResult {

    /**
     * A linked map keeps results in the order they were set. Setting the same query id again
     * replaces the earlier result.
     */
    private final Map<String, DataSourceOperationResult> results = new LinkedHashMap<>();

    public void setResultFor(String queryId, DataSourceOperationResult result) {
        results.put(queryId, result);
    }

    public DataSourceOperationResult getResultFor(String queryId) {
        return results.get(queryId);
    }

    public Map<String, DataSourceOperationResult> getResults() {
        return results;
    }
}
