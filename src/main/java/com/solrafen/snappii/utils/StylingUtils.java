/*
 * Font helpers that delegate to the app module's fonts provider, plus a mapping from text-style
 * names to Typeface style constants.
 */
package com.solrafen.snappii.utils;

import android.graphics.Typeface;

import com.solrafen.snappii.SnappiiApplication;

public class StylingUtils {

    public StylingUtils() {
    }

    public static Typeface getAppTypeFace() {
        String fontFamily = SnappiiApplication.getAppTheme().getGlobalFont();
        // Passes the theme's global font followed by "Tahoma" as candidates.
        return SnappiiApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(fontFamily, "Tahoma");
    }

    public static Typeface getTypeFaceOneOf(String ... names) {
        return SnappiiApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(names);
    }

    /**
     * Matching is exact and lowercase. Any other name, including "Bold" or null, gives
     * Typeface.NORMAL.
     */
    public static int getStyleByName(String textStyleName) {
        int style = Typeface.NORMAL;
        if ("bold".equals(textStyleName)) {
            style = Typeface.BOLD;
        } else if ("italic".equals(textStyleName)) {
            style = Typeface.ITALIC;
        } else if ("bolditalic".equals(textStyleName)) {
            style = Typeface.BOLD_ITALIC;
        }
        return style;
    }
}
