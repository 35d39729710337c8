/*
 * Builds a dialog whose window covers the whole screen with a dimmed background and a centred
 * indeterminate spinner. Back presses and outside touches do not close it, so the caller must keep
 * the dialog and call dismiss itself. The static show creates and shows it in one call, and
 * returns it for that dismiss.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over the whole screen that blocks input until dismissed.
 */
public class FullScreenProgressDialog extends Dialog {

    public FullScreenProgressDialog(Activity activity) {
        super(activity);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout content = new FrameLayout(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // Alpha 96 of 255 is about 38% opacity, so the screen behind stays visible but
            // darkened.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(96, 0, 0, 0)));
            // The window is set to MATCH_PARENT so the dialog covers the screen and does not
            // shrink to the size of the spinner.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }
}
