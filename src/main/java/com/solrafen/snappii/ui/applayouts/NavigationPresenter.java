package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.view.MenuItem;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.ui.view.FormManager;

/**
 * Shows the main layout with the app's tabs as the navigation the config asks for, opens the
 * tab the user picks, and keeps the action bar's navigation button in step with the form stack.
 */
public interface NavigationPresenter {
    /**
     * Shows the layout in the activity and, unless it is restored, opens the first tab.
     */
    void setup(Activity activity, FormManager formManager, boolean restored);

    /**
     * @return whether the navigation used the back press (e.g. to close itself)
     */
    boolean backButtonPressed();

    /**
     * The place of the current tab among the tabs shown, 0 for the first; -1 when none is.
     */
    int getCurrentTabIndex();

    boolean optionsItemSelected(MenuItem item);

    /**
     * Shows the current tab as selected and the action bar's button as "back" when a form is
     * open above the tab's first one.
     */
    void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean oneFormOnTab);
}
