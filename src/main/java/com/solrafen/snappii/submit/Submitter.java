/*
 * Turns a filled form value and its actions into a FormSubmitTaskRecord and sends it. The online
 * or offline route is chosen by connectivity at the moment submit is called. When the form allows
 * a report-format choice and an email copy will be sent, a dialog asks for Excel, PDF or both
 * before sending starts. The online route saves the record to outgoing and then submits it at once
 * with a visible report listener. The offline route sends simple datasource actions right away in
 * a separate record and queues the remaining actions to outgoing. A SubmissionListener hears when
 * submission starts, when it finishes, and when it should do its after-submit step.
 */
package com.solrafen.snappii.submit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.VisibleReportListener;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Submitter {

    private static final String TAG = Submitter.class.getSimpleName();

    private final Context context;
    private final Control control;
    private final SFormValue formValue;
    /**
     * Passed through unchanged to whichever implementation is built.
     */
    private int formType;
    private List<FormAction> formActions;

    /**
     * Must be set before submit, because getImplementation copies it into the implementation.
     * Setting it later does not reach a submission that has already started.
     */
    private SubmissionListener submissionListener;

    public Submitter(Context context, Control control, SFormValue formValue, int formType, List<FormAction> formActions) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
        this.formType = formType;

        this.formActions = formActions;
    }

    public void submit() {
        // When the form is in mode 2 with no datasource item, datasource actions are removed from
        // the compiled record before it is sent.
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(formValue, formActions);
        //if datasource action has been added but it has no item id afterward => remove such actions
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            ListIterator<FormAction> iterator = formSubmitTaskRecord.getActions().getList().listIterator();
            while (iterator.hasNext()) {
                FormAction action = iterator.next();
                if (action.isDataSourceAction()) {
                    iterator.remove();
                    Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }

        SubmitterImpl impl = getImplementation();
        // The record is attached before the format dialog can appear, because setReportFormat
        // writes into this record.
        impl.setFormSubmitRecord(formSubmitTaskRecord);

        if (needUserFormatChoice()) {
            askFormatAndStart(impl);
        } else {
            startSubmission(impl);
        }
    }

    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    private SubmitterImpl getImplementation() {
        SubmitterImpl impl;
        // Connectivity is checked once per submit; a drop in connection partway through does not
        // switch the route.
        if (Utils.isConnected()) {
            impl = new OnlineSubmitterImpl(context, control, formValue, formType);
        } else {
            impl = new OfflineSubmitterImpl(context, control, formValue, formType);
        }
        impl.setSubmissionListener(submissionListener);
        return impl;
    }

    /**
     * The dialog has only an OK button, so submission starts only when OK is pressed. The checked
     * position plus one is passed to fromValue: Excel at position 0 gives 1, PDF gives 2, and the
     * preselected Both at position 2 gives 3.
     */
    private void askFormatAndStart(final SubmitterImpl submitterImpl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));

        CharSequence[] variants = new CharSequence[]{
                Utils.getLocalString("xlsFormat", "Excel"),
                Utils.getLocalString("pdfFormat", "PDF"),
                Utils.getLocalString("bothFormat", "Both")
        };

        // No click listener is set here; the choice is read from the list view when OK is pressed.
        builder.setSingleChoiceItems(variants, 2, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView listView = alertDialog.getListView();
                int selectedPosition = listView.getCheckedItemPosition();
                submitterImpl.setReportFormat(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1));
                startSubmission(submitterImpl);

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * True only for a UniversalForm that allows a format choice and will send an email copy. With
     * sharing enabled in BY_INPUT_CHOICE mode, the copy is sent when the chosen boolean input's
     * value equals its yes value. Any other sharing mode always sends it. With sharing disabled,
     * the copy is sent when some EMAIL TextInput marked send-data-copy has a non-empty value.
     */
    private boolean needUserFormatChoice() {
        boolean result = false;
        boolean isSendEmailCopy = false;
        if (control instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) control;
            if (form.isAllowUserChooseFormat()) {
                if (form.isEnableFormReportSharing()) {
                    if (form.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
                        String inputId = form.getBooleanInputForChoiceId();
                        BooleanInput booleanInput = (BooleanInput) SnappiiApplication.getConfig().getControlById(inputId);
                        String value = formValue.getValueByControlId(inputId).getTextValue();
                        if (booleanInput.getYesValue().equals(value)) {
                            isSendEmailCopy = true;
                        }
                    } else {
                        isSendEmailCopy = true;
                    }
                } else {
                    List<Control> controls = control.getControls();
                    // The loop variable hides the field of the same name, and the first matching
                    // email input ends the search.
                    for (Control control : controls) {
                        if (control instanceof TextInput) {
                            TextInput textInput = (TextInput) control;
                            if (textInput.getDataType() == DataType.EMAIL && textInput.isSendDataCopy()) {
                                String controlId = control.getControlId();
                                SValue valueByControlId = formValue.getValueByControlId(controlId);
                                if (!valueByControlId.isEmpty()) {
                                    isSendEmailCopy = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isSendEmailCopy) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * onSubmissionStarted fires before the implementation begins, including when the start is
     * deferred until the dialog's OK.
     */
    private void startSubmission(SubmitterImpl submitterImpl) {
        fireSubmissionStarted();
        submitterImpl.submit();
    }

    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * onSubmissionFinished is called on both success and error paths. doAfterSubmit is called only
     * on the success paths.
     */
    public static interface SubmissionListener {

        void onSubmissionStarted();

        void onSubmissionFinished();

        void doAfterSubmit();

    }

    /**
     * Holds the state shared by both routes. setFormSubmitRecord must be called before submit or
     * setReportFormat, since both read the record.
     */
    private static abstract class SubmitterImpl {

        private Context context;
        private Control control;
        private SFormValue formValue;
        private int formType;

        private SubmissionListener submissionListener;

        private FormSubmitTaskRecord formSubmitRecord;

        public SubmitterImpl(Context context, Control control, SFormValue formValue, int formType) {
            this.context = context;
            this.control = control;
            this.formValue = formValue;
            this.formType = formType;
        }

        public abstract void submit();

        public void setSubmissionListener(SubmissionListener submissionListener) {
            this.submissionListener = submissionListener;
        }

        /**
         * Defaults to true for controls that are neither a UniversalForm nor a PDF form control.
         */
        protected boolean isShowMessages() {
            boolean showMessage = true;

            if (control instanceof UniversalForm) {
                UniversalForm control = (UniversalForm) this.control;
                showMessage = control.isShowMessages();
            } else if (PdfFormControl.isPdfFormControl(control)) {
                PdfFormControl control = PdfFormControl.getPdfControl(this.control);
                showMessage = control.isShowMessages();
            }

            return showMessage;
        }

        public void setFormSubmitRecord(FormSubmitTaskRecord formSubmitRecord) {
            this.formSubmitRecord = formSubmitRecord;
        }

        public void setReportFormat(FormSubmitTaskRecord.UserChosenReportType format) {
            formSubmitRecord.setUserChosenReportType(format);
        }

        protected FormSubmitTaskRecord getFormSubmitRecord() {
            return formSubmitRecord;
        }

        protected void fireSubmissionFinished() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        /**
         * Errors are reported through onSubmissionFinished as well. The callers of this method do
         * not follow it with doAfterSubmit.
         */
        protected void fireSubmissionError() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        protected void doAfterSubmit() {
            if (submissionListener != null) {
                submissionListener.doAfterSubmit();
            }
        }

        protected Context getContext() {
            return context;
        }

        protected Control getControl() {
            return control;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }

    }

    private static class OfflineSubmitterImpl extends SubmitterImpl {

        public OfflineSubmitterImpl(Context context, Control control, final SFormValue formValue, int formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            final FormSubmitTaskRecord formSubmitRecord = getFormSubmitRecord();
            Actions actions = formSubmitRecord.getActions();

            boolean hasSimpleDatasourceAction = false;
            boolean hasOtherActions = false;
            boolean hasPdfForm = false;

            // Records whether any value in the record is a PDF form value.
            for (SValue value : formSubmitRecord.getFormValue().getValues()) {
                if (value instanceof SPdfFormValue) {
                    hasPdfForm = true;
                }
            }

            // An action counts as a simple datasource action only if it is a datasource action not
            // in command mode. Every other action, including a command-mode datasource action,
            // counts as other.
            for (FormAction action : actions.getList()) {
                if (action.isDataSourceAction()
                        && !action.isUseCommandMode()) {
                    hasSimpleDatasourceAction = true;
                } else {
                    hasOtherActions = true;
                }
            }

            // The copy keeps datasource actions and command-mode actions, while the original loses
            // every datasource action. Only the copy is saved to outgoing here and sent at once,
            // and the original is left for processOtherActions.
            if (hasSimpleDatasourceAction && !hasPdfForm) {
                final FormSubmitTaskRecord dataSourceSubmitRecord = new FormSubmitTaskRecord(formSubmitRecord);
                clearActionsExceptDatasource(dataSourceSubmitRecord);
                removeDatasourceAction(formSubmitRecord);
                SubmitUtils.saveFormToOutgoing(getContext(), dataSourceSubmitRecord);

                Runnable afterDatasourceSubmit;
                // Whether remaining actions exist decides what runs after the datasource results
                // are handled: either finish the submission, or queue the rest with the PDF flag
                // false.
                if (!hasOtherActions) {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            fireSubmissionFinished();
                            doAfterSubmit();
                        }
                    };
                } else {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            processOtherActions(formSubmitRecord, true, false);
                        }
                    };
                }

                submitToDatasource(dataSourceSubmitRecord, afterDatasourceSubmit);
            } else {
                // With a PDF form, or with no simple datasource action, the whole record,
                // datasource actions included, goes through the queued path.
                processOtherActions(formSubmitRecord, hasOtherActions, hasPdfForm);
            }
        }

        /**
         * With neither other actions nor a PDF form nothing is saved or submitted, and the
         * submission finishes at once.
         */
        private void processOtherActions(final FormSubmitTaskRecord formSubmitRecord, final boolean hasOtherActions, final boolean hasPdfForm) {
            if (hasOtherActions || hasPdfForm) {
                // The record is saved to outgoing before the notice dialog. The dialog cannot be
                // cancelled, so the async submit starts only from its OK button.
                SubmitUtils.saveFormToOutgoing(getContext(), formSubmitRecord);
                if (isShowMessages()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app."))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // Pending datasource queries are allowed only when the form
                                    // has no PDF value.
                                    submitOffline(!hasPdfForm, true);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    submitOffline(!hasPdfForm, isShowMessages());
                }
            } else {
                fireSubmissionFinished();
                doAfterSubmit();
            }
        }

        /**
         * Removes actions that are neither datasource actions nor in command mode.
         */
        private void clearActionsExceptDatasource(FormSubmitTaskRecord dataSourceSubmitRecord) {
            for (Iterator<FormAction> iterator = dataSourceSubmitRecord.getActions().getList().iterator(); iterator.hasNext(); ) {
                FormAction action = iterator.next();
                if (!action.isDataSourceAction()
                        && !action.isUseCommandMode()) {
                    iterator.remove();
                }
            }
        }

        /**
         * Removes every datasource action, including command-mode ones.
         */
        private void removeDatasourceAction(FormSubmitTaskRecord formSubmitRecord) {
            for (Iterator<FormAction> iterator = formSubmitRecord.getActions().getList().iterator(); iterator.hasNext(); ) {
                FormAction action = iterator.next();
                if (action.isDataSourceAction()) {
                    iterator.remove();
                }
            }
        }

        /**
         * Runs on getFormSubmitRecord(), the original record. The finished and after-submit
         * callbacks fire right after the task is started, without waiting for it to end.
         */
        private void submitOffline(boolean allowPendingDatasourceQueries, boolean isQuiet) {
            new AsyncFormSubmit(getContext(), getFormSubmitRecord(), isQuiet)
                    .execute(allowPendingDatasourceQueries);

            fireSubmissionFinished();
            doAfterSubmit();
        }

        private void submitToDatasource(FormSubmitTaskRecord formSubmitTaskRecord, final Runnable afterSubmitRunnable) {
            // Results are handled with messages suppressed. When handling succeeds, the given
            // runnable runs if there is one; otherwise the submission finishes. A handling error
            // only fires the error callback.
            AsyncFormSubmit formSubmit = new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, null) {
                @Override
                public void onFormSubmitted(List<ActionResult> formSubmitResult) {
                    FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(OfflineSubmitterImpl.this.getContext(), OfflineSubmitterImpl.this.getControl(), formSubmitResult);
                    submitResultsHandler.setShowMessages(false);
                    submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            if (afterSubmitRunnable != null) {
                                afterSubmitRunnable.run();
                            } else {
                                fireSubmissionFinished();
                                doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            fireSubmissionError();
                        }
                    });
                    submitResultsHandler.handle(OfflineSubmitterImpl.this.getContext());
                }
            };

            formSubmit.execute();
        }

    }

    private static class OnlineSubmitterImpl extends SubmitterImpl {

        public OnlineSubmitterImpl(Context context, Control control, SFormValue formValue, int formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            // The record is saved to outgoing before it is submitted online.
            SubmitUtils.saveFormToOutgoing(getContext(), getFormSubmitRecord());
            runSubmitTaskOnline(getFormSubmitRecord());
        }

        private void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitRecord) {
            // Runs the after-submit step once results have been handled.
            runSubmitTaskOnline(formSubmitRecord, true);
        }

        protected void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord, final boolean doAfterSubmit) {
            final Control control = getControl();
            // A VisibleReportListener is attached only for a UniversalForm or a PDF form control;
            // any other control is submitted with a null listener.
            SharedReportListener reportListener = null;
            SFormValue formValue = getFormValue();
            if (control instanceof UniversalForm) {
                reportListener = new VisibleReportListener(getContext(), (UniversalForm) control, formValue);
            } else if (PdfFormControl.isPdfFormControl(control)) {
                reportListener = new VisibleReportListener(getContext(), PdfFormControl.getPdfControl(control), formValue);
            }

            AsyncFormSubmit formSubmit = new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, reportListener) {
                @Override
                public void onFormSubmitted(List<ActionResult> formSubmitResult) {
                    FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(OnlineSubmitterImpl.this.getContext(), control, formSubmitResult);
                    // Whether result messages are shown follows the control's own show-messages
                    // setting.
                    submitResultsHandler.setShowMessages(OnlineSubmitterImpl.this.isShowMessages());
                    submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            fireSubmissionFinished();
                            if (doAfterSubmit) {
                                doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            fireSubmissionError();
                        }
                    });
                    submitResultsHandler.handle(OnlineSubmitterImpl.this.getContext());
                }
            };

            formSubmit.execute();
        }

    }

}
