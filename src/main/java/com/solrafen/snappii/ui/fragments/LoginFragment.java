/*
 * Builds a login dialog in code and sends a built-in login, a consumer-specific login or a sign-up
 * request through the shared requestor. The arguments stored by newInstance decide the login path:
 * a non-blank operation name selects the consumer command and leaves out the sign-up button. One
 * main button serves both login and sign-up, and the signUpMode flag chooses between them;
 * setSignUpMode flips that flag and also changes field visibility and button labels. Both request
 * kinds share createResponseHandler, which dismisses the dialog on success and calls
 * setBusy(false) on error. The listener must be set before a response arrives, or the user is not
 * passed on.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The built-in login dialog: e-mail and password, "Forgot password" and, when the app allows
 * general registration, sign-up (name and password verification). A login button of an external
 * consumer logs in through that consumer's operation. The listener hears of a logged-in user.
 */
public class LoginFragment extends DialogFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back by isCustomLogin and login.
     */
    private static final String ARG_OPERATION = "operationName";
    private static final String ARG_CONSUMER = "consumerId";

    /**
     * May stay null; a successful login then only closes the dialog.
     */
    private LoginListener loginListener;
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView, so the
     * forgot-password listener built there gets a non-null requestor.
     */
    private NewSnappiiRequestor requestor;

    /**
     * All of these are created in onCreateView. The name and verify fields start hidden and are
     * shown only in sign-up mode.
     */
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText verifyPasswordInput;
    private Button loginButton;
    private Button signUpButton;
    /**
     * False by default; the main button's click reads it to choose between signUp and login.
     */
    private boolean signUpMode;

    /**
     * Passing a null or blank operation name gives the built-in login; for example,
     * newInstance(null, null) makes isCustomLogin return false.
     */
    public static LoginFragment newInstance(String operationName, String consumerId) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OPERATION, operationName);
        args.putString(ARG_CONSUMER, consumerId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = NewSnappiiRequestor.getSharedInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, so the title is set only
        // when a dialog exists.
        if (getDialog() != null) {
            getDialog().setTitle(Utils.getLocalString("loginTitle", "Log in"));
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, and the cast truncates: density 2.0 gives 32 px, and density
        // 1.5 gives 24 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        // Fields are added in call order, so from top to bottom the screen shows name, email,
        // password and verify password.
        nameInput = addInput(layout, Utils.getLocalString("userNamePlaceholder", "Name"), InputType.TYPE_CLASS_TEXT);
        nameInput.setVisibility(View.GONE);
        emailInput = addInput(layout, Utils.getLocalString("emailAddressPlaceholder", "Email"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = addInput(layout, Utils.getLocalString("passwordPlaceholder", "Password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        verifyPasswordInput = addInput(layout, Utils.getLocalString("passwordVerifyPlaceholder", "Verify password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        verifyPasswordInput.setVisibility(View.GONE);

        loginButton = new Button(getActivity());
        loginButton.setText(Utils.getLocalString("loginButton", "Log in"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first, then runs whichever action the current mode
                // selects.
                Utils.hideKeyboard(v.getContext(), v);
                if (signUpMode) {
                    signUp();
                } else {
                    login();
                }
            }
        });
        layout.addView(loginButton);

        Button forgotButton = new Button(getActivity());
        forgotButton.setText(Utils.getLocalString("forgotPasswordButton", "Forgot password"));
        // The listener receives the email field itself together with the shared requestor.
        forgotButton.setOnClickListener(new ForgotPasswordListener(emailInput, requestor));
        layout.addView(forgotButton);

        // With sign-up disabled or a custom login, signUpButton stays null. setSignUpMode runs
        // only from that button's click, so it never meets the null button.
        if (LoginUtils.isSignUpEnabled() && !isCustomLogin()) {
            signUpButton = new Button(getActivity());
            signUpButton.setText(Utils.getLocalString("signupButton", "Sign up"));
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSignUpMode(!signUpMode);
                }
            });
            layout.addView(signUpButton);
        }
        return layout;
    }

    /**
     * Each new field is appended to the end of the layout and is single-line.
     */
    private EditText addInput(LinearLayout layout, String hint, int inputType) {
        EditText input = new EditText(getActivity());
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        layout.addView(input);
        return input;
    }

    /**
     * The two buttons swap labels: in sign-up mode the main button reads "Sign up" and the toggle
     * offers "Log in" to go back.
     */
    private void setSignUpMode(boolean signUpMode) {
        this.signUpMode = signUpMode;
        nameInput.setVisibility(signUpMode ? View.VISIBLE : View.GONE);
        verifyPasswordInput.setVisibility(signUpMode ? View.VISIBLE : View.GONE);
        loginButton.setText(signUpMode ? Utils.getLocalString("signupButton", "Sign up")
                : Utils.getLocalString("loginButton", "Log in"));
        signUpButton.setText(signUpMode ? Utils.getLocalString("loginButton", "Log in")
                : Utils.getLocalString("signupButton", "Sign up"));
    }

    private boolean isCustomLogin() {
        // True only for a non-blank operation name; an operation of " " counts as blank and
        // selects the built-in login.
        return getArguments() != null && StringUtils.isNotBlank(getArguments().getString(ARG_OPERATION));
    }

    private void login() {
        // The email is trimmed but the password is not, so spaces inside the password are sent
        // unchanged.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The custom path checks only the password, while the built-in path checks email and
        // password together. An empty string means no error was found.
        String error = isCustomLogin() ? LoginUtils.validatePasswordEntered(password)
                : LoginUtils.validateUserCredentials(email, password);
        // When the checks so far passed but the email is blank, the email rule runs on its own. On
        // the custom path this is the only email check.
        if (StringUtils.isBlank(email) && error.isEmpty()) {
            error = LoginUtils.validateUserEmail(email);
        }
        if (!error.isEmpty()) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            return;
        }
        // Runs after validation, so an input mistake is reported before a missing connection.
        if (!checkConnection()) {
            return;
        }
        // From here on, every failure must undo the busy state: either the catch below or the
        // handler's onError re-enables the dialog.
        setBusy(true);
        Config config = SnappiiApplication.getConfig();
        String appDbId = String.valueOf(config.getAppDbId());
        // The handler is built once with the entered credentials and serves whichever command is
        // sent below.
        LoginResponseHandler handler = createResponseHandler(email, password);
        try {
            // The consumer command also carries the operation and consumer id taken from the
            // arguments.
            if (isCustomLogin()) {
                CustomUserLoginCommand command = new CustomUserLoginCommand.Builder(email, password)
                        .setOperation(getArguments().getString(ARG_OPERATION))
                        .setConsumerId(getArguments().getString(ARG_CONSUMER))
                        .setAppDbId(appDbId)
                        .setDeviceId(Utils.getDeviceId())
                        .build();
                requestor.doCustomUserLogin(command, handler.getAsyncHandler());
            } else {
                UserLoginCommand command = new UserLoginCommand.Builder(email, password)
                        .setAppDbId(appDbId)
                        .setDeviceId(Utils.getDeviceId())
                        .build();
                requestor.doUserLogin(command, handler.getAsyncHandler());
            }
        } catch (Exception e) {
            // If building or sending the command throws, the handler may never be called, so the
            // busy state is cleared here.
            Log.e(TAG, "Login request failed", e);
            setBusy(false);
        }
    }

    private void signUp() {
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The four-argument check also covers the name and the repeated password, which is passed
        // untrimmed like the password.
        String error = LoginUtils.validateUserCredentials(email, name, password, verifyPasswordInput.getText().toString());
        if (!error.isEmpty()) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            return;
        }
        if (!checkConnection()) {
            return;
        }
        setBusy(true);
        try {
            // Every optional profile field is sent as null. The response goes through the same
            // handler as a login, so a successful sign-up ends in the same onLogin path.
            requestor.signupUser(email, password, name, null, null, null, null, null, null, null,
                    SnappiiApplication.getConfig().getAppId(), createResponseHandler(email, password).getAsyncHandler());
        } catch (Exception e) {
            Log.e(TAG, "Sign-up request failed", e);
            setBusy(false);
        }
    }

    private boolean checkConnection() {
        // Shows the no-connection toast and returns false, and the caller then stops without
        // sending anything.
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void setBusy(boolean busy) {
        // Only the main button and cancelling are blocked; the forgot-password and sign-up toggle
        // buttons stay usable while a request runs.
        loginButton.setEnabled(!busy);
        setCancelable(!busy);
    }

    /**
     * The response handler logs an activated user in; the dialog then closes and the listener
     * hears of the user. An account still to be verified only closes the dialog.
     */
    private LoginResponseHandler createResponseHandler(String email, String password) {
        return new LoginResponseHandler(getActivity(), email, password, new BasicLoginResponseHandler.LoginResponseListener() {
            @Override
            public void onLogin(UserLoginInfo userInfo) {
                // The response can arrive after the activity has saved its state, and plain
                // dismiss() would then throw IllegalStateException.
                dismissAllowingStateLoss();
                // The listener is skipped when none is set, or when the user info is null or
                // EMPTY_USER.
                if (loginListener != null && userInfo != null && !userInfo.equals(UserLoginInfo.EMPTY_USER)) {
                    loginListener.onLogin(userInfo);
                }
            }

            @Override
            public void onError() {
                // Re-enables the main button and cancelling so the user can try again.
                setBusy(false);
            }
        });
    }
}
