package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Line from the touch-down point with an arrow head at the point where the touch ends.
 */
public class Arrow1 extends LineTool {

    @Override
    protected void drawShape(Canvas canvas) {
        super.drawShape(canvas);
        drawHead(canvas, first(), last());
    }

    /**
     * Draws two barbs at tip, pointing back along the line from tail; their length grows with the
     * stroke width.
     */
    protected void drawHead(Canvas canvas, Point tail, Point tip) {
        // Angle of the line from tail to tip. Equal points give atan2(0, 0) = 0, so the head is
        // drawn as for a line pointing right.
        double angle = Math.atan2(tip.y - tail.y, tip.x - tail.x);
        // At least 15 px. A stroke width of 5 gives 20.
        float length = Math.max(15f, paint.getStrokeWidth() * 4f);
        // Each barb is 30 degrees off the line.
        double spread = Math.PI / 6;
        Path head = new Path();
        head.moveTo((float) (tip.x - length * Math.cos(angle - spread)), (float) (tip.y - length * Math.sin(angle - spread)));
        head.lineTo(tip.x, tip.y);
        head.lineTo((float) (tip.x - length * Math.cos(angle + spread)), (float) (tip.y - length * Math.sin(angle + spread)));
        canvas.drawPath(head, paint);
    }
}
