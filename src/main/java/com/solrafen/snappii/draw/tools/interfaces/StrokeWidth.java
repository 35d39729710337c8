package com.solrafen.snappii.draw.tools.interfaces;

/**
 * A tool drawn with the brush stroke width (in pixels).
 */
public interface StrokeWidth {
    /**
     * DrawView's size dialog passes 1 to 50.
     */
    void setStrokeWidth(float width);
}
