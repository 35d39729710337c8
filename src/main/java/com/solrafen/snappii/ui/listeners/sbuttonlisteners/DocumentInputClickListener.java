/*
 * Handles a tap on a document-upload input by hiding the keyboard and then either offering actions
 * on the document already chosen or starting to choose a new one. Choosing a new document may
 * first show a source dialog, then asks for the storage permission. Once granted, it opens either
 * a system content chooser launched for result with an ActivityResultBus request code, or an
 * in-app file browser that passes the picked file straight to the input view's impl. Subclasses
 * supply the source dialog title, the action labels and what each action index does. The launch
 * paths cast the context to Activity, so it must be one.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.io.File;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;

public abstract class DocumentInputClickListener implements Executor {

	private static final String TAG = DocumentInputClickListener.class.getSimpleName();

	protected final Context context;
	protected final DocumentUploadInput input;
	protected final SDocumentInputView inputView;

	public DocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
		this.context = context;
		this.input = input;
		this.inputView = inputView;
	}

	@Override
	public void execute() {
		Utils.hideKeyboard(context, inputView);
		SValue value = inputView.getValue();
		// A null or empty value means no document has been chosen yet, so the user goes straight
		// to choosing one; otherwise the subclass's document actions are offered.
		if (value != null && !value.isEmpty()) {
			showDocumentActions();
		} else {
			chooseDocument();
		}
	}

	protected void chooseDocument() {
		// When the input is not used for import, only the file browser opens; otherwise the user
		// picks the source below.
		if (!input.isUseForImport()) {
			startFileDialog();
			return;
		}

		String[] items = {
				"From cloud storage",
				"From local storage"
		};

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the order of the items array: 0 opens the system content
				// chooser through the permission flow, 1 opens the local file browser, and any
				// other index does nothing.
				switch (which) {
					case 0:
						createIntent();
						break;
					case 1:
						startFileDialog();
						break;
				}
			}
		};

		String title = getChooseDialogTitle();
		new AlertDialog.Builder(context)
				.setItems(items, listener)
				.setTitle(title)
				.setCancelable(true)
				.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create()
				.show();
	}

	protected abstract String getChooseDialogTitle();

	private void showDocumentActions() {
		String[] variants = getDocumentActions();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped index is passed on unchanged, so processDocumentAction must read it
				// in the same order as the array from getDocumentActions.
				processDocumentAction(which);
			}
		};
		new AlertDialog.Builder(context)
				.setItems(variants, listener)
				.setCancelable(true)
				.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create()
				.show();
	}

	protected abstract String[] getDocumentActions();

	/**
	 * This method has package-private access, so only subclasses in this package can implement it.
	 */
	abstract void processDocumentAction(int action);

	private void createIntent() {
		// The handler covers three cases: a permission missing from the manifest shows an error
		// toast; a granted permission launches the chooser; a denial shows the explanation dialog
		// only when the platform says a rationale should be shown, and otherwise does nothing.
		PermissionDispatcher.getInstance(context).requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.subscribe(new Action1<PermissionResult>() {
					@Override
					public void call(PermissionResult permissionResult) {
						if (!permissionResult.isContainsInManifest()) {
							Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
						} else if (permissionResult.isGranted()) {
							startIntent();
						} else {
							boolean showRationale = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (showRationale) {
								doShowRationale();
							}
						}
					}
				});
	}

	private void startIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The MIME type from the view's impl limits which content the chooser offers.
		intent.setType(inputView.getImpl().getMimeType());
		SBundle sBundle = new SBundle(input.getControlId());
		// The request code comes from ActivityResultBus for a bundle holding this control's id,
		// and the same code is passed to startActivityForResult below.
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		Activity activity = (Activity) context;
		Intent chooser = Intent.createChooser(intent, "");
		// The chooser is launched only when some activity resolves it; otherwise the failure is
		// logged and shown as a toast.
		if (chooser.resolveActivity(context.getPackageManager()) != null) {
			activity.startActivityForResult(chooser, requestCode);
		} else {
			Log.e(TAG, "No document sources found on device");
			Toast.makeText(context, "No document sources found on device", Toast.LENGTH_LONG).show();
		}
	}

	private void startFileDialog() {
		// This uses the same three-way permission handling as createIntent, but on success it
		// opens the in-app file browser.
		PermissionDispatcher.getInstance(context).requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.subscribe(new Action1<PermissionResult>() {
					@Override
					public void call(PermissionResult permissionResult) {
						if (!permissionResult.isContainsInManifest()) {
							Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
						} else if (permissionResult.isGranted()) {
							openFileStorage();
						} else {
							boolean showRationale = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (showRationale) {
								doShowRationale();
							}
						}
					}
				});
	}

	private void doShowRationale() {
		PermissionDialog.Builder.withContext(context)
				.setMessage("Storage permission is needed for opening file storage")
				.setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
				.setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel")).build().showExplanation();
	}

	private void openFileStorage() {
		// The browser's starting folder is built by appending to the external storage directory
		// path.
		File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
		FileDialog fileDialog = new FileDialog((Activity) context, mPath);
		// Only files matching the impl's mask are listed, the chosen file goes to the impl through
		// setResultFile, and directories cannot be selected.
		fileDialog.setFileEndsWith(inputView.getImpl().getFileMask());
		fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
			public void fileSelected(final File file) {
				inputView.getImpl().setResultFile(file);
			}
		});
		fileDialog.setSelectDirectoryOption(false);
		fileDialog.showDialog();
	}
}
