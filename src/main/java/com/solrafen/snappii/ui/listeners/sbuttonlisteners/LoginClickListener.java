/*
 * Runs a login button either as a standalone login or as the submit of a login form. If the button
 * is in general mode, or does not sit inside a FormView whose control is a LoginControl, it pushes
 * the configured default login form when one is set. Otherwise it shows a LoginFragment dialog
 * whose successful login is passed to LoginUtils.loginUser. Inside such a login form it only
 * submits that form.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class LoginClickListener implements Executor {

    private LoginButton loginButton;
    private Activity activity;
    private View parentView;

    public LoginClickListener(Activity activity, LoginButton loginButton, View parentView) {
        this.activity = activity;
        this.loginButton = loginButton;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        // general mode
        if (loginButton.isGeneralMode() || !(parentView instanceof FormView && ((FormView) parentView).getControl() instanceof LoginControl)) {
            Config config = SnappiiApplication.getConfig();
            // A missing config and a blank default form id both fall back to the LoginFragment
            // dialog.
            boolean isDefaultLoginForm = config != null && StringUtils.isNotBlank(config.getDefaultLoginFormId());
            if (isDefaultLoginForm) {
                SFormValue value = new SFormValue(config.getDefaultLoginFormId());
                SnappiiApplication.getFormManager().pushForm(value);
            } else {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                LoginFragment loginFragment = LoginFragment.newInstance(loginButton.getOperationName(), loginButton.getConsumerId());
                loginFragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                        LoginUtils.loginUser(userInfo, null);
                    }
                });
                // The listener is set before the fragment is shown in its own transaction, so a
                // login made from the dialog is already handled.
                loginFragment.show(ft, "dialog");
            }
        } else { // form mode
            ((FormView) parentView).formSubmit();
        }
    }
}
