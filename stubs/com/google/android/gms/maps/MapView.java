/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Maps Android API, part of Play
 * services). Draws a solid placeholder instead of map tiles, with a dot for each marker of its
 * map, hands its GoogleMap to getMapAsync callers and passes taps to the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = Color.rgb(0xC8, 0xE6, 0xC9);
    private static final int MARKER_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(PLACEHOLDER_COLOR);
        setWillNotDraw(false);
        setClickable(true);
        markerPaint.setColor(MARKER_COLOR);
    }

    /**
     * savedInstanceState is ignored, whereas the real view restores its map state from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    /** Hands the map to the callback on the main thread, after the current work, as the real one. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.getMarkers()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            // Only plain dots are drawn: no tiles, marker icons or info windows as in the real
            // view.
            canvas.drawCircle(point.x, point.y, radius, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.onTap((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
