/*
 * Checks that SubmitUtils.compileSubmitTask builds a queued submit task from a snapshot of the
 * form value and a filtered action list. Changing the form afterwards leaves the task's copy
 * alone. Of two email actions only the first is kept, with the original order.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubmitUtilsTest {

    @Test
    public void taskHoldsSnapshotOfValuesAndActionsWithoutSecondEmail() {
        SFormValue form = new SFormValue("form");
        SValue name = new SValue("name");
        name.setTextValue("Ann");
        form.addControlValue(name);
        List<FormAction> actions = new ArrayList<>(Arrays.asList(new FormAction(FormAction.ACTION_TYPE_EMAIL),
                new FormAction(FormAction.ACTION_TYPE_DATA_SOURCE), new FormAction(FormAction.ACTION_TYPE_EMAIL)));

        FormSubmitTaskRecord task = SubmitUtils.compileSubmitTask(form, actions);
        // The form is cleared after submit; the queued task must keep what was submitted.
        name.setTextValue("");

        assertEquals("Ann", task.getFormValue().getValueByControlId("name").getTextValue());
        assertEquals("form", task.getFormValue().getControlId());
        // Three actions in, two kept: the second ACTION_TYPE_EMAIL is dropped, and email and data
        // source keep their order.
        assertEquals(2, task.getActions().getList().size());
        assertEquals(FormAction.ACTION_TYPE_EMAIL, task.getActions().getList().get(0).getActionType());
        assertEquals(FormAction.ACTION_TYPE_DATA_SOURCE, task.getActions().getList().get(1).getActionType());
        // The caller's list is not trimmed in place; the filtering works on the task's own list.
        assertEquals(3, actions.size());
    }
}
