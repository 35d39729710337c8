package com.solrafen.snappii.draw.tools.interfaces;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * A drawn object that the selection tool can pick, move and resize and the eraser can hide.
 */
public interface SelectableTool extends DrawTool {
    void setSelected(boolean selected);

    boolean isSelected();

    void setHidden(boolean hidden);

    boolean isHidden();

    /**
     * True when the point (canvas coordinates) touches the drawn shape.
     */
    boolean hitTest(Point point);

    /**
     * The shape's bounds on the canvas, after its transformation.
     */
    RectF getBounds();

    /**
     * The transformation (move and scale) applied to the shape as it was drawn.
     */
    Matrix getTransform();

    /**
     * Sets the whole transformation that getTransform returns.
     */
    void setTransform(Matrix matrix);
}
