/*
 * Draws a free-hand stroke as a polyline through every collected point, or a filled dot when only
 * one point exists. Because hasShape is always true, even a tap is saved in history.
 */
package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Free-hand stroke through every touch point; a tap leaves a dot.
 */
public class PencilTool extends ShapeTool {

    @Override
    protected boolean hasShape() {
        return true;
    }

    @Override
    protected void drawShape(Canvas canvas) {
        if (points.size() == 1) {
            Point p = first();
            // The fill is set on a copy so the shared stroke paint keeps its style; the dot's
            // radius is half the stroke width.
            Paint dot = new Paint(paint);
            dot.setStyle(Paint.Style.FILL);
            canvas.drawCircle(p.x, p.y, paint.getStrokeWidth() / 2f, dot);
            return;
        }
        Path path = new Path();
        Point p0 = first();
        path.moveTo(p0.x, p0.y);
        for (int i = 1; i < points.size(); i++) {
            Point p = points.get(i);
            path.lineTo(p.x, p.y);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected boolean hitShape(float x, float y, float slop) {
        // A single point is hit within slop of it, by measuring to a zero-length segment.
        if (points.size() == 1) {
            return distanceToSegment(x, y, first(), first()) <= slop;
        }
        for (int i = 1; i < points.size(); i++) {
            if (distanceToSegment(x, y, points.get(i - 1), points.get(i)) <= slop) {
                return true;
            }
        }
        return false;
    }
}
