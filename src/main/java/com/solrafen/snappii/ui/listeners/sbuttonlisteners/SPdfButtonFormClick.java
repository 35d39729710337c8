/*
 * Runs a PDF form button and adds a source-selection flow when the PDF control imports its form
 * from another app. Without import it simply defers to SFormButtonClick.execute. With import it
 * clears the template, then offers either the previously saved form or a new source, based on the
 * saved record for the control. Picking a source deletes that record and opens either a system
 * content picker, started for a result via ActivityResultBus, or an in-app file dialog limited to
 * PDFs. A file chosen in the dialog becomes the template before the base action runs.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.sql.SQLException;

public class SPdfButtonFormClick extends SFormButtonClick {
    /**
     * Used for the dialogs and the saved-value helper. In startIntent it is cast to
     * TabBottomAppActivity, so the cloud path needs that activity.
     */
    private Context context;

    public SPdfButtonFormClick(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    /**
     * Returns the first SPdfFormValue whose control id matches the PDF control's id, taken from
     * the saved record for that form. It returns null when there is no record, no match or a
     * SQLException. The helper is closed in finally on every path.
     */
    private SPdfFormValue getSavedValueForControl(String controlId) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        SPdfFormValue result = null;
        try {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(SnappiiApplication.getConfig().getControlById(controlId));
            String formId = pdfControl.getControlId();
            SaveFormValueRecord record = helper.selectOne(formId, StringUtils.EMPTY);
            if (record != null) {
                for (SValue value : record.getFormValue().getValues()) {
                    if (value instanceof SPdfFormValue && value.getControlId().equals(pdfControl.getControlId())) {
                        result = (SPdfFormValue) value;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // ignore
        } finally {
            helper.close();
        }
        return result;
    }

    /**
     * Deletes the whole saved record for the PDF control's form, not just its PDF value. SQL
     * errors are swallowed, and the helper is closed in finally.
     */
    private void resetSavedPdfFormValue(String controlId) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(SnappiiApplication.getConfig().getControlById(controlId));
            String formId = pdfControl.getControlId();
            SaveFormValueRecord record = helper.selectOne(formId, StringUtils.EMPTY);
            if (record != null) {
                helper.delete(record);
            }
        } catch (SQLException e) {
            // ignore
        } finally {
            helper.close();
        }
    }

    @Override
    public void execute() {
        final PdfFormControl control = PdfFormControl.getPdfControl(SnappiiApplication.getConfig().getControlById(getControlId()));
        // The template is cleared before any dialog opens, so later base runs started from the
        // dialogs see no template unless the file dialog sets one.
        if (control.isImportFormAnotherApp()) {
            //set default pdf template to prevent standard pdf template choose
            control.setPdfFormTemplate(StringUtils.EMPTY);
        } else {
            super.execute();
        }
        // This check matters only for import controls, which never reached super.execute above. A
        // saved value with at least one form field offers to reopen it; otherwise the user goes
        // straight to choosing a source.
        if (control.isImportFormAnotherApp()) {
            SPdfFormValue value = getSavedValueForControl(getControlId());
            if (value != null && value.getPdfFormFields() != null && !value.getPdfFormFields().isEmpty()) {
                showChooseSavedOrNewDialog(control);
            } else {
                showChooseSourceDialog(control);
            }
        }
    }

    private void showChooseSavedOrNewDialog(final PdfFormControl control) {
        String[] items = new String[]{"Open saved form", "Select new form"};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Index 0 reopens the saved form through the base action, and index 1 starts a new
                // import. Cancel just dismisses the dialog.
                switch (which) {
                    case 0:
                        SPdfButtonFormClick.super.execute();
                        break;
                    case 1:
                        showChooseSourceDialog(control);
                        break;
                    default:
                        break;
                }
            }
        };

        new AlertDialog.Builder(context)
                .setItems(items, listener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    private void showChooseSourceDialog(final PdfFormControl control) {
        String[] items = new String[]{"From cloud storage", "From local storage"};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                //reset saved form value in case we change file import source
                resetSavedPdfFormValue(getControlId());
                // Index 0 asks another app for a PDF, and index 1 browses local storage. The reset
                // above runs for either choice, before the picker opens.
                switch (which) {
                    case 0:
                        startIntent();
                        break;
                    case 1:
                        startFileDialog(control);
                        break;
                    default:
                        break;
                }
            }
        };

        new AlertDialog.Builder(context)
                .setItems(items, listener)
                .setTitle("Select where to load PDF from")
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    private void startFileDialog(final PdfFormControl control) {
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.setFileEndsWith("*.pdf");
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                String path = file.getAbsolutePath();
                if (!path.startsWith("file://")) {
                    path = "file://" + path;
                }
                // The template is set before the base action runs, so that run sees the chosen
                // path.
                control.setPdfFormTemplate(path);
                SPdfButtonFormClick.super.execute();
            }
        });
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();

    }

    private void startIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        // CATEGORY_OPENABLE, available from KitKat, limits results to content that can be opened
        // as a stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        SBundle sBundle = new SBundle(getControlId());
        // The tag is set before the request code is generated, so the bundle registered with
        // ActivityResultBus already carries it.
        sBundle.getBundle().putString("activityResultType", "chooseFromAnotherApp");

        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // Any other context type throws ClassCastException here.
        TabBottomAppActivity activity = (TabBottomAppActivity) context;
        activity.startActivityForResult(Intent.createChooser(intent, ""), requestCode);
    }
}
