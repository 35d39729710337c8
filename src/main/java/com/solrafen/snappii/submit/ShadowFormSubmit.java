package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.SubmitUtils;

/**
 * Submits a form's task without any UI: the task goes to the outgoing queue, then its actions run
 * quietly; what can't run now (offline) is sent later by the offline submit service.
 */
public class ShadowFormSubmit {

    private final UniversalForm form;

    public ShadowFormSubmit(UniversalForm form) {
        this.form = form;
    }

    public void submit(FormSubmitTaskRecord record) {
        // A task with no actions is neither queued nor run.
        if (record.getActions().getList().isEmpty()) {
            return;
        }
        Context context = SnappiiApplication.getContext();
        // The task is queued before it runs, so if it can't finish now it is still in the queue.
        // AsyncFormSubmit deletes it once no action is left.
        SubmitUtils.saveFormToOutgoing(context, record);
        // This is quiet and has no activity, so no progress is shown; reports go to a
        // SilentReportListener.
        new AsyncFormSubmit(context, record, true, new SilentReportListener(record.getFormValue())).execute();
    }
}
