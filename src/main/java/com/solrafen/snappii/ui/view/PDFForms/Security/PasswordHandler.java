package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

/**
 * Handles a document that asks for a password.
 */
public interface PasswordHandler {

    interface Callback {
        /** The document is not opened. */
        void cancelled();
    }

    /**
     * The only outcome a handler can report is cancelled; there is no way to supply a password.
     */
    void execute(Context context, Callback callback);
}
