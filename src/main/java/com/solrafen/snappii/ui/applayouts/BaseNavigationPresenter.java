package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.NavigationTheme;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.activities.TabsVisibilityManager;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.FormManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What both navigations share: the tabs the user may see, opening one, and the action bar's
 * navigation button.
 */
abstract class BaseNavigationPresenter implements NavigationPresenter {
    protected final SnappiiAppModule appModule;
    protected final RootViewHolderImpl rootViewHolder;
    protected Activity activity;
    protected FormManager formManager;
    protected List<Control> tabs = new ArrayList<>();
    protected boolean oneFormOnTab = true;

    BaseNavigationPresenter(SnappiiAppModule appModule, RootViewHolderImpl rootViewHolder) {
        this.appModule = appModule;
        this.rootViewHolder = rootViewHolder;
    }

    @Override
    public void setup(Activity activity, FormManager formManager, boolean restored) {
        this.activity = activity;
        this.formManager = formManager;
        List<Control> configTabs = appModule.getConfig().getTabs();
        tabs = new TabsVisibilityManager(configTabs).getVisibleTabs();
        formManager.setActivity(activity);
        formManager.setContainerId(rootViewHolder.getContentView().getId());
        showLayout(activity);
        if (!restored && !tabs.isEmpty()) {
            openTab(tabs.get(0).getControlId());
        } else {
            showSelection(formManager.getCurrentTab());
        }
    }

    /**
     * Builds the navigation around the main layout and makes it the activity's content.
     */
    protected abstract void showLayout(Activity activity);

    /**
     * Shows the tab as the selected one.
     */
    protected abstract void showSelection(String tabId);

    protected void openTab(String tabId) {
        showSelection(tabId);
        if (activity instanceof TabBottomAppActivity) {
            ((TabBottomAppActivity) activity).onTabChanged(tabId);
        } else {
            new TabChanger().changeTab(tabId, activity);
        }
    }

    @Override
    public int getCurrentTabIndex() {
        String current = formManager != null ? formManager.getCurrentTab() : null;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getControlId().equals(current)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && activity != null && !oneFormOnTab) {
            activity.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean oneFormOnTab) {
        this.oneFormOnTab = oneFormOnTab;
        showSelection(formManager != null ? formManager.getCurrentTab() : null);
        actionBarPresenter.setDisplayHomeAsUpEnabled(activity, !oneFormOnTab);
    }

    protected NavigationTheme getNavigationTheme() {
        AppTheme theme = appModule.getConfig().getAppTheme();
        NavigationTheme navigationTheme = theme != null ? theme.getNavigationTheme() : null;
        return navigationTheme != null ? navigationTheme : NavigationTheme.fromJson(new JsonObject());
    }

    protected static void setIcon(ImageView view, Control tab, android.content.res.ColorStateList tint) {
        String url = tab.getImageUrl();
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        AsyncDrawable drawable = new AsyncDrawable(url.replace(" ", "%20"), view.getResources());
        drawable.setTintList(tint);
        view.setImageDrawable(drawable);
    }
}
