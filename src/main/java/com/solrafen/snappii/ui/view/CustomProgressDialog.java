/*
 * Opens an indeterminate spinner dialog with a message in one call.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A spinning progress dialog with a message.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Activity activity) {
        super(activity);
    }

    public static CustomProgressDialog show(Activity activity, String message, boolean cancelable) {
        CustomProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // Touching outside never dismisses the dialog. Only cancelable decides whether back
        // cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
