package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;

/**
 * Ellipse outline inside the rectangle spanned by the touch-down point and the current point.
 */
public class EllipseTool extends RectangleTool {

    @Override
    protected void drawShape(Canvas canvas) {
        // Hits use the inherited test, so they count anywhere inside the bounding rectangle,
        // corners included.
        canvas.drawOval(shapeBounds(), paint);
    }
}
