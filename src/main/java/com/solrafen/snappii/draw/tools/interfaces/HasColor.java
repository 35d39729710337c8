package com.solrafen.snappii.draw.tools.interfaces;

/**
 * A tool drawn with the brush colour.
 */
public interface HasColor {
    /**
     * A packed colour int, as android.graphics.Color gives.
     */
    void setColor(int color);
}
