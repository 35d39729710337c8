package com.solrafen.snappii.ui.activities;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.formulas.FormulasEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which of the app's tabs the user sees: those whose user types allow the user and whose viewing
 * formula holds.
 */
public class TabsVisibilityManager {
    private static final String TAG = TabsVisibilityManager.class.getSimpleName();

    private final List<Control> tabs;

    public TabsVisibilityManager(List<Control> tabs) {
        // A null list is kept as an empty one, so no method needs a null check on tabs.
        this.tabs = tabs != null ? tabs : Collections.<Control>emptyList();
    }

    /**
     * Whether a tab's visibility depends on in-app purchases (so the purchases must be known
     * before the tabs are shown).
     */
    public boolean hasFormulaWithIap() {
        // Returns at the first tab whose viewing formula is marked as IAP-related. Tabs without a
        // formula never count.
        for (Control tab : tabs) {
            Formula formula = tab.getViewingFormula();
            if (formula != null && formula.isIapRelated()) {
                return true;
            }
        }
        return false;
    }

    public List<Control> getVisibleTabs() {
        List<Control> visible = new ArrayList<>();
        // The user is read once per call, and every tab is checked against that same user.
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        for (Control tab : tabs) {
            if (isAllowed(tab, user) && isShown(tab)) {
                visible.add(tab);
            }
        }
        return visible;
    }

    private static boolean isAllowed(Control tab, UserLoginInfo user) {
        UserTypeSettings allowed = tab.getAllowedUserTypes();
        // A tab with no allowed-user-type settings is open to every user.
        return allowed == null || allowed.isTypeAllowed(user.getUserType());
    }

    /**
     * A tab without a viewing formula is shown; a formula that cannot be evaluated shows it too.
     * A tab is not in a form, so its formula's references name nothing.
     */
    private static boolean isShown(Control tab) {
        Formula formula = tab.getViewingFormula();
        // A null, empty or whitespace-only formula text counts as no formula.
        if (formula == null || formula.getText() == null || formula.getText().trim().isEmpty()) {
            return true;
        }
        try {
            return FormulasEngine.evaluateBoolean(formula.getText(), new FormulasEngine.ValueResolver() {
                @Override
                public String resolve(String reference) {
                    return null;
                }
            });
        } catch (FormulasEngine.FormulaException e) {
            // A failing formula shows the tab rather than hiding it. The tab's control id is
            // logged to tell which formula failed.
            Log.e(TAG, "Viewing formula of tab " + tab.getControlId() + " fails", e);
            return true;
        }
    }
}
