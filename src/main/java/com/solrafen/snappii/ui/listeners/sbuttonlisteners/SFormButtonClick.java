package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens the form of a button on the form stack. The new form gets an empty record whose parent is
 * the record the calling form shows, so its lists and autofill can follow that record.
 */
public class SFormButtonClick implements Executor {

    private final String controlId;
    private final SFormValue formValue;
    private final FormManager.NavigationAction action;

    public SFormButtonClick(String controlId, SFormValue formValue) {
        // Clicks made this way enter the form as an ordinary button navigation.
        this(controlId, formValue, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
    }

    /** With the action the form is entered by, which comes back with its result. */
    public SFormButtonClick(String controlId, SFormValue formValue, FormManager.NavigationAction action) {
        this.controlId = controlId;
        this.formValue = formValue;
        this.action = action;
    }

    public String getControlId() {
        return controlId;
    }

    @Override
    public void execute() {
        // A new value and an empty record on every click, so two clicks never push forms that
        // share one record.
        SFormValue value = new SFormValue(controlId);
        DatasourceItem item = DatasourceItem.createEmpty();
        // Without a calling form the record gets no parent and no parent control, and the new form
        // stands alone.
        if (formValue != null) {
            item.setParentItem(formValue.getDatasourceItem());
            value.setParentControlId(formValue.getControlId());
        }
        value.setDatasourceItem(item);
        SnappiiApplication.getFormManager().pushForm(value, action);
    }
}
