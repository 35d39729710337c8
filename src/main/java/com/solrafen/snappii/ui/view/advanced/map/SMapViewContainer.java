/*
 * Hosts a Google map view with a single annotation popup laid over it; the popup shows form values
 * for a tapped marker and follows that marker on screen. The map is created when the view is built
 * and resumed on attach. On detach it is paused and destroyed, then created again on the next
 * attach. A marker tap fills and shows the popup, pans the camera to make room for it and starts a
 * main-thread loop that repositions the popup about every 16 ms. Tapping the map or the popup
 * hides it and stops the loop, and map creation and taps are reported to an optional listener.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;

/**
 * This class is a combination of a MapView from the google play services map api
 * together with an annotation view that follows the selected marker.
 */
public class SMapViewContainer extends FrameLayout implements View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private final static String TAG = SMapViewContainer.class.getSimpleName();

    private final MapView mapView;
    /**
     * Holds nothing until onMapReady stores the map. Readers get it through getMapReference and
     * must cope with a null.
     */
    private WeakReference<GoogleMap> map = new WeakReference<>(null);
    private final AnnotationView annotationView;
    /**
     * The last marker tapped. The position loop tracks it, and a tap on the popup reports it.
     */
    private Marker marker;
    private AdvancedMapView advancedMapView;
    /**
     * Half the popup's measured width and its full measured height. They are set on each marker
     * tap and used to place the popup relative to the marker's screen point.
     */
    private int popupXOffset, popupYOffset;
    /**
     * Set by the owner. It lifts a popup placed above the marker by this many pixels so that the
     * popup clears the marker icon.
     */
    private int markerHeight;
    /**
     * Non-null only while a position loop may run. stop clears it, which also ends the loop on its
     * next pass.
     */
    private Handler handler;
    private Runnable positionUpdaterRunnable;
    /**
     * Set on detach so that the next attach builds the map again.
     */
    private boolean mapDestroyed;

    private OnMapContainerListener mapContainerListener;

    public interface OnMapContainerListener {
        void mapCreated(GoogleMap googleMap);

        void onMarkerClick(Marker marker);

        void onClickAnnotationView(Marker marker);
    }

    public SMapViewContainer(Context context, AnnotationViewFactory annotationViewFactory) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.map_container_layout, this, true);
        mapView = (MapView) findViewById(R.id.custom_map_view);

        View contents = LayoutInflater.from(getContext()).inflate(R.layout.map_cell, this, false);
        annotationView = annotationViewFactory.create(contents);
        View view = annotationView.getView();
        addView(view);
        view.setOnClickListener(this);
        initializeMapView();
        handler = new Handler(Looper.getMainLooper());
    }

    public void initializeMapView() {
        // No saved state is passed, so each creation starts the map fresh. onMapReady runs once
        // the map is available.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A map destroyed at an earlier detach is created again.
        if (mapDestroyed) {
            mapDestroyed = false;
            initializeMapView();
        }
        mapView.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The position loop is stopped before the map is torn down so that it does not query a
        // destroyed map.
        stop();
        mapView.onPause();
        mapView.onDestroy();
        mapDestroyed = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        map = new WeakReference<>(googleMap);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        // The listener only hears about the map if it was set before the map became ready.
        if (mapContainerListener != null) {
            mapContainerListener.mapCreated(googleMap);
        }
    }

    @Override
    public void onClick(View v) {
        // Hiding first also stops the position loop. The tapped marker is then handed to the
        // listener.
        hideAnnotationView();
        if (mapContainerListener != null && marker != null) {
            mapContainerListener.onClickAnnotationView(marker);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideAnnotationView();

        if (mapContainerListener != null) {
            // A null marker tells the listener that no marker is selected.
            mapContainerListener.onMarkerClick(null);
        }
    }

    public void hideAnnotationView() {
        if (annotationView != null) {
            annotationView.getView().setVisibility(GONE);
        }
        stop();
    }

    private void start() {
        // A new main-thread handler is made each time, since stop leaves the field null.
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
    }

    private void stop() {
        if (handler != null) {
            // Passing null removes every pending callback and message, including the repeating
            // position update.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public WeakReference<GoogleMap> getMapReference() {
        return map;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map's default marker behaviour does not run. It
        // is true only when the popup is shown.
        boolean changed = false;
        WeakReference<GoogleMap> mapRef = getMapReference();
        GoogleMap map = mapRef.get();
        this.marker = marker;
        SFormValue annotationFormValue = advancedMapView.getAnnotationFormValue(marker.getId());
        View view = annotationView.getView();
        // If the map is not ready or there are no form values for this marker id, the popup is
        // hidden and the tap is not consumed.
        if (map != null && annotationFormValue != null) {
            // ORIENTATION_DOWN is used for markers on or north of the equator and ORIENTATION_UP for
            // markers south of it, the same split as isPopupDown.
            int orientation = AnnotationView.ORIENTATION_UP;
            if (marker.getPosition().latitude >= 0) {
                orientation = AnnotationView.ORIENTATION_DOWN;
            }
            annotationView.setOrientation(orientation);
            annotationView.setValues(annotationFormValue);
            view.setVisibility(VISIBLE);
            changed = true;
            start();
            // Measuring with unspecified specs gives the popup's natural size before layout, and
            // the offsets below need that size.
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            LatLng trackedPosition = this.marker.getPosition();
            Projection projection = map.getProjection();
            Point cameraPoint = projection.toScreenLocation(trackedPosition);
            popupXOffset = view.getMeasuredWidth() / 2;
            popupYOffset = view.getMeasuredHeight();
            // Example: a popup measured at 200 by 120 pixels gives offsets 100 and 120. For a
            // downward popup the camera target moves 60 pixels below the marker, so the marker
            // rises on screen and leaves room beneath it. For an upward popup the target moves 60
            // pixels up instead.
            final boolean popupDown = isPopupDown(trackedPosition);
            if (popupDown) {
                cameraPoint.y += popupYOffset/2;
            } else {
                cameraPoint.y -= popupYOffset/2;
            }
            LatLng newCameraLocation = projection.fromScreenLocation(cameraPoint);
            // The pan lasts 500 ms and has no completion callback. The position loop keeps the
            // popup on the marker during the animation.
            map.animateCamera(CameraUpdateFactory.newLatLng(newCameraLocation), 500, null);
            if (mapContainerListener != null) {
                mapContainerListener.onMarkerClick(marker);
            }
        } else {
            view.setVisibility(GONE);
        }
        return changed;
    }

    private boolean isPopupDown(LatLng position) {
        return position.latitude >= 0;
    }

    private class PositionUpdaterRunnable implements Runnable {
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            // A cleared handler means stop was called, so the loop ends without rescheduling.
            if (handler == null) {
                return;
            }
            // Rescheduling comes before the other checks, so the loop keeps running while the
            // marker, popup or map is not ready yet.
            handler.postDelayed(this, 16);
            if (marker == null || annotationView == null) {
                return;
            }
            LatLng trackedPosition = marker.getPosition();
            if (trackedPosition == null || annotationView.getView().getVisibility() != VISIBLE) {
                return;
            }
            WeakReference<GoogleMap> mapRef = getMapReference();
            GoogleMap map = mapRef.get();
            if (map == null) {
                return;
            }
            Projection projection = map.getProjection();
            Point targetPosition = projection.toScreenLocation(trackedPosition);
            // Layout is updated only when the marker's screen point has moved since the last pass.
            // Both positions start at MIN_VALUE, so the first pass always places the popup.
            if (lastXPosition != targetPosition.x || lastYPosition != targetPosition.y) {
                View view = annotationView.getView();
                FrameLayout.LayoutParams overlayLayoutParams = (LayoutParams) view.getLayoutParams();
                // The popup is centred horizontally on the marker. A downward popup hangs from the
                // marker's point, and an upward one sits its own height plus the marker height
                // above it. For example, a point at 300, 500 with offsets 100 and 120 and a marker
                // height of 40 gives a left margin of 200 and a top margin of 500 or 340.
                overlayLayoutParams.leftMargin = targetPosition.x - popupXOffset;
                final boolean popupDown = isPopupDown(trackedPosition);
                if (popupDown) {
                    overlayLayoutParams.topMargin = targetPosition.y;
                } else {
                    overlayLayoutParams.topMargin = targetPosition.y - popupYOffset - markerHeight;
                }
                view.setLayoutParams(overlayLayoutParams);
                lastXPosition = targetPosition.x;
                lastYPosition = targetPosition.y;
            }
        }

    }

    public void setAdvancedMapView(final AdvancedMapView advancedMapView) {
        this.advancedMapView = advancedMapView;
    }

    public void setMarkerHeight(int markerHeight) {
        this.markerHeight = markerHeight;
    }

    public void setMapContainerListener(OnMapContainerListener mapContainerListener) {
        this.mapContainerListener = mapContainerListener;
    }

}
