package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * Straight line from the touch-down point to the current touch point.
 */
public class LineTool extends ShapeTool {

    @Override
    protected void drawShape(Canvas canvas) {
        Point a = first();
        Point b = last();
        canvas.drawLine(a.x, a.y, b.x, b.y, paint);
    }

    @Override
    protected boolean hitShape(float x, float y, float slop) {
        // Hits only near the line itself, not anywhere in its bounding box.
        return distanceToSegment(x, y, first(), last()) <= slop;
    }
}
