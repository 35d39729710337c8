/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, part of Play
 * services). A plain map model without tiles: it keeps its markers and the camera position the
 * code sets, projects with them, and passes taps on the MapView to the click listeners.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float DEFAULT_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** A tap this close (in pixels) to a marker's point is a tap on the marker. */
    private static final int MARKER_TOUCH_RADIUS = 24;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = DEFAULT_ZOOM;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(cameraTarget, zoom, view.getWidth(), view.getHeight());
    }

    /**
     * Moves the camera at once (there is nothing to animate) and tells the callback it finished.
     * Bounds need the view's size, as with the real map.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0");
            }
            zoom = Math.max(0f, Math.min(MAX_ZOOM, Projection.zoomToFit(update.bounds,
                    view.getWidth() - 2 * update.padding, view.getHeight() - 2 * update.padding)));
        }
        if (update.target != null) {
            cameraTarget = update.target;
        }
        view.invalidate();
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Adds a marker (ids m0, m1, ...); taps on it reach the marker click listener. */
    public Marker addMarker(MarkerOptions options) {
        // This stub accepts a null position. Play services' map throws IllegalArgumentException
        // when it is not set.
        Marker marker = new Marker("m" + markers.size(), options.getPosition());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** A tap on the map view at this point: the marker under it, else the map, is clicked. */
    void onTap(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - x) <= MARKER_TOUCH_RADIUS && Math.abs(point.y - y) <= MARKER_TOUCH_RADIUS) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                    return;
                }
                // A marker tap that is not consumed falls through to the map click here. The real
                // map does not report marker taps as map clicks.
                break;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    List<Marker> getMarkers() {
        return markers;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }
}
