/*
 * Lets the signed-in user change their name, email and password in a dialog, and sends the change
 * to the server. onCreate makes a NewSnappiiRequestor, which onDestroy releases. onCreateView
 * fills the name and email fields from the application's current user info, sets localized labels
 * and wires the Save button. Save validates the input locally, then calls getUpdateUser with a
 * LoginResponseHandler. On success its listener closes the dialog and notifies an optional
 * LoginListener; on error it re-enables the form.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

public class UpdateUserFragment extends DialogFragment {

    private static final String TAG = UpdateUserFragment.class.getName();

    private NewSnappiiRequestor requestor;
    EditText txtUserName;
    EditText txtEmail;
    Config config = null;
    Button btnSave = null;
    /**
     * Receives the new login info after a successful update; when null, only the success toast
     * appears.
     */
    private LoginListener loginListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = new NewSnappiiRequestor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View mainView = inflater.inflate(R.layout.update_user, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Any exception while building the form is logged and the view is still returned, possibly
        // with some fields or labels unset.
        try {
            config = SnappiiApplication.getConfig();
            btnSave = (Button) mainView.findViewById(R.id.btn_save);

            btnSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    Utils.hideKeyboard(view.getContext(), view);
                    // Disabling the button and cancellation blocks a second submit or closing the
                    // dialog while the request is pending. A validation failure and the onError
                    // callback both turn them back on.
                    view.setEnabled(false);
                    UpdateUserFragment.this.setCancelable(false);
                    String password = ((TextView) mainView.findViewById(R.id.txt_signup_password)).getText().toString();
                    String verifyPassword = ((TextView) mainView.findViewById(R.id.txt_signup_verify_password)).getText().toString();
                    // The current password is not part of the local check; it is only sent with
                    // the request.
                    String currentPassword = ((TextView) mainView.findViewById(R.id.txt_current_password)).getText().toString();
                    String email = ((TextView) mainView.findViewById(R.id.txt_signup_email)).getText().toString();
                    String userName = ((TextView) mainView.findViewById(R.id.txt_signup_username)).getText().toString();

                    // An empty string means the input passed; any other text is the message shown
                    // to the user.
                    final String errorMessage = LoginUtils.validateUserCredentials(email, userName, password, verifyPassword);
                    if (!errorMessage.isEmpty()) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        view.setEnabled(true);
                        UpdateUserFragment.this.setCancelable(true);
                        return;
                    }

                    // The handler receives the new email and password, and its listener decides
                    // what happens after the server replies.
                    LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), email, password,
                            new BasicLoginResponseHandler.LoginResponseListener() {

                                @Override
                                public void onLogin(UserLoginInfo userLoginInfo) {
                                    // Closes the dialog before the toast and the listener call;
                                    // the English text is passed as the second argument to the
                                    // localized string lookup.
                                    dismiss();
                                    Toast.makeText(getActivity(), Utils.getLocalString("updateLoginSuccessMessage", "Your profile was updated successfully."), Toast.LENGTH_LONG).show();
                                    if (loginListener != null) {
                                        loginListener.onLogin(userLoginInfo);
                                    }
                                }

                                @Override
                                public void onError() {
                                    view.setEnabled(true);
                                    UpdateUserFragment.this.setCancelable(true);
                                }
                            });
                    try {
                        // Sends the current user's id together with the new values; an exception
                        // thrown while starting the request is only logged.
                        requestor.getUpdateUser(SnappiiApplication.getInstance().getUserInfo().getId(), email, userName,
                                password, currentPassword, loginResponseHandler.getAsyncHandler());
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });

            // Fields start with the stored name and email so the user edits the current values.
            txtUserName = (EditText) mainView.findViewById(R.id.txt_signup_username);
            txtUserName.setText(SnappiiApplication.getInstance().getUserInfo().getName());
            txtEmail = (EditText) mainView.findViewById(R.id.txt_signup_email);
            txtEmail.setText(SnappiiApplication.getInstance().getUserInfo().getEmail());

            localize(mainView);

        } catch (Exception exc) {
            Log.e(TAG, "On update user form", exc);
        }

        return mainView;
    }

    private void localize(View view) {
        // Labels are matched by id, not by number order: textView4 gets the old-password text and
        // textView5 the verify-password text.
        TextView txtUserLabel = (TextView) view.findViewById(R.id.textView1);
        txtUserLabel.setText(Utils.getLocalString("userNamePlaceholder"));
        TextView txtEmailLabel = (TextView) view.findViewById(R.id.textView2);
        txtEmailLabel.setText(Utils.getLocalString("emailAddressPlaceholder"));
        TextView txtNewPasLabel = (TextView) view.findViewById(R.id.textView3);
        txtNewPasLabel.setText(Utils.getLocalString("newPasswordPlaceholder"));
        TextView txtVerPasLabel = (TextView) view.findViewById(R.id.textView5);
        txtVerPasLabel.setText(Utils.getLocalString("newPasswordVerifyPlaceholder"));
        TextView txtOldPasLabel = (TextView) view.findViewById(R.id.textView4);
        txtOldPasLabel.setText(Utils.getLocalString("oldpasswordPlaceholder"));

        // btnSave must already be assigned, which onCreateView does before calling this method.
        btnSave.setText(Utils.getLocalString("saveButton"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the requestor made in onCreate, after the superclass teardown.
        requestor.destroy();
    }

}
