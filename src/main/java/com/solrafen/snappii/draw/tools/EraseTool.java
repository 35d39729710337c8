package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.Revertable;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Eraser: every drawn object that the touch path crosses is hidden. The step is revertable, so undo
 * shows the erased objects again.
 */
public class EraseTool implements DrawTool, Revertable {

    /**
     * Largest gap in pixels between two checked points of the eraser path.
     */
    private static final float STEP = 8f;

    private final List<DrawTool> history;
    private final List<SelectableTool> erased = new ArrayList<>();
    private final Path trail = new Path();
    private final Paint trailPaint;
    private Point lastPoint;
    private boolean active;
    private boolean reverted;
    private boolean cancelled;

    /**
     * @param history the steps drawn so far; copied, so later changes of the caller's list do not
     *                affect the eraser
     */
    public EraseTool(List<DrawTool> history) {
        this.history = new ArrayList<>(history);
        trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);
        trailPaint.setStrokeWidth(2f);
        trailPaint.setColor(Color.argb(128, 128, 128, 128));
    }

    /**
     * Hides one object as this step (e.g. the selected object on delete).
     */
    public void hideItem(SelectableTool item) {
        // Objects already hidden or already erased are skipped. Each object is listed once, and
        // undo does not show objects an earlier step hid.
        if (item != null && !item.isHidden() && !erased.contains(item)) {
            item.setSelected(false);
            item.setHidden(true);
            erased.add(item);
        }
    }

    @Override
    public void start(Point point) {
        active = true;
        // Copied so the eraser does not depend on the caller reusing its Point.
        lastPoint = new Point(point);
        trail.moveTo(point.x, point.y);
        eraseAt(point);
    }

    @Override
    public void progress(List<Point> points) {
        for (Point p : points) {
            // Progress without start begins the stroke at the first point.
            if (lastPoint == null) {
                start(p);
                continue;
            }
            // Points between two touch samples are checked too, so a quick move does not skip
            // over a thin stroke.
            float dx = p.x - lastPoint.x;
            float dy = p.y - lastPoint.y;
            // A 20 px move gives ceil(2.5) = 3 checks, at 1/3, 2/3 and the end of the segment. A
            // zero move gives no checks.
            int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / STEP);
            for (int i = 1; i <= steps; i++) {
                eraseAt(new Point(Math.round(lastPoint.x + dx * i / steps), Math.round(lastPoint.y + dy * i / steps)));
            }
            trail.lineTo(p.x, p.y);
            lastPoint = new Point(p);
        }
    }

    private void eraseAt(Point point) {
        // Every object under the point is hidden, not only the topmost one.
        for (int i = history.size() - 1; i >= 0; i--) {
            DrawTool tool = history.get(i);
            // Objects that are hidden or cancelled are not hit again.
            if (tool instanceof SelectableTool && tool.shouldDraw() && ((SelectableTool) tool).hitTest(point)) {
                hideItem((SelectableTool) tool);
            }
        }
    }

    @Override
    public void stop() {
        active = false;
    }

    @Override
    public void cancel() {
        // Shows everything this step erased again and keeps the step out of history.
        cancelled = true;
        active = false;
        for (SelectableTool item : erased) {
            item.setHidden(false);
        }
        erased.clear();
    }

    /** Only the path of the eraser is drawn, and only while the finger is down. */
    @Override
    public void draw(Canvas canvas) {
        if (active) {
            canvas.drawPath(trail, trailPaint);
        }
    }

    @Override
    public boolean saveInHistory() {
        // An eraser stroke that hit nothing leaves no step.
        return !cancelled && !erased.isEmpty();
    }

    @Override
    public boolean shouldDraw() {
        return false;
    }

    @Override
    public void undo() {
        for (SelectableTool item : erased) {
            item.setHidden(false);
        }
        reverted = true;
    }

    @Override
    public void redo() {
        for (SelectableTool item : erased) {
            // Deselected again, as hideItem did, so a hidden object is never left selected.
            item.setSelected(false);
            item.setHidden(true);
        }
        reverted = false;
    }

    @Override
    public boolean reverted() {
        return reverted;
    }
}
