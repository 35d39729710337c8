package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * Rectangle outline spanned by the touch-down point and the current touch point.
 */
public class RectangleTool extends ShapeTool {

    @Override
    protected RectF shapeBounds() {
        Point a = first();
        Point b = last();
        // min and max give a valid rectangle when dragging up or to the left.
        return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }

    @Override
    protected void drawShape(Canvas canvas) {
        canvas.drawRect(shapeBounds(), paint);
    }
}
