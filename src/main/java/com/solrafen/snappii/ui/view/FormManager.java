package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app-wide form stack: one stack of form values per tab. Every change of the form on top is
 * announced with the "com.solrafen.snappii.SNAPPII_ACTION" local broadcast, which
 * NavigationBroadcastReceiver turns into a new FormFragment in the content container.
 */
public class FormManager {
    public static final String ACTION = "com.solrafen.snappii.SNAPPII_ACTION";

    /** Start extras of a pushed form, handed back with its result: the table (or input) it fills. */
    public static final String EXTRA_TABLE_ID = "tableId";
    /** Start extra: the table row the form edits, -1 for a new row. */
    public static final String EXTRA_POSITION = "position";
    /** Start extra: the control of the opening form the result belongs to. */
    public static final String EXTRA_PARENT_CONTROL_ID = "parentControlId";
    /** Start extra: the FormView type the form is shown with (1 for a row or item editor). */
    public static final String EXTRA_FORM_VIEW_TYPE = "formViewType";

    /**
     * How a form was entered. A returning form gets the action of the form that closed, so it
     * knows what kind of result it receives.
     */
    public enum NavigationAction {
        TAB_SELECTED,
        NAVIGATION_BUTTON_CLICK,
        FROM_EXTERNAL_APP,
        ENTER_TABLE_ADD_FORM,
        ENTER_TABLE_EDIT_FORM,
        ENTER_TABLE_SELECTION,
        DOCUMENT_UPLOAD_PDF_EDIT,
        SELECT_ADDRESS_FROM_LIST,
        SELECT_CREDIT_CARD_FROM_LIST,
        ADD_CREDIT_CARD_FORM
    }

    private static final class Entry {
        final SFormValue value;
        final NavigationAction action;
        final Bundle startExtras;

        Entry(SFormValue value, NavigationAction action, Bundle startExtras) {
            this.value = value;
            this.action = action;
            this.startExtras = startExtras;
        }
    }

    private final Map<String, List<Entry>> stacks = new HashMap<>();
    private String currentTab;
    private int containerId;
    /**
     * Held weakly so that the manager does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public synchronized void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The id of the view the forms are shown in (the content view of the main layout).
     */
    public synchronized void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public synchronized void resetTabs() {
        stacks.clear();
        currentTab = null;
    }

    public synchronized String getCurrentTab() {
        return currentTab;
    }

    /**
     * Shows the tab: its form on top when the tab was opened before, else the tab's own form.
     */
    public synchronized void showTab(String tabId) {
        currentTab = tabId;
        List<Entry> stack = getStack(tabId);
        if (stack.isEmpty()) {
            stack.add(new Entry(new SFormValue(tabId), NavigationAction.TAB_SELECTED, null));
        }
        Entry top = stack.get(stack.size() - 1);
        // Sent with no from action and the entry's own action as to, whether it is the tab's first
        // form or one opened earlier.
        send(top, 0, null, top.action, null, null);
    }

    /**
     * A null tab and a tab never opened both count as being on their first form.
     */
    public synchronized boolean isFirstFormForTab(String tabId) {
        return tabId == null || getStack(tabId).size() <= 1;
    }

    /**
     * Drops every form opened on the current tab and shows its first form again, with a fresh
     * value.
     */
    public synchronized void resetCurrentForm() {
        if (currentTab == null) {
            return;
        }
        List<Entry> stack = getStack(currentTab);
        stack.clear();
        stack.add(new Entry(new SFormValue(currentTab), NavigationAction.TAB_SELECTED, null));
        // Sent with direction -1, as a return, though nothing was pushed.
        send(stack.get(0), -1, null, NavigationAction.TAB_SELECTED, null, null);
    }

    public synchronized SFormValue getCurrentValue() {
        Entry top = getTop();
        return top != null ? top.value : null;
    }

    public void pushForm(SFormValue value) {
        pushForm(value, NavigationAction.NAVIGATION_BUTTON_CLICK);
    }

    public void pushForm(SFormValue value, NavigationAction action) {
        pushForm(value, action, null);
    }

    /**
     * Opens the form of the value on top of the current tab. The start extras come back with the
     * result when the form closes with one.
     */
    public synchronized void pushForm(SFormValue value, NavigationAction action, Bundle startExtras) {
        Entry previous = getTop();
        Entry entry = new Entry(value, action, startExtras);
        // Before any tab is shown, the pushed form's own control id names the tab.
        if (currentTab == null) {
            currentTab = value.getControlId();
        }
        getStack(currentTab).add(entry);
        send(entry, 1, previous != null ? previous.action : null, action, null, null);
    }

    /**
     * Closes the form on top and shows the one below it. With result, the closed form's value
     * and start extras go to the form below. The first form of a tab is never closed.
     */
    public synchronized void popForm(SFormValue value, boolean result) {
        if (currentTab == null) {
            return;
        }
        List<Entry> stack = getStack(currentTab);
        if (stack.size() <= 1) {
            return;
        }
        Entry closed = stack.remove(stack.size() - 1);
        Entry top = stack.get(stack.size() - 1);
        // Without an explicit value, the closed form's own value is the result.
        SFormValue resultValue = result ? (value != null ? value : closed.value) : null;
        // From is the action of the closed form, so the returning form knows what kind of result
        // it gets. The extras it started the closed form with come back only with a result.
        send(top, -1, closed.action, top.action, resultValue, result ? closed.startExtras : null);
    }

    private Entry getTop() {
        if (currentTab == null) {
            return null;
        }
        List<Entry> stack = getStack(currentTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Creates and keeps an empty stack for an unknown tab, so even a lookup adds the tab.
     */
    private List<Entry> getStack(String tabId) {
        List<Entry> stack = stacks.get(tabId);
        if (stack == null) {
            stack = new ArrayList<>();
            stacks.put(tabId, stack);
        }
        return stack;
    }

    /**
     * Direction is 1 for a pushed form, -1 for a return or reset, and 0 when a tab is shown. The
     * from and to actions tell the new FormFragment how the form was entered.
     */
    private void send(Entry shown, int direction, NavigationAction from, NavigationAction to,
                      SFormValue resultValue, Bundle returnExtras) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("containerId", containerId);
        intent.putExtra("controlId", shown.value.getControlId());
        intent.putExtra("navigationDirection", direction);
        intent.putExtra("navigation_action_from", from);
        intent.putExtra("navigation_action_to", to);
        if (resultValue != null) {
            intent.putExtra("resultValue", resultValue);
            if (returnExtras != null) {
                intent.putExtra("return_start_extras", returnExtras);
            }
        }
        if (shown.startExtras != null) {
            intent.putExtra("start_extras", shown.startExtras);
        }
        // Falls back to the application context when the activity is gone. With neither, the
        // broadcast is dropped.
        Context context = activityRef.get() != null ? activityRef.get() : SnappiiApplication.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        }
    }
}
