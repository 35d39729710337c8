package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.Revertable;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the topmost drawn object under the touch-down point, moves it with the touch and scales it
 * with setScale. The move and scale make one revertable step: undo puts the object back where it
 * was when the tool picked it.
 */
public class SelectionTool implements DrawTool, Revertable {

    private final List<DrawTool> history;
    private final Paint framePaint;
    private SelectableTool selectedItem;
    private Matrix before;
    private Matrix after;
    private Point lastPoint;
    private Matrix scaleBase;
    private float scaleCenterX;
    private float scaleCenterY;
    private boolean stopped;
    private boolean reverted;
    private boolean cancelled;

    /**
     * @param history the steps drawn so far; copied, so later changes of the caller's list do not
     *                affect the selection
     */
    public SelectionTool(List<DrawTool> history) {
        this.history = new ArrayList<>(history);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f);
        framePaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        framePaint.setPathEffect(new DashPathEffect(new float[]{10f, 6f}, 0f));
    }

    public SelectableTool getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void start(Point point) {
        lastPoint = new Point(point);
        // Every touch-down drops the previous pick.
        selectedItem = null;
        // Newest first, so the topmost object is picked. Every selectable object is deselected,
        // including those not hit.
        for (int i = history.size() - 1; i >= 0; i--) {
            DrawTool tool = history.get(i);
            if (tool instanceof SelectableTool) {
                SelectableTool item = (SelectableTool) tool;
                item.setSelected(false);
                // Hidden or cancelled objects cannot be picked.
                if (selectedItem == null && tool.shouldDraw() && item.hitTest(point)) {
                    selectedItem = item;
                }
            }
        }
        if (selectedItem != null) {
            selectedItem.setSelected(true);
            before = selectedItem.getTransform();
            // After starts equal to before, so a tap without movement leaves nothing to save.
            after = selectedItem.getTransform();
        }
    }

    @Override
    public void progress(List<Point> points) {
        if (selectedItem == null || points.isEmpty()) {
            return;
        }
        stopped = false;
        // Only the last point of the batch counts. The move is the offset from the previous point,
        // so moves add up.
        Point current = points.get(points.size() - 1);
        Matrix m = selectedItem.getTransform();
        // postTranslate applies after any scale, so the object moves by canvas pixels.
        m.postTranslate(current.x - lastPoint.x, current.y - lastPoint.y);
        selectedItem.setTransform(m);
        lastPoint = new Point(current);
    }

    /**
     * Scales the selected object about its centre by the factor, relative to its size when the
     * current scale gesture began (the gesture ends with stop()).
     */
    public void setScale(float scale) {
        // A zero or negative factor is ignored.
        if (selectedItem == null || scale <= 0) {
            return;
        }
        // The base and the centre are taken once per gesture. The factors are relative to that
        // base, so 1.5 followed by 2.0 gives 2 times the size, not 3.
        if (scaleBase == null) {
            scaleBase = selectedItem.getTransform();
            RectF bounds = selectedItem.getBounds();
            scaleCenterX = bounds.centerX();
            scaleCenterY = bounds.centerY();
        }
        stopped = false;
        Matrix m = new Matrix(scaleBase);
        m.postScale(scale, scale, scaleCenterX, scaleCenterY);
        selectedItem.setTransform(m);
    }

    @Override
    public void stop() {
        stopped = true;
        // The next setScale starts a new gesture from the current size.
        scaleBase = null;
        if (selectedItem != null) {
            // Recorded at every stop, so redo restores the state after the last finished gesture.
            after = selectedItem.getTransform();
        }
    }

    @Override
    public void cancel() {
        if (selectedItem != null) {
            // A finished gesture is kept. Only an unfinished one is rolled back.
            if (!stopped) {
                selectedItem.setTransform(before);
            }
            selectedItem.setSelected(false);
        }
        cancelled = true;
    }

    /** Draws a dashed frame around the object while it is selected. */
    @Override
    public void draw(Canvas canvas) {
        if (selectedItem != null && selectedItem.isSelected() && !selectedItem.isHidden()) {
            RectF frame = selectedItem.getBounds();
            // The frame sits 4 px outside the object's bounds.
            frame.inset(-4f, -4f);
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean saveInHistory() {
        // Saved only when the object ended up moved or scaled compared with the moment it was
        // picked.
        return !cancelled && selectedItem != null && !after.equals(before);
    }

    @Override
    public boolean shouldDraw() {
        return selectedItem != null;
    }

    @Override
    public void undo() {
        if (selectedItem != null) {
            selectedItem.setTransform(before);
        }
        reverted = true;
    }

    @Override
    public void redo() {
        if (selectedItem != null) {
            selectedItem.setTransform(after);
        }
        reverted = false;
    }

    @Override
    public boolean reverted() {
        return reverted;
    }
}
