/*
 * Shows a map control's data-source records as pins on a Google map and draws the tracked routes
 * of their sessions over it. When the container hands over the map in mapCreated, all records are
 * selected in one query and the pins are added on the main thread. Each marker id is mapped to its
 * record, so the popup and tap handlers can find it. Session ids from the same records feed a
 * route request run through the interactor. Each route goes to the overlay and to the shared list
 * of shown points. The camera is fitted to that list after the pins are placed and again once all
 * routes have arrived.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TrackingSettings;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceGeotrackingDynamoDbSettings;
import com.solrafen.snappii.database.DataSourceGeotrackingSettings;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The view of an advanced map control: the records of its data source as pins (at the location
 * field), the annotation popup of the selected pin, and, with tracking on, the routes of the
 * tracking sessions the records name. A tap on the popup opens the record's detail form.
 */
public class AdvancedMapView extends FrameLayout implements SView<SValue>, SMapViewContainer.OnMapContainerListener {

    private static final String TAG = AdvancedMapView.class.getSimpleName();
    private static final int ROUTE_COLOR = Color.rgb(0x19, 0x76, 0xD2);

    private final AdvancedMapControl control;
    private final SMapViewContainer container;
    private final RouteOverlay routeOverlay;
    private final GetRouteInteractor routeInteractor;
    /**
     * Main-thread handler. It moves the select result onto the UI thread and drives the overlay's
     * camera-polling loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The record of each pin, by marker id. */
    private final Map<String, DatasourceItem> records = new HashMap<>();
    /** The points of the pins and routes, which the camera fits to the map. */
    private final List<LatLng> shownPoints = new ArrayList<>();
    /**
     * Set by fitCamera when the container had zero width or height, so that onLayout retries the
     * fit.
     */
    private boolean cameraFitPending;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Null until mapCreated; showRecords and fitCamera do nothing before then.
     */
    private GoogleMap map;

    public AdvancedMapView(Context context, AdvancedMapControl control, NewSnappiiRequestor requestor) {
        super(context);
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        // Routes are read on the IO scheduler and delivered on the main thread, so the subscriber
        // in loadRoutes may touch the overlay and shownPoints.
        routeInteractor = new GetRouteInteractor(Schedulers.io(), AndroidSchedulers.mainThread());

        container = new SMapViewContainer(context, new AnnotationViewFactory(context, control, requestor));
        container.setAdvancedMapView(this);
        // 16 dp in pixels; at density 2.0 this is 32.
        container.setMarkerHeight(Math.round(16 * getResources().getDisplayMetrics().density));
        // The container reports mapCreated, onMarkerClick and onClickAnnotationView back to this
        // view.
        container.setMapContainerListener(this);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The routes lie over the map and under the annotation popup.
        routeOverlay = new RouteOverlay(context);
        // Index 1 puts the overlay directly after the container's first child in drawing order.
        container.addView(routeOverlay, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The form value the annotation popup shows for the pin, holding the pin's record; null when
     * the pin has no record or the control has no annotation cell.
     */
    public SFormValue getAnnotationFormValue(String markerId) {
        DatasourceItem item = records.get(markerId);
        // With no annotation controls there is nothing to fill, so no popup value is made.
        if (item == null || control.getAnnotationControls() == null || control.getAnnotationControls().isEmpty()) {
            return null;
        }
        // The popup's value is keyed by this map's own control id, not by a detail control.
        SFormValue formValue = new SFormValue(controlId);
        formValue.setDatasourceItem(item);
        formValue.setParentControlId(controlId);
        return formValue;
    }

    @Override
    public void mapCreated(GoogleMap googleMap) {
        map = googleMap;
        // Loading starts only here, because showRecords needs the map to add markers.
        loadRecords();
    }

    @Override
    public void onMarkerClick(Marker marker) {
        // Redraws the routes as soon as a pin is selected, apart from the overlay's 50 ms camera
        // poll.
        routeOverlay.invalidate();
    }

    /** Opens the detail form of the pin's record, as a tap on a list cell does. */
    @Override
    public void onClickAnnotationView(Marker marker) {
        DatasourceItem item = records.get(marker.getId());
        String detailId = control.getDetailViewControlId();
        Config config = SnappiiApplication.getConfig();
        // Nothing opens if the pin has no record, no detail control is named, or the configuration
        // lacks that control.
        if (item == null || StringUtils.isBlank(detailId) || config == null || config.getControlById(detailId) == null) {
            return;
        }
        // Unlike the popup's value, this one is keyed by the detail control and names the map as
        // its parent.
        SFormValue formValue = new SFormValue(detailId);
        formValue.setDatasourceItem(item);
        formValue.setParentControlId(controlId);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    private void loadRecords() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        // A page size of Integer.MAX_VALUE asks for every record in one page, so all pins appear
        // at once.
        query.setPageSize(Integer.MAX_VALUE);
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(final DataSourceSelectResult result) {
                // Posting moves showRecords onto the main thread, where the map and its markers
                // must be used.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRecords(result.getItems());
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On failure the error is only logged and the map stays without pins.
                Log.e(TAG, "Cannot load the records of map " + controlId, e);
            }
        });
    }

