package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;
import com.solrafen.snappii.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the tools that leave a shape on the canvas: it collects the touch points, holds
 * the brush paint and the move/scale transformation, and answers hits for selection and erasing.
 * Subclasses draw the shape from the collected points in their own coordinates.
 */
public abstract class ShapeTool implements SelectableTool, HasColor, StrokeWidth {

    /** Extra distance in pixels around a thin shape that still counts as touching it. */
    protected static final float HIT_SLOP = 24f;

    protected final List<Point> points = new ArrayList<>();
    protected final Paint paint;
    private final Matrix transform = new Matrix();
    private boolean selected;
    private boolean hidden;
    private boolean cancelled;

    protected ShapeTool() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Default width. setStrokeWidth keeps it at 1 or more.
        paint.setStrokeWidth(1f);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setStrokeWidth(float width) {
        // Widths below 1 are raised to 1, so 0 or a negative width gives 1.
        paint.setStrokeWidth(Math.max(1f, width));
    }

    @Override
    public void start(Point point) {
        // A new start discards the points of an earlier stroke.
        points.clear();
        // Points are copied so later changes to the caller's objects do not move the shape.
        points.add(new Point(point));
    }

    @Override
    public void progress(List<Point> newPoints) {
        for (Point p : newPoints) {
            points.add(new Point(p));
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean saveInHistory() {
        // Cancelled strokes, strokes without points and strokes without a shape are not kept.
        return !cancelled && !points.isEmpty() && hasShape();
    }

    @Override
    public boolean shouldDraw() {
        return !hidden && !cancelled;
    }

    @Override
    public void draw(Canvas canvas) {
        if (cancelled || hidden || points.isEmpty()) {
            return;
        }
        // save and restore keep this shape's transform from affecting anything drawn later.
        canvas.save();
        canvas.concat(transform);
        drawShape(canvas);
        canvas.restore();
    }

    protected Point first() {
        return points.get(0);
    }

    protected Point last() {
        return points.get(points.size() - 1);
    }

    /** True when the points make a shape worth keeping (e.g. not a zero-size rectangle). */
    protected boolean hasShape() {
        Point a = first();
        Point b = last();
        // Only the first and last points are compared, so the touch path between them does not
        // matter.
        return a.x != b.x || a.y != b.y;
    }

    protected abstract void drawShape(Canvas canvas);

    /** Bounds of the shape in its own coordinates, stroke not included. */
    protected RectF shapeBounds() {
        // Starts at the first point, not at an empty rect, so a single point gives a zero-size box
        // at that point.
        RectF r = new RectF(first().x, first().y, first().x, first().y);
        for (Point p : points) {
            r.union(p.x, p.y);
        }
        return r;
    }

    /** Hit test in the shape's own coordinates; by default anywhere inside the bounds. */
    protected boolean hitShape(float x, float y, float slop) {
        RectF r = shapeBounds();
        r.inset(-slop, -slop);
        return r.contains(x, y);
    }

    @Override
    public boolean hitTest(Point point) {
        if (hidden || cancelled || points.isEmpty()) {
            return false;
        }
        Matrix inverse = new Matrix();
        // A transform that cannot be inverted, such as a zero scale, makes the shape impossible to
        // hit.
        if (!transform.invert(inverse)) {
            return false;
        }
        float[] xy = {point.x, point.y};
        inverse.mapPoints(xy);
        // The slop is in canvas pixels; the stroke is drawn in the shape's own (scaled) coordinates.
        float slop = HIT_SLOP * inverse.mapRadius(1f) + paint.getStrokeWidth() / 2f;
        return hitShape(xy[0], xy[1], slop);
    }

    @Override
    public RectF getBounds() {
        RectF r = shapeBounds();
        float half = paint.getStrokeWidth() / 2f;
        // Includes half the stroke width, so the frame surrounds the drawn line and not just its
        // centre.
        r.inset(-half, -half);
        // Gives the axis-aligned box of the transformed rectangle.
        transform.mapRect(r);
        return r;
    }

    @Override
    public Matrix getTransform() {
        // Returns a copy, so callers can change it without moving the shape.
        return new Matrix(transform);
    }

    @Override
    public void setTransform(Matrix matrix) {
        // Copies the values, so later changes to the argument do not affect the shape.
        transform.set(matrix);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    /** Distance from (x, y) to the segment a-b. */
    protected static float distanceToSegment(float x, float y, Point a, Point b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        // t is clamped to 0..1, so distance is measured to the segment, not the infinite line. A
        // zero-length segment measures to a. For a=(0,0), b=(10,0) and the point (15,3), t is 1.5
        // clamped to 1, giving a distance of sqrt(25+9) ≈ 5.83.
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len2));
        float px = a.x + t * dx - x;
        float py = a.y + t * dy - y;
        return (float) Math.sqrt(px * px + py * py);
    }
}
