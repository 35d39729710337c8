/*
 * Holds red, green and blue channels plus a fractional alpha, and packs them into one ARGB int.
 */
package com.solrafen.snappii.config;

public class SColor {
    private int red;
    private int green;
    private int blue;
    private double alpha;

    public int getIntColor() {
        int a = (int)Math.floor(alpha * 255);
        return a << 24 | red << 16 | green << 8 | blue;
    }
}
