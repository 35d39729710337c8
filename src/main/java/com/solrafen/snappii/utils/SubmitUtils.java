package com.solrafen.snappii.utils;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds submit tasks: the actions a form runs on submit, and the task that carries a snapshot of
 * the form's values with those actions to the submitter and the outgoing queue.
 */
public final class SubmitUtils {

    private static final String TAG = SubmitUtils.class.getSimpleName();

    private SubmitUtils() {
    }

    /**
     * The submit actions of the control a form shows: a container's wrapped control counts, PDF
     * forms give theirs; other controls have none.
     */
    public static List<FormAction> getFormAction(Control control) {
        // Only one level of wrapping is unwrapped.
        if (control != null && control.isControlContainer() && control.getWrappedControl() != null) {
            control = control.getWrappedControl();
        }
        // This runs after unwrapping, so a PDF form inside a container is still found.
        if (PdfFormControl.isPdfFormControl(control)) {
            control = PdfFormControl.getPdfControl(control);
        }
        if (control instanceof UniversalForm) {
            return getFormAction((UniversalForm) control);
        }
        // A new, modifiable list, never null.
        return new ArrayList<>();
    }

    /**
     * A copy of the form's actions without a second email action. A login or sign-up form logs in
     * or signs up on submit even when its config lists no such action.
     */
    public static List<FormAction> getFormAction(UniversalForm form) {
        List<FormAction> actions = new ArrayList<>();
        if (form.getActions() != null) {
            actions.addAll(form.getActions());
        }
        // Runs before the login or sign-up action is added, so the added action is never removed
        // by this step.
        FormAction.removeDoubleAction(actions);
        // else-if: a form that is both a login and a sign-up control gets only the login action.
        if (form instanceof LoginControl && !hasAction(actions, FormAction.ACTION_TYPE_LOGIN)) {
            actions.add(new FormAction(FormAction.ACTION_TYPE_LOGIN));
        } else if (form instanceof SignUpControl && !hasAction(actions, FormAction.ACTION_TYPE_SIGN_UP)) {
            actions.add(new FormAction(FormAction.ACTION_TYPE_SIGN_UP));
        }
        return actions;
    }

    private static boolean hasAction(List<FormAction> actions, String actionType) {
        for (FormAction action : actions) {
            // Calling equals on the constant type copes with actions whose type is null.
            if (actionType.equals(action.getActionType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The task holds a copy of the form value, so clearing or editing the form after submit does
     * not change what is sent, and its own list of the actions (without a second email action).
     */
    public static FormSubmitTaskRecord compileSubmitTask(SFormValue formValue, List<FormAction> formActions) {
        // The clone keeps the same control id. formValue must not be null.
        SFormValue snapshot = formValue.clone(formValue.getControlId());
        List<FormAction> actions = new ArrayList<>();
        // Null actions give a task with no actions.
        if (formActions != null) {
            actions.addAll(formActions);
        }
        FormAction.removeDoubleAction(actions);
        return new FormSubmitTaskRecord(snapshot, new Actions(actions));
    }

    /**
     * Stores the task in the outgoing queue, or updates it there; the offline submit service sends
     * what is still unfinished.
     */
    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord record) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.save(record);
        } catch (SQLException e) {
            Log.e(TAG, "Can't save the form to the outgoing queue", e);
        } finally {
            // The helper is closed whether the save succeeds or fails.
            helper.close();
        }
    }
}
