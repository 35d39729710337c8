package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;

/**
 * Line with arrow heads at both ends.
 */
public class Arrow2 extends Arrow1 {

    @Override
    protected void drawShape(Canvas canvas) {
        super.drawShape(canvas);
        // The second head sits at the touch-down point and points back.
        drawHead(canvas, last(), first());
    }
}
