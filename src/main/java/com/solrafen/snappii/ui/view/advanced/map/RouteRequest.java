package com.solrafen.snappii.ui.view.advanced.map;

/**
 * The routes to load: the DynamoDB table of the tracked points and the sessions whose points it
 * reads.
 */
class RouteRequest {

    private final String tableName;
    /**
     * Kept as given, not copied; changes to the source after construction show up in the request.
     */
    private final Iterable<String> sessionIds;

    RouteRequest(String tableName, Iterable<String> sessionIds) {
        this.tableName = tableName;
        this.sessionIds = sessionIds;
    }

    public String getTableName() {
        return tableName;
    }

    public Iterable<String> getSessionIdIterable() {
        return sessionIds;
    }
}
