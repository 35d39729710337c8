/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API, part of Play
 * services): converts between the stand-in map's screen pixels and coordinates, with the Web
 * Mercator projection at the camera's target and zoom, the target at the view's centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {
    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    /**
     * Bearing and tilt, which the real projection takes into account, play no part here.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.worldSize = 256.0 * Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - worldX(target.longitude);
        double y = worldY(location.latitude) - worldY(target.latitude);
        return new Point((int) Math.round(width / 2.0 + x), (int) Math.round(height / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + (point.x - width / 2.0);
        double y = worldY(target.latitude) + (point.y - height / 2.0);
        double longitude = x / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /** The zoom at which the bounds span width by height pixels (on the narrower side). */
    static float zoomToFit(LatLngBounds bounds, int width, int height) {
        Projection world = new Projection(bounds.southwest, 0, 0, 0);
        double spanX = world.worldX(bounds.northeast.longitude) - world.worldX(bounds.southwest.longitude);
        double spanY = world.worldY(bounds.southwest.latitude) - world.worldY(bounds.northeast.latitude);
        double scale = Math.min(width / Math.max(spanX, 1e-9), height / Math.max(spanY, 1e-9));
        return (float) (Math.log(Math.max(scale, 1e-9)) / Math.log(2.0));
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
