package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

/**
 * What a child form (table row editor, list picker, PDF editor, card form) hands back to the form
 * that opened it: how it was opened, its value, and where the value belongs.
 */
public class FormResult implements Serializable {
    public FormManager.NavigationAction resultNavigationAction;
    public SFormValue resultValue;
    /**
     * Id of the table (or the input with a list) the result belongs to.
     */
    public String tableId;
    /**
     * Row to replace; -1 adds a new row.
     */
    public Integer position;
    public String parentControlId;
}
