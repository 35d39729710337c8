package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Position and size of a control in designer units; a width and height of -1 means the whole
 * screen.
 */
public class SnappiiFrame {

    private double top;
    private double left;
    private double width;
    private double height;

    /**
     * Top and left stay 0.
     */
    public SnappiiFrame(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public SnappiiFrame(double top, double left, double width, double height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads {"x": left, "y": top, "width": w, "height": h}; absent keys are 0.
     */
    public static SnappiiFrame fromJson(JsonObject json) {
        // The constructor takes top before left, so "y" is passed before "x".
        return new SnappiiFrame(get(json, "y"), get(json, "x"), get(json, "width"), get(json, "height"));
    }

    private static double get(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsDouble() : 0d;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
