/*
 * Sends a forgot-password request for an e-mail address taken either from a plain text field or
 * from the login e-mail control of a form. onClick hides the keyboard and stops with a dialog when
 * there is no connection. It then resolves the address, calls the requestor, and reports success
 * or API errors with toasts. execute reuses onClick with the view given to the form constructor,
 * so it needs that constructor.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements View.OnClickListener, Executor {
	public static final String TAG = ForgotPasswordListener.class.getSimpleName();

	/**
	 * Each constructor sets only one e-mail source: formValue with the SView constructor,
	 * emailInput with the TextView constructor.
	 */
	private SFormValue formValue;
	private TextView emailInput;
	private NewSnappiiRequestor requestor;
	private String email;
	private View view;

	public ForgotPasswordListener(TextView emailInput, NewSnappiiRequestor requestor) {
		this.emailInput = emailInput;
		this.requestor = requestor;
	}

	public ForgotPasswordListener(SView view, SFormValue formValue, NewSnappiiRequestor requestor) {
		this.formValue = formValue;
		this.requestor = requestor;
		this.view = (View) view;
	}

	@Override
	public void onClick(View v) {
		final Context context = v.getContext();

		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		// The connection check comes before the e-mail lookup; the dialog cannot be cancelled and
		// is dismissed only by its button.
		if (!Utils.isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
					.setCancelable(false)
					.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		if (formValue != null) {
			email = getEmail();
		} else if (emailInput != null) {
			email = emailInput.getText().toString();
		}

		// isBlank treats null, empty and whitespace-only text as missing, so no request is sent
		// and the user sees a prompt instead.
		if (StringUtils.isBlank(email)) {
			Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage"), Toast.LENGTH_LONG).show();
		} else {
			try {
				requestor.getForgotPassword(email, new BaseAsyncHandler<String>() {
					@Override
					public void onSuccess(String result) {
						// The success toast appears only when the response text contains
						// "Success"; any other reply gives no feedback.
						if (result.contains("Success")) {
							Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage",
									"Email with password was send on your email."), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onError(Exception e) {
						// Only SnappiiApiException errors reach the user, preferring the Snappii
						// message when a Snappii code is present; other exceptions are dropped
						// silently.
						if (e instanceof SnappiiApiException) {
							SnappiiApiException snappiiHttpError = (SnappiiApiException) e;
							String message;
							if (snappiiHttpError.getSnappiiCode() != null) {
								message = snappiiHttpError.getSnappiiMessage();
							} else {
								message = snappiiHttpError.getMessage();
							}
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					}
				}
				);
			} catch (Exception e) {
				// This catch covers only exceptions thrown while starting the request; async
				// failures go to onError above.
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void execute() {
		onClick(view);
	}

	/**
	 * Walks every page of the form's configured control and reads the text of each
	 * LoginSignUpInput whose login field is "email". When several match, the last one wins, and a
	 * match with no value resets the result to null. Returns null when the config, the form
	 * control or its pages are missing.
	 */
	private String getEmail() {
		String email = null;
		String formControlId = formValue.getControlId();
		Config config = SnappiiApplication.getConfig();
		if (config == null) {
			return null;
		}
		Control formControl = config.getControlById(formControlId);
		if (formControl == null || formControl.getPages() == null) {
			return null;
		}

		for (List<Control> page : formControl.getPages()) {
			for (Control control : page) {
				if (control instanceof LoginSignUpInput &&
						"email".equals(((LoginSignUpInput) control).getLoginField())) {
					String controlId = control.getControlId();
					SValue value = formValue.getValueByControlId(controlId);
					if (value != null) {
						email = value.getTextValue();
					} else {
						email = null;
					}
				}
			}
		}

		return email;
	}
}