    /** Adds a pin per record with a location, fits the map to them and loads their routes. */
    private void showRecords(List<DatasourceItem> items) {
        // Without a map or with a null item list, no pins, camera fit or routes are produced.
        if (map == null || items == null) {
            return;
        }
        // The LinkedHashSet drops repeated session ids and keeps the records' order, so each
        // session's route is requested once.
        Set<String> sessionIds = new LinkedHashSet<>();
        // Null when tracking is off, which skips both collecting sessions and loading routes.
        TrackingSettings tracking = control.isEnableTracking() ? control.getTrackingSettings() : null;
        for (DatasourceItem item : items) {
            if (tracking != null) {
                // Sessions are collected before the location check, so a record without a location
                // can still contribute a route without a pin.
                SValue session = item.getValues().get(tracking.getSessionFieldId());
                if (session != null && StringUtils.isNotBlank(session.getTextValue())) {
                    sessionIds.add(session.getTextValue());
                }
            }
            SValue value = item.getValues().get(control.getLocationFieldId());
            // A record whose location field is missing, not a location value, or empty gets no pin
            // and no entry in records.
            if (!(value instanceof SLocationValue) || value.isEmpty()) {
                continue;
            }
            SLocationValue location = (SLocationValue) value;
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            Marker marker = map.addMarker(new MarkerOptions().position(position));
            // Marker ids are the keys that getAnnotationFormValue and onClickAnnotationView use to
            // look up the record.
            records.put(marker.getId(), item);
            shownPoints.add(position);
        }
        // This first fit covers the pins only; loaded routes widen it later.
        fitCamera();
        if (tracking != null && !sessionIds.isEmpty()) {
            loadRoutes(tracking, new ArrayList<>(sessionIds));
        }
    }

    /**
     * The DynamoDB table of the tracked points: the sessions data source's geotracking settings
     * name the DynamoDB data source, whose settings name the table.
     */
    private static String routeTableName(int sessionsDataSourceId) {
        Config config = SnappiiApplication.getConfig();
        // Any missing link in the chain (configuration, sessions source, its geotracking settings,
        // the DynamoDB source or its settings) yields null.
        DataSource sessions = config != null ? config.getDataSourceById(sessionsDataSourceId) : null;
        DataSourceGeotrackingSettings settings = sessions != null ? sessions.getGeotrackingSettings() : null;
        DataSource dynamo = settings != null ? config.getDataSourceById(settings.getDynamoDataSourceId()) : null;
        DataSourceGeotrackingDynamoDbSettings dynamoSettings = dynamo != null ? dynamo.getGeotrackingDynamoDbSettings() : null;
        return dynamoSettings != null ? dynamoSettings.getTableName() : null;
    }

    private void loadRoutes(TrackingSettings tracking, List<String> sessionIds) {
        String tableName = routeTableName(tracking.getDataSourceId());
        // Without a table name no routes are requested, and the pins stay as they are.
        if (StringUtils.isBlank(tableName)) {
            Log.w(TAG, "No DynamoDB table for the routes of map " + controlId);
            return;
        }
        // Interactor.execute unsubscribes any earlier route request before subscribing, so only
        // the latest request delivers routes.
        routeInteractor.execute(new RouteRequest(tableName, sessionIds), new Subscriber<RouteResponse>() {
            @Override
            public void onNext(RouteResponse response) {
                // A response replaces the stored route of its session. Its null points go to the
                // overlay, which skips them, but stay out of the camera bounds.
                routeOverlay.setRoute(response.getSessionId(), response.getRoute());
                for (LatLng point : response.getRoute()) {
                    if (point != null) {
                        shownPoints.add(point);
                    }
                }
            }

            @Override
            public void onCompleted() {
                // A single refit once all routes have arrived, now covering both pins and route
                // points.
                fitCamera();
            }

            @Override
            public void onError(Throwable e) {
                // After an error onCompleted is not called, so routes received before it stay
                // drawn but the camera is not refitted.
                Log.e(TAG, "Cannot load routes of map " + controlId, e);
            }
        });
    }

