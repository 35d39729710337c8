/*
 * Turns the results of a form submission into user feedback and a callback on HandleListener. The
 * constructor scans the results once: the first failed result becomes the error result, and the
 * last login/signup result is remembered. handle() then takes one path in priority order:
 * login/signup result, then error, then the first non-blank html, message or url response, then a
 * generic success toast. Each path leads to onHandled or onError on the listener. Dialogs and
 * toasts appear only after setShowMessages(true), and the listener must be set before handle() for
 * callbacks to arrive.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormSubmitResultsHandler {

    /**
     * Used only for the success toast; dialogs and the login handler use the context passed to
     * handle().
     */
    private final Context context;
    /**
     * First unsuccessful result found by init(); null when every result succeeded.
     */
    private ActionResult errorResult = null;
    /**
     * Last LoginSignupActionResult in the list; when present it takes priority over the error
     * path, even if another result failed.
     */
    private LoginSignupActionResult loginSignupActionResult = null;
    private final Control formControl;
    private final List<ActionResult> submitResults;
    private HandleListener handleListener;
    private boolean wasLoggedIn = false;
    /**
     * When false, handle() shows nothing and only notifies the listener.
     */
    private boolean isShowMessages = false;

    /**
     * The error and login results are computed once here by init(), not on each handle() call.
     */
    public FormSubmitResultsHandler(final Context context, Control formControl, final List<ActionResult> results) {
        this.context = context;
        this.submitResults = results;
        this.formControl = formControl;
        init();
    }

    public void setShowMessages(boolean isShowMessages) {
        this.isShowMessages = isShowMessages;
    }

    public void setHandleListener(HandleListener handleListener) {
        this.handleListener = handleListener;
    }

    public void handle(final Context context) {
        if (loginSignupActionResult != null) {
            LoginResponseHandler loginResponseHandler = new LoginResponseHandler(
                    context,
                    loginSignupActionResult.getEmail(),
                    loginSignupActionResult.getPassword(), new BasicLoginResponseHandler.LoginResponseListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    if (isShowMessages) {
                        showSuccessfulMessage(loginSignupActionResult.getResult());
                    }
                }

                @Override
                public void onError() {

                }
            });
            // The login response is processed synchronously, and the success toast comes only from
            // onLogin when messages are enabled. The listener outcome depends on the action
            // result's own isSuccess flag, not on what the login handler reports.
            loginResponseHandler.handleSyncLogin(loginSignupActionResult.getRawResult());
            if (loginSignupActionResult.isSuccess()) {
                notifyHandled();
            } else {
                notifyError();
            }
        } else if (errorResult != null) {
            handleError(context);
        } else {
            if (isShowMessages) {
                final AlertDialog.Builder resultDialog = new AlertDialog.Builder(context).setCancelable(false);
                boolean customResultShown = false;

                // Only the first result with a non-blank html, message or url response is shown
                for (ActionResult result : submitResults) {
                    final String responseType = result.getResponseType();
                    final String strResult = result.getResult();
                    // html and url responses open a web-view form with control id "web-item"
                    // pushed on the form manager, and the listener is notified at once.
                    if ("html".equals(responseType)) {
                        if (StringUtils.isNotBlank(strResult)) {
                            SFormValue formValue = new SFormValue("html-button");
                            SWebViewValue value = new SWebViewValue();
                            value.setControlId("web-item");
                            value.setHtml(strResult);
                            formValue.addControlValue(value);
                            SnappiiApplication.getFormManager().pushForm(formValue);
                            customResultShown = true;
                            notifyHandled();
                            break;
                        }
                    } else if ("message".equals(responseType)) {
                        // For a message, the listener is notified only when the user taps OK on
                        // the non-cancelable dialog, not when it is shown.
                        if (StringUtils.isNotBlank(strResult)) {
                            resultDialog.setTitle(getTitle(result.getActionType()))
                                    .setMessage(strResult)
                                    .setPositiveButton(Utils.getLocalString("okButton"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    notifyHandled();

                                                }
                                            }).create().show();
                            customResultShown = true;
                            break;
                        }
                    } else if ("url".equals(responseType)) {
                        if (StringUtils.isNotBlank(strResult)) {
                            SFormValue formValue = new SFormValue("html-button");
                            SWebViewValue value = new SWebViewValue();
                            value.setControlId("web-item");
                            value.setUrl(strResult);
                            formValue.addControlValue(value);
                            SnappiiApplication.getFormManager().pushForm(formValue);
                            customResultShown = true;
                            notifyHandled();
                            break;
                        }
                    }
                }
                // Reached when no result had a non-blank response of a known type, including an
                // empty results list.
                if (!customResultShown) {
                    showSuccessfulMessage(Utils.getLocalString(context, "formSubmissionSuccessMessage", R.string.formSubmissionSuccessMessage));
                    notifyHandled();
                }
            } else {
                notifyHandled();
            }
        }
    }

    /**
     * A null action type is treated as submitByDatasource; serverRequest gets its own title, and
     * every other type shares the form submission title.
     */
    private String getTitle(String actionType) {
        if (actionType == null) {
            actionType = "submitByDatasource";
        }

        final String title;
        switch (actionType) {
            case "serverRequest":
                title = Utils.getLocalString("Web_post");
                break;
            case "submitByDatasource":
            default:
                title = Utils.getLocalString("formSubmissionTitle");
                break;
        }
        return title;
    }

    private void notifyError() {
        if (handleListener != null) {
            handleListener.onError();
        }
    }

    /**
     * Takes the message from the form control first, UniversalForm and then PdfFormControl, and
     * falls back to the given text only when the control yields a blank one.
     */
    private void showSuccessfulMessage(String message) {
        String successfulMessage = "";
        if (StringUtils.isBlank(successfulMessage) && formControl instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) formControl;
            successfulMessage = universalForm.getSuccessfulSubmitMessage();
        }
        if (StringUtils.isBlank(successfulMessage) && PdfFormControl.isPdfFormControl(formControl)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(formControl);
            successfulMessage = pdfFormControl.getSuccessfulSubmitMessage();
        }
        if (StringUtils.isBlank(successfulMessage)) {
            successfulMessage = message;
        }
        Toast.makeText(context, successfulMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Example: for results [ok, failA, login(ok), failB], errorResult is failA and
     * loginSignupActionResult is the login result, so handle() takes the login path.
     */
    private void init() {
        errorResult = null;
        loginSignupActionResult = null;
        for (ActionResult result : submitResults) {
            if (!result.isSuccess() && errorResult == null) {
                errorResult = result;
            }
            if (result instanceof LoginSignupActionResult) {
                loginSignupActionResult = (LoginSignupActionResult) result;
            }
        }

    }

    private void notifyHandled() {
        if (handleListener != null) {
            handleListener.onHandled();
        }
    }

    /**
     * The listener is notified before the dialog appears, and dismissing the dialog triggers no
     * further callback; the dialog shows the failing result's text as its message.
     */
    private void handleError(Context context) {
        notifyError();
        if (isShowMessages) {
            final AlertDialog.Builder resultDialog = new AlertDialog.Builder(context).setCancelable(false);
            resultDialog.setTitle(Utils.getLocalString("formSubmissionErrorTitle"))
                    .setMessage(errorResult.getResult())
                    .setPositiveButton(Utils.getLocalString("okButton"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }

    /**
     * onHandled follows the success paths, and for message responses only after the dialog is
     * dismissed. onError follows a failed login/signup result or any other failed result.
     */
    public interface HandleListener {
        void onHandled();

        void onError();
    }
}
