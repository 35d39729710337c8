/*
 * Sets each report's missing form id to the form's id, then decides whether the reports are only
 * saved or also opened. The two constructors allow only a UniversalForm or a PdfFormControl as the
 * form, which the cast in onReportsReceived relies on. A UniversalForm's choice comes from its
 * sharing switch and mode. The "by input choice" mode reads the submitted form value, and the "by
 * user choice" modes wait for a dialog answer before anything is downloaded. Every report then
 * gets its own SharedReportDownloadTask with the same action set, always including SAVE.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * For submissions the user watches: each report is downloaded with a progress dialog and noted in
 * the reports data source, and opened as the form's report sharing says: always; when the user
 * agrees ("by user choice", "save, optional view"); when the form's chosen boolean input is set
 * to yes ("by input choice"); or never ("save", "none", sharing off). A PDF form's report is
 * always opened.
 */
public class VisibleReportListener implements SharedReportListener {

    /**
     * Shows the question dialog and is handed to each download task.
     */
    private final Context context;
    /**
     * Held as Control but set only through the two typed constructors, so it is always a
     * UniversalForm or a PdfFormControl.
     */
    private final Control form;
    /**
     * May be null, and isYesChosen then returns false, so the reports are only saved.
     */
    private final SFormValue formValue;

    public VisibleReportListener(Context context, UniversalForm form, SFormValue formValue) {
        this.context = context;
        this.form = form;
        this.formValue = formValue;
    }

    public VisibleReportListener(Context context, PdfFormControl form, SFormValue formValue) {
        this.context = context;
        this.form = form;
        this.formValue = formValue;
    }

    @Override
    public void onReportsReceived(final List<SharedReport> reports) {
        // Ids are filled in before any branch, so every download path below sees a form id.
        for (SharedReport report : reports) {
            if (report.formId == null) {
                report.formId = form.getControlId();
            }
        }
        // A PDF form returns early without reading any sharing settings.
        if (form instanceof PdfFormControl) {
            download(reports, true);
            return;
        }
        UniversalForm universalForm = (UniversalForm) form;
        // With sharing switched off, the mode is NONE even if a mode is configured.
        UniversalForm.FormReportSharingMode mode = universalForm.isEnableFormReportSharing()
                ? universalForm.getFormReportSharingMode() : UniversalForm.FormReportSharingMode.NONE;
        // A switch on a null enum throws NullPointerException, so a missing mode also falls back
        // to NONE.
        if (mode == null) {
            mode = UniversalForm.FormReportSharingMode.NONE;
        }
        switch (mode) {
            case ALWAYS:
                download(reports, true);
                break;
            case BY_INPUT_CHOICE:
                // VIEW is added only when the chosen boolean input holds its yes value.
                download(reports, isYesChosen(universalForm.getBooleanInputForChoiceId()));
                break;
            case BY_USER_CHOICE:
            // Both modes ask the user; the download does not start until a button is pressed.
            case SAVE_OPTIONAL_VIEW:
                askToView(reports, universalForm.getReportDialogText());
                break;
            // NONE and every other mode only save.
            default:
                download(reports, false);
                break;
        }
    }

    private boolean isYesChosen(String inputId) {
        // True only when the id names a BooleanInput and the form holds a value whose text equals
        // the input's yes value exactly. For example, a yes value "Yes" against an entered "yes"
        // gives false, because the comparison is case-sensitive. A missing control or value also
        // gives false.
        Control control = SnappiiApplication.getConfig().getControlById(inputId);
        SValue value = formValue != null ? formValue.getValueByControlId(inputId) : null;
        return control instanceof BooleanInput && value != null
                && ((BooleanInput) control).getYesValue().equals(value.getTextValue());
    }

    private void askToView(final List<SharedReport> reports, String text) {
        // The dialog cannot be cancelled, so one of the two buttons always starts the downloads. A
        // blank configured text falls back to the default question.
        new AlertDialog.Builder(context)
                .setMessage(StringUtils.defaultIfBlank(text, Utils.getLocalString("viewReportQuestion", "Do you want to view the report?")))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(reports, true);
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(reports, false);
                    }
                })
                .show();
    }

    private void download(List<SharedReport> reports, boolean view) {
        // One action set is built and shared by all tasks of this call.
        Set<SharedReport.Action> actions = view ? EnumSet.of(SharedReport.Action.SAVE, SharedReport.Action.VIEW)
                : EnumSet.of(SharedReport.Action.SAVE);
        for (SharedReport report : reports) {
            new SharedReportDownloadTask(context, report, actions, true).execute();
        }
    }
}
