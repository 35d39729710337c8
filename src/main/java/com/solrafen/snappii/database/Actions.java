package com.solrafen.snappii.database;

import com.solrafen.snappii.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The actions a queued form submission still has to run, kept with its FormSubmitTaskRecord. */
public class Actions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FormAction> list;

    public Actions(List<FormAction> actions) {
        // Copies the given list, so later changes to the caller's list don't reach the task. Null
        // gives an empty list.
        this.list = actions != null ? new ArrayList<>(actions) : new ArrayList<FormAction>();
    }

    /** The live list: removing from it removes the action from the task. */
    public List<FormAction> getList() {
        return list;
    }
}
