package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks of this package as the form submit runs them: turning PDF form values into uploaded
 * PDFs before the actions, and the card actions.
 */
public final class FormTasks {

    private FormTasks() {
    }

    /** True when the form holds a PDF form value, which must be made into a PDF first. */
    public static boolean needPreparePdf(SFormValue formValue) {
        return PreparePdfTask.needPrepare(formValue);
    }

    /** Uploads the form's PDF form values and submits them; runs on the calling thread. */
    public static PdfResult preparePdf(SFormValue formValue) {
        // A null logger means no upload progress is reported.
        PreparePdfTask task = new PreparePdfTask(formValue, null, false);
        task.run();
        // A task with no reports gives an empty list, so PdfResult.getReports is never null.
        return new PdfResult(task.isSuccessfullyFinished(), task.getActionResult(),
                task.hasReports() ? task.getReports() : new ArrayList<SharedReport>());
    }

    /** Runs a card action (add or edit a saved card); runs on the calling thread. */
    public static ActionResult runCardAction(Config config, FormAction action, SFormValue formValue) {
        SendToStripeTask task;
        if (FormAction.ACTION_TYPE_EDIT_CARD.equals(action.getActionType())) {
            task = new EditCardInStripeTask(config, action, formValue);
        } else if (FormAction.ACTION_TYPE_ADD_CARD.equals(action.getActionType())) {
            task = new AddStripeCardTask(config, action, formValue);
        } else {
            // AsyncFormSubmit calls this only for add-card and edit-card actions; any other type
            // throws.
            throw new IllegalArgumentException("Not a card action: " + action.getActionType());
        }
        task.run();
        ActionResult result = task.getActionResult();
        // A task that set no result gives a bare result carrying only its success flag.
        if (result == null) {
            result = new ActionResult();
            result.setSuccess(task.isSuccessfullyFinished());
        }
        // The action type is set on every result, including the task's own, so the caller can tell
        // which action it belongs to.
        result.setActionType(action.getActionType());
        return result;
    }

    /** What the PDF preparation gave: success, the failure's result, and the shared reports. */
    public static class PdfResult {
        private final boolean success;
        private final ActionResult actionResult;
        private final List<SharedReport> reports;

        PdfResult(boolean success, ActionResult actionResult, List<SharedReport> reports) {
            this.success = success;
            this.actionResult = actionResult;
            this.reports = reports;
        }

        public boolean isSuccess() {
            return success;
        }

        public ActionResult getActionResult() {
            // When the task gave no result, each call builds a new one from the success flag.
            ActionResult result = actionResult != null ? actionResult : new ActionResult();
            if (actionResult == null) {
                result.setSuccess(success);
            }
            // A failure always carries a message; the generic PDF message is used when none was
            // set.
            if (!result.isSuccess() && result.getResult() == null) {
                result.setResult(Utils.getLocalString("pdfFormSubmitErrorMessage", "The PDF form could not be sent."));
            }
            return result;
        }

        public List<SharedReport> getReports() {
            return reports;
        }
    }
}
