package com.solrafen.snappii.draw.tools.interfaces;

/**
 * A tool that draws text at a font size in pixels.
 */
public interface HasText {
    /**
     * TextTool raises sizes below 1 to 1.
     */
    void setTextSize(int sizeInPx);
}