    /** Centres the pins and routes and zooms to fit them, once the map has its size. */
    private void fitCamera() {
        // The flag is recomputed on every call. Before the first layout the width is 0, so the fit
        // is deferred and onLayout calls this again. A call with a sized container clears the
        // flag.
        cameraFitPending = container.getWidth() == 0 || container.getHeight() == 0;
        if (map == null || shownPoints.isEmpty() || cameraFitPending) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng point : shownPoints) {
            bounds.include(point);
        }
        // 32 dp of padding keeps edge points off the border; at density 3.0 this is 96 px.
        int padding = Math.round(32 * getResources().getDisplayMetrics().density);
        // newLatLngBounds with padding needs a map that has a size, hence the zero-size check
        // above. The camera animates over 500 ms with no end callback.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding), 500, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs the fit deferred while the container had no size, once layout has given it one.
        if (cameraFitPending) {
            fitCamera();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops route delivery and the overlay's polling loop while the view is off screen.
        routeInteractor.unsubscribe();
        routeOverlay.stopFollowing();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts camera polling on each attach; followCamera removes any queued run first, so
        // only one loop runs.
        routeOverlay.followCamera();
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /** A map shows records; it holds no form value. */
    @Override
    public SValue getValue() {
        return null;
    }

    /**
     * Ignored: the map has no value to take.
     */
    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Ignored: the map reports no value changes.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }

    /**
     * Draws the session routes as lines through the map's projection, redrawn while the camera
     * moves. Touches pass through to the map.
     */
    private class RouteOverlay extends View {
        /**
         * Routes by session id, in arrival order. Later routes are drawn over earlier ones.
         */
        private final Map<String, LatLng[]> routes = new LinkedHashMap<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A fixed geographic point whose screen position shifts when the camera moves. The
         * follower compares it to detect camera changes.
         */
        private final LatLng cameraProbe = new LatLng(0, 0);
        /**
         * Null until the first poll with routes, and Point.equals(null) is false, so that first
         * poll always redraws.
         */
        private Point lastProbePoint;

        private final Runnable follower = new Runnable() {
            @Override
            public void run() {
                // The projection has no change callback here, so a probe point is watched.
                Projection projection = projection();
                // With no map or no routes a poll does nothing but keep the loop alive.
                if (projection != null && !routes.isEmpty()) {
                    Point probe = projection.toScreenLocation(cameraProbe);
                    if (!probe.equals(lastProbePoint)) {
                        lastProbePoint = probe;
                        invalidate();
                    }
                }
                // The runnable reposts itself every 50 ms until stopFollowing removes it.
                handler.postDelayed(this, 50);
            }
        };

        RouteOverlay(Context context) {
            super(context);
            // Round joins and caps smooth the route's corners and ends; the stroke is 4 dp wide.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(ROUTE_COLOR);
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            setWillNotDraw(false);
        }

        void setRoute(String sessionId, LatLng[] route) {
            routes.put(sessionId, route);
            invalidate();
        }

        void followCamera() {
            handler.removeCallbacks(follower);
            handler.post(follower);
        }

        void stopFollowing() {
            handler.removeCallbacks(follower);
        }

        private Projection projection() {
            // The map is read through the container's weak reference on every call, so a collected
            // map stops drawing without an error.
            WeakReference<GoogleMap> reference = container.getMapReference();
            GoogleMap googleMap = reference != null ? reference.get() : null;
            return googleMap != null ? googleMap.getProjection() : null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = projection();
            if (projection == null) {
                return;
            }
            for (LatLng[] route : routes.values()) {
                // Each route gets its own path, so the end of one route is never joined to the
                // start of the next.
                Path path = new Path();
                boolean started = false;
                for (LatLng point : route) {
                    // Points without coordinates are skipped; the line joins their neighbours.
                    if (point == null) {
                        continue;
                    }
                    Point screen = projection.toScreenLocation(point);
                    // The first non-null point starts the path. A route made only of nulls draws
                    // an empty path.
                    if (started) {
                        path.lineTo(screen.x, screen.y);
                    } else {
                        path.moveTo(screen.x, screen.y);
                        started = true;
                    }
                }
                canvas.drawPath(path, paint);
            }
        }
    }
}
