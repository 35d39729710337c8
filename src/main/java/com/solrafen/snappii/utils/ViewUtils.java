package com.solrafen.snappii.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

/**
 * View helpers shared by the form views.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /** Shows the view, or hides it without keeping its space. */
    public static void setVisible(final View view, final boolean visible) {
        // GONE rather than INVISIBLE, so the layout closes the gap.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(final View view) {
        // INVISIBLE and GONE both count as not visible.
        return view.getVisibility() == View.VISIBLE;
    }

    /** The resource id of the theme's selectable-item background, or 0 if the theme has none. */
    public static int getSelectableBackgroundResId(final Activity activity) {
        final TypedValue outValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            // resolveAttribute with true follows references, so this is the final resource id.
            return outValue.resourceId;
        }
        return 0;
    }

    public static boolean isInUIThread() {
        // A thread without a looper gives null here, so it counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Sets the background; null removes it. */
    public static void setBackgroundDrawable(final View view, final Drawable drawable) {
        // View.setBackground needs API level 16 or higher.
        view.setBackground(drawable);
    }
}
