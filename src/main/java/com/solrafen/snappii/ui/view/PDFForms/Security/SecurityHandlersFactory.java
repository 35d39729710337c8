/*
 * Hands out one of three shared, stateless handlers and keeps no state of its own. A null
 * permissions object, or one that permits form filling, gets ALLOW, which answers at once and
 * shows nothing; every other permissions object gets DENY. DENY and PASSWORD each show a dialog
 * that cannot be cancelled, and their callback runs only after the user presses its single button,
 * so a caller must wait for that callback before it goes on.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.ui.view.PDFForms.PdfInfo;
import com.solrafen.snappii.utils.Utils;

/**
 * The handlers for protected PDF documents. A document whose permissions allow filling in its
 * form is opened; any other protected document is refused with a message. Password protected
 * documents can't be filled in: the user is told so and the document is closed.
 */
public final class SecurityHandlersFactory {

    private SecurityHandlersFactory() {
    }

    public static PermissionsHandler getPermissionsHandler(PdfInfo.Permissions permissions) {
        // Missing permissions count as unrestricted, so a document that reports none opens like a
        // permitted one.
        if (permissions == null || permissions.isFormFillingPermitted()) {
            return ALLOW;
        }
        return DENY;
    }

    public static PasswordHandler getPasswordHandler() {
        return PASSWORD;
    }

    private static final PermissionsHandler ALLOW = new PermissionsHandler() {
        @Override
        public void execute(Context context, PdfInfo.Permissions permissions, Callback callback) {
            // Runs the callback synchronously, before execute returns; the context and permissions
            // are not used.
            callback.allow();
        }
    };

    private static final PermissionsHandler DENY = new PermissionsHandler() {
        @Override
        public void execute(Context context, PdfInfo.Permissions permissions, final Callback callback) {
            // Because the dialog cannot be cancelled, the back key cannot close it, so deny is
            // always reached through the button.
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("pdfFormFillingNotPermitted", "This PDF document does not permit filling in its form"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.deny();
                        }
                    })
                    .show();
        }
    };

    private static final PasswordHandler PASSWORD = new PasswordHandler() {
        @Override
        public void execute(Context context, final Callback callback) {
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("pdfPasswordProtected", "This PDF document is password protected and can't be opened"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses the dialog before the callback, so the dialog is gone by
                            // the time the caller goes on to close the document.
                            dialog.dismiss();
                            callback.cancelled();
                        }
                    })
                    .show();
        }
    };
}
