/*
 * Sets up a screen's action bar on both platform activities and AppCompat activities by wrapping
 * whichever action bar the activity has behind one ActionBarWrapper interface, then applies theme
 * colours, titles, up navigation and the login, logout and settings menu items. configureMenu
 * gives each menu item a localized title and a visibility worked out from the config, the current
 * tab and the login state. processMenuItemClick then handles clicks on those items. Login and
 * logout end by posting a sticky RefreshApplication event on the default EventBus. The presenter
 * keeps no state between calls: every public method builds a fresh wrapper. Subclasses supply the
 * menu resource and may override the protected hooks.
 */
package com.solrafen.snappii.application;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseActionBarPresenter implements ActionBarPresenter {

    private static final String TAG = BaseActionBarPresenter.class.getSimpleName();

    /**
     * The AppCompat check comes first because an AppCompatActivity is also an Activity, so this
     * order makes it use the support action bar. A new wrapper is built on every call and never
     * cached.
     */
    private ActionBarWrapper get(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            return new AppCompatActionBarWrapper((AppCompatActivity) activity);
        } else {
            return new ActionBarWrapperImpl(activity);
        }
    }

    @Override
    public void applyNavigation(Activity activity, boolean isBackEnabled) {
        applyNavigationInternal(get(activity), isBackEnabled);
    }

    /**
     * Calling show first means a bar hidden earlier becomes visible again whenever navigation is
     * applied.
     */
    private void applyNavigationInternal(ActionBarWrapper actionBar, boolean isBackEnabled) {
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(isBackEnabled);
    }

    /**
     * Final, so subclasses change styling by overriding applyStyleInternal instead.
     */
    @Override
    public final void applyStyle(Activity activity, AppTheme theme) {
        applyStyleInternal(activity, get(activity), theme);
    }

    protected void applyStyleInternal(Activity activity, ActionBarWrapper actionBar, AppTheme theme) {
        actionBar.show();
        actionBar.setBackground(new ColorDrawable(theme.getNavBarColor()));
        actionBar.setTypeface(StylingUtils.getAppTypeFace());
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep their default
        // status bar colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getStatusBarColor(theme));
        }
    }

    /**
     * Darkens each RGB channel of the nav bar colour to 75% and truncates it, and Color.rgb makes
     * the result opaque. For example, nav colour (200, 101, 0) becomes (150, 75, 0).
     */
    private int getStatusBarColor(AppTheme theme) {
        int navBarColor = theme.getNavBarColor();
        return Color.rgb(
                (int) (Color.red(navBarColor) * 0.75),
                (int) (Color.green(navBarColor) * 0.75),
                (int) (Color.blue(navBarColor) * 0.75)
        );
    }

    @Override
    public final void setTitle(Activity activity, String title) {
        get(activity).setTitle(title);
    }

    /**
     * Titles are set before visibility for each item in menu order. Items other than login, logout
     * and settings keep their own title and visibility.
     */
    @Override
    public final void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule, Config config, FormManager formManager, int tabIndex) {
        MenuItem item;
        for (int index = 0; index < menu.size(); index++) {
            item = menu.getItem(index);
            localizeItem(item);
            checkItemVisibility(item, appModule, config, formManager, tabIndex);
        }
    }

    /**
     * Returns true only for the three known item ids, so an override can call super and handle
     * other items when it gets false. A null config turns every config-based flag false, which
     * hides all three items.
     */
    protected boolean checkItemVisibility(MenuItem item, SnappiiAppModule appModule, Config config, FormManager formManager, int tabIndex) {
        boolean isProcessed = false;
        boolean isFirstTab = tabIndex == 0;
        String currentTab = formManager.getCurrentTab();
        boolean isOneFormOnTab = SnappiiApplication.getFormManager().isFirstFormForTab(currentTab);
        boolean showLoginOnFirstTab = config != null && config.isShowLoginButtonOnFirstTab();
        boolean isLoginOrSignUpTab = config != null && (config.getControlById(currentTab) instanceof SignUpControl || config.getControlById(currentTab) instanceof LoginControl);
        // Login and settings items can appear only when the config's navigation type is 0.
        boolean isBottomNavigation = config != null && config.getCanvasSettings().getNavigationSettings().getNavigationType() == 0;
        // Every condition must hold. For example, with tabIndex 1 showLogin is false, so login and
        // logout are both hidden whatever the login state.
        boolean showLogin = isFirstTab && !isLoginOrSignUpTab && showLoginOnFirstTab && isOneFormOnTab && isBottomNavigation;
        // Compares by reference against the EMPTY_USER sentinel, so any other UserLoginInfo
        // instance counts as logged in.
        boolean isUserLoggedIn = (SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER);
        boolean showSettingsOnFirstTab = config != null && config.isShowSettingsButtonOnFirstTab();

        switch (item.getItemId()) {
            case R.id.menu_login:
                // When showLogin is true, exactly one of login and logout is visible, depending on
                // the login state.
                item.setVisible(showLogin && !isUserLoggedIn);
                isProcessed = true;
                break;
            case R.id.menu_logout:
                item.setVisible(showLogin && isUserLoggedIn);
                isProcessed = true;
                break;
            case R.id.menu_settings:
                item.setVisible(isFirstTab && showSettingsOnFirstTab && isBottomNavigation);
                isProcessed = true;
                break;
        }
        return isProcessed;
    }

    /**
     * Looks each title up under a fixed key, with an English fallback, and returns true only when
     * the item id matched.
     */
    protected boolean localizeItem(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_login:
                item.setTitle(Utils.getLocalString("loginButton", "Login"));
                result = true;
                break;
            case R.id.menu_logout:
                item.setTitle(Utils.getLocalString("logoutButton", "Logout"));
                result = true;
                break;
            case R.id.menu_settings:
                item.setTitle(Utils.getLocalString("settingsButton", "Settings"));
                result = true;
                break;
        }
        return result;
    }

    /**
     * Returns false for unknown ids so the caller can fall back to its own handling.
     */
    @Override
    public boolean processMenuItemClick(Activity activity, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_login:
                final Config config = SnappiiApplication.getConfig();
                // A non-blank default login form id pushes that form onto the application's form
                // stack. Otherwise the built-in login dialog is shown and the app is refreshed
                // after a successful login.
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    final SFormValue value = new SFormValue(config.getDefaultLoginFormId());
                    SnappiiApplication.getFormManager().pushForm(value);
                } else {
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setLoginListener(new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userInfo) {
                            refreshApp();
                        }
                    });
                    loginFragment.show(ft, "user_info_fragment");
                }
                break;
            case R.id.menu_logout:
                // Logging out before the refresh means the refresh already sees the logged-out
                // state.
                LoginUtils.logout();
                refreshApp();
                break;
            case R.id.menu_settings:
                // A failure to start the settings screen is logged and swallowed, and the click
                // still counts as handled.
                try {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                } catch (Exception exc) {
                    Log.e(TAG, "Open settings dialog error", exc);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity, boolean show) {
        get(activity).setDisplayHomeAsUpEnabled(show);
    }

    /**
     * A sticky post keeps the last event on the default bus, so subscribers that register later
     * still receive it.
     */
    protected void refreshApp() {
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }

    /**
     * Adapts the platform ActionBar, fetched once at construction. Its setTypeface does nothing.
     */
    private static final class ActionBarWrapperImpl implements ActionBarWrapper {

        private final ActionBar actionBar;

        public ActionBarWrapperImpl(Activity activity) {
            this.actionBar = activity.getActionBar();
        }

        @Override
        public void setBackground(Drawable background) {
            actionBar.setBackgroundDrawable(background);
        }

        @Override
        public void setTitle(String title) {
            actionBar.setTitle(title);
        }

        @Override
        public void setTypeface(Typeface typeface) {
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean enabled) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        @Override
        public void show() {
            actionBar.show();
        }
    }

    /**
     * Adapts the AppCompat support ActionBar, fetched once at construction. Its setTypeface does
     * nothing.
     */
    private static final class AppCompatActionBarWrapper implements ActionBarWrapper {

        private final android.support.v7.app.ActionBar actionBar;

        public AppCompatActionBarWrapper(AppCompatActivity activity) {
            this.actionBar = activity.getSupportActionBar();
        }

        @Override
        public void setBackground(Drawable background) {
            actionBar.setBackgroundDrawable(background);
        }

        @Override
        public void setTitle(String title) {
            actionBar.setTitle(title);
        }

        @Override
        public void setTypeface(Typeface typeface) {
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean enabled) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        @Override
        public void show() {
            actionBar.show();
        }
    }
}
