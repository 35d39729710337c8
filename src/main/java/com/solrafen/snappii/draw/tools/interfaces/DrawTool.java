package com.solrafen.snappii.draw.tools.interfaces;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.List;

/**
 * One drawing step of SignView: it is started at the touch-down point, fed the touch points of the
 * move, stopped on touch-up, and then draws itself on the canvas each time the canvas is rebuilt.
 */
public interface DrawTool {
    /**
     * Called on touch-down.
     */
    void start(Point point);

    void progress(List<Point> points);

    void stop();

    /**
     * Drops the step: a cancelled tool is neither drawn nor kept in history.
     */
    void cancel();

    /**
     * Called every time the canvas is rebuilt, so it draws the same result each time.
     */
    void draw(Canvas canvas);

    /**
     * True when the finished step changed the drawing and belongs in the undo history.
     */
    boolean saveInHistory();

    /**
     * True when the step, once in history, is to be drawn in the redraw pass.
     */
    boolean shouldDraw();
}
