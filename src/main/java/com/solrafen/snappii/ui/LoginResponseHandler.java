/*
 * Turns the outcome of an asynchronous login request into what the user sees and what the listener
 * is told. A login for an activated account is recorded through LoginUtils with the stored
 * password and reported straight away. An unactivated account or any error is shown in a
 * non-cancelable dialog, and the listener is called from its button. Raw responses come in through
 * onSuccess and go to the inherited parser. Exceptions come in through onError: API errors are
 * routed by numeric code, and all other failures get a generic localized message.
 */
package com.solrafen.snappii.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class LoginResponseHandler extends BasicLoginResponseHandler implements AsyncHandler<String> {

    private static final String TAG = LoginResponseHandler.class.getSimpleName();
    private final String password;
    private final String email;

    /**
     * Builds every dialog and toast below, so it should be a context that can host dialogs while
     * the request is pending.
     */
    private Context context;

    public LoginResponseHandler(Context context, String email, String password, LoginResponseListener loginListener) {
        super(loginListener);
        this.context = context;
        this.password = password;
        this.email = email;
    }

    /**
     * Returns this same object, typed as the callback interface, so it can be passed to a request
     * call.
     */
    public AsyncHandler<String> getAsyncHandler() {
        return this;
    }

    @Override
    void onSuccessResult(UserLoginInfo userLoginInfo) {
        if (userLoginInfo.isActivated()) {
            LoginUtils.loginUser(userLoginInfo, password);
            notifyLoginHandled(userLoginInfo);
        } else {
            String message = Utils.getLocalString("errorMessageRegistrationEmail", "To protect your privacy, you must verify your email address first. When you registered an email was sent to you. Please click the activation link in that email.");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(Utils.getLocalString("signupSuccessWithConfirmationMessage", "Please verify your email."));
            alertBuilder.setMessage(message);
            // Because the dialog is not cancelable, back or outside taps cannot close it without
            // going through the listener call in OK.
            alertBuilder
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            notifyLoginHandled(UserLoginInfo.EMPTY_USER);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    void onErrorResult(int errorCode, String errorMessage, Exception exception) {
        if (exception instanceof SnappiiApiException) {
            handleError(errorCode, errorMessage, (SnappiiApiException) exception);
        } else {
            handleUnknownError(errorMessage);
        }
    }

    @Override
    public void onSuccess(String response) {
        parseResponse(response);
    }

    @Override
    public void onError(Exception e) {
        // API exceptions supply their own code and message. Anything else is logged and passed on
        // as code 0 with a null exception, which onErrorResult sends to the generic dialog.
        if (e instanceof SnappiiApiException) {
            SnappiiApiException typedException = (SnappiiApiException) e;
            int errorCode = typedException.getSnappiiCode();
            String errorMessage = typedException.getSnappiiMessage();
            onErrorResult(errorCode, errorMessage, typedException);
        } else {
            Log.e(TAG, e.getMessage(), e);
            String errorMessage = Utils.getLocalString("errorMessageLogin",
                    "Unable to login.  Please check that you have entered the correct email address and password");
            onErrorResult(0, errorMessage, null);
        }
    }

    private void handleError(int errorCode, String errorMessage, SnappiiApiException exception) {
        switch (errorCode) {
            // user not activated
            case 7:
                handleNotActivatedError();
                break;
            // user not found, server may suggest a corrected email
            case 30:
                handleDidYouMeanError(errorMessage, exception);
                break;
            default:
                // Looks up a localized text keyed by the code; for example, code 12 reads
                // CommandExceptionCode12 with an empty default. When that text is empty, the
                // server's own message is shown instead.
                final String localizedErrorMessage = Utils.getLocalString(
                        "CommandExceptionCode" + errorCode, "");
                handleUnknownError(StringUtils.isEmpty(localizedErrorMessage) ? errorMessage : localizedErrorMessage);
                break;
        }
    }

    private void handleDidYouMeanError(String errorMessage, SnappiiApiException exception) {
        final String localizedErrorMessage;
        // When the server puts a suggested address in the extended nodes, the Extended key for the
        // code is read, for example CommandExceptionCode30Extended, with the suggestion as an
        // extra argument. Otherwise the plain key is read, falling back to the server message.
        if (exception.getExtendedNodes().containsKey("didYouMean")) {
            // The cast assumes the didYouMean value is a String; any other type throws
            // ClassCastException.
            String correctionEmail = (String) exception.getExtendedNodes().get("didYouMean");
            localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode() + "Extended",
                    errorMessage , correctionEmail);

    } else {
            localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode(), errorMessage);
        }
        handleUnknownError(localizedErrorMessage);
    }

    /**
     * Offers to resend the activation email to the stored address. Either button reports onError
     * to the listener. Resend does so right after starting the request and does not wait for its
     * result, which is shown only as a toast.
     */
    private void handleNotActivatedError() {
        String message = Utils.getLocalString("errorMessageRegistrationEmail", "To protect your privacy, you must verify your email address first. When you registered an email was sent to you. Please click the activation link in that email.");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("Resend", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    NewSnappiiRequestor.getSharedInstance().resendEmailConfirmation(email, new AsyncHandler<String>() {

                        @Override
                        public void onSuccess(String result) {
                            Toast.makeText(context, "Confirmation email has been sent successfully. Check your email",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(Exception error) {
                            Toast.makeText(context, "Resend email confirmation error", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    // A failure to start the resend request is only logged, and the listener is
                    // still notified below.
                    Log.e(TAG, e.getMessage(), e);
                }
                notifyErrorHandled();
            }
        });
        alertBuilder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                notifyErrorHandled();
            }
        });
        alertBuilder.show();
    }

    /**
     * Shows the message under a login-error title. Since the dialog is not cancelable, OK is the
     * only way out, and it reports onError.
     */
    private void handleUnknownError(String error) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(Utils.getLocalString("loginErrorTitle", "Login Error"));
        alertBuilder.setMessage(error);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                notifyErrorHandled();
            }
        });

        alertBuilder.show();
    }

    /**
     * getLoginListener returns the listener given to the base class in the constructor.
     */
    private void notifyErrorHandled() {
        getLoginListener().onError();
    }

    private void notifyLoginHandled(UserLoginInfo userInfo) {
        getLoginListener().onLogin(userInfo);
    }
}
