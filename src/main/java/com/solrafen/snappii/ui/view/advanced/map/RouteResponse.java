package com.solrafen.snappii.ui.view.advanced.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The route of one session: its points in the order they were read; a point without coordinates
 * is null.
 */
class RouteResponse {

    /**
     * Kept as given; callers skip the null entries, and the line joins the points on either side
     * of them.
     */
    private final LatLng[] route;
    private final String sessionId;

    RouteResponse(LatLng[] route, String sessionId) {
        this.route = route;
        this.sessionId = sessionId;
    }

    public LatLng[] getRoute() {
        return route;
    }

    public String getSessionId() {
        return sessionId;
    }
}
