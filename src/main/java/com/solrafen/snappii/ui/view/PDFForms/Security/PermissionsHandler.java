package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.snappii.ui.view.PDFForms.PdfInfo;

/**
 * Decides whether a PDF document may be opened for filling in, given its permissions.
 */
public interface PermissionsHandler {

    interface Callback {
        void allow();

        void deny();
    }

    /**
     * The shown handlers call exactly one of allow or deny, per execute.
     */
    void execute(Context context, PdfInfo.Permissions permissions, Callback callback);
}
