package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens the form of a button on the form stack. The new form gets an empty record whose parent is
 * the record the calling form shows, so its lists and autofill can follow that record.
 */
public class SFormButtonClick implements Executor {

    private final String controlId;
    private final SFormValue formValue;

    public SFormButtonClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    public String getControlId() {
        return controlId;
    }

    @Override
    public void execute() {
        SFormValue value = new SFormValue(controlId);
        DatasourceItem item = DatasourceItem.createEmpty();
        if (formValue != null) {
            item.setParentItem(formValue.getDatasourceItem());
            value.setParentControlId(formValue.getControlId());
        }
        value.setDatasourceItem(item);
        SnappiiApplication.getFormManager().pushForm(value);
    }
}
