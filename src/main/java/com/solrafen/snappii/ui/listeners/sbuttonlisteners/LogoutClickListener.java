/*
 * Logs the current user out through LoginUtils when the button runs.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.utils.LoginUtils;

public class LogoutClickListener implements Executor {
    @Override
    public void execute() {
        LoginUtils.logout();
    }
}
