/*
 * Lets the user pick the file for a data upload control, either through another app or from device
 * storage. A tap acts only when the form already holds a non-empty upload value for this control
 * and the view is an upload input view; it then shows a two-item chooser. The first item sends a
 * GET_CONTENT chooser whose request code is generated from the control id. The second asks for
 * storage permission and opens a FileDialog; the selected path is written into the value before
 * the view uploads it. The value's document type decides both the MIME type and the file mask.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;

public class DataUploadButtonListener implements Executor {
    /**
     * Resolved once, when the class is initialized, and shared by every instance. Its order fixes
     * the switch indexes in showChooseSourceDialog: 0 for another app and 1 for local storage.
     */
    private static final String[] actionName = {
            Utils.getLocalString("SelectFromAnotherApp", "Select from another app"),
            Utils.getLocalString("SelectFromLocalStorage", "Select from local storage")};

    private SFormValue formValue;
    private String controlId;
    private SView view;
    private Context context;

    public DataUploadButtonListener(Context context, SView view, Control button, SFormValue formValue) {
        this.context = context;
        this.view = view;
        controlId = button.getControlId();
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // If any check fails, the tap has no effect: a null form value, no value for the control,
        // an empty value, or a value or view of the wrong type.
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            if ((sValue != null) && !sValue.isEmpty()) {
                if ((sValue instanceof SDataUploadValue) && (view instanceof SDataUploadInputView)) {
                    showChooseSourceDialog((SDataUploadValue) sValue, (SDataUploadInputView) view);
                }
            }
        }
    }

    private void showChooseSourceDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        sendIntent(sValue);
                        break;
                    case 1:
                        showLocalFileDialog(sValue, dataUploadInputView);
                        break;
                    default:
                        break;
                }
            }
        };
        new AlertDialog.Builder(context)
                .setItems(actionName, onClickListener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    private void sendIntent(SDataUploadValue sValue) {
        Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME type narrows which documents the picker offers; getMimeType shows how it is
        // chosen.
        newIntent.setType(getMimeType(sValue));
        SBundle sBundle = new SBundle(controlId);
        // The extra tags the request with the same source name as the first menu entry. It is
        // stored in the bundle, next to the control id, for which the request code is generated.
        sBundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        Intent chooserIntent = Intent.createChooser(newIntent,
                Utils.getLocalString("ExcelFileOpenedUsing", "Excel file opened using"));
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        // The context must be a TabBottomAppActivity here, narrower than the Activity casts
        // elsewhere in this class; any other context fails the cast.
        TabBottomAppActivity activity = (TabBottomAppActivity) context;
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    private void showLocalFileDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        // requestEach delivers a result per permission, so the callback inspects a single
        // PermissionResult rather than a combined report.
        PermissionDispatcher.getInstance(context)
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(PermissionResult permissionResult) {
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            if (permissionResult.isGranted()) {
                                openFileStorage(sValue, dataUploadInputView);
                            } else {
                                // When permission is declined and the platform calls for no
                                // rationale, nothing further is shown.
                                boolean shouldDoShowRationale = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (shouldDoShowRationale) {
                                    doShowRationale();
                                }
                            }
                        }
                    }
                });
    }

    private void openFileStorage(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                // The chosen path is written into the value first and the upload is triggered
                // second, so uploadFile runs only after the value already holds the selection.
                sValue.setLoadedPath(file.getPath());
                dataUploadInputView.uploadFile();
            }
        });
        // Directory selection is switched off right after setting the mask, so the listener
        // receives files and not folders.
        fileDialog.setFileEndsWith(getFileMask(sValue));
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Storage permission is needed for opening file storage")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    private String getMimeType(SDataUploadValue sValue) {
        // XLS maps to the spreadsheet MIME type. Any other document type, including null, falls
        // back to all types.
        return sValue.getDocumentType() == FileUploadInput.DocumentType.XLS ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "*/*";
    }

    private String getFileMask(SDataUploadValue sValue) {
        // Mirrors getMimeType: an XLS value passes the mask *.xlsx, and every other type passes
        // *.*.
        return sValue.getDocumentType() == FileUploadInput.DocumentType.XLS ? "*.xlsx" : "*.*";
    }
}
