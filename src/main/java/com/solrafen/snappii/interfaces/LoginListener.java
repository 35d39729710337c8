package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Told when a user has logged in.
 */
public interface LoginListener {

    /**
     * Receives the login info of the user who just logged in.
     */
    void onLogin(UserLoginInfo userInfo);

}
