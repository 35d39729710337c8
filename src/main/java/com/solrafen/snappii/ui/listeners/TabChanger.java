package com.solrafen.snappii.ui.listeners;

import android.app.Activity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.FormManager;

/**
 * Switches the main screen to a tab: the form stack shows the tab's form on top (its first form
 * when the tab is opened for the first time).
 */
public class TabChanger {

    public void changeTab(String tabId, Activity activity) {
        FormManager formManager = SnappiiApplication.getFormManager();
        // The activity is set first, so the tab is shown in this activity.
        formManager.setActivity(activity);
        formManager.showTab(tabId);
    }
}
