/*
 * A Button that holds an SDataUploadValue and sends a picked spreadsheet file to the control's
 * data source. A click is passed to the SButtonListener unless the button is disabled or an upload
 * is running. A result from another app, for this control and carrying the marker, is copied from
 * its content URI into the cache; its path is set as the value's loaded path, and uploadFile is
 * called. uploadFile sets the uploading flag, shows an uploading label and calls the requestor.
 * Both callbacks go through finished, which posts to the UI thread to clear the flag, restore the
 * title, show a toast and notify the SViewListener. The uploading flag is the state shared by the
 * click handler, uploadFile and finished.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SValueFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The view of a spreadsheet import (FileUploadInput): a button whose click goes to the button
 * listener (which lets the user pick a file from another app or from local storage); the picked
 * file is sent with the value's upload settings to the control's data source.
 */
public class SDataUploadInputView extends Button implements SView<SDataUploadValue>, SClickable, WaitActivityResult {

    private static final String TAG = SDataUploadInputView.class.getSimpleName();
    /** Marker the button listener puts in the result bundle of a file picked in another app. */
    private static final String DOCUMENT_TYPE_KEY = "activityResultDocumentType";
    /**
     * The value the DOCUMENT_TYPE_KEY entry must hold for onActivityResult to accept a result.
     */
    private static final String FROM_ANOTHER_APP = "SelectFromAnotherApp";

    private final FileUploadInput control;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Never null: the constructor creates an empty value, and setValue ignores null.
     */
    private SDataUploadValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SButtonListener sButtonListener;
    /**
     * True from the start of an upload until the posted finish runs; while true it blocks clicks
     * and a second upload.
     */
    private boolean uploading;

    public SDataUploadInputView(Context context, FileUploadInput control) {
        super(context);
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        // The cast expects the factory to return an SDataUploadValue for a FileUploadInput; any
        // other type throws ClassCastException.
        this.value = (SDataUploadValue) SValueFactory.createControlValue(control, null);
        setText(getTitleText());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled() && !uploading && sButtonListener != null) {
                    sButtonListener.onSButtonClick(SDataUploadInputView.this);
                }
            }
        });
    }

    /**
     * The label comes first, then the title, then the localized "Upload data" text.
     */
    private String getTitleText() {
        if (StringUtils.isNotBlank(control.getLabel())) {
            return control.getLabel();
        }
        if (StringUtils.isNotBlank(control.getTitle())) {
            return control.getTitle();
        }
        return Utils.getLocalString("uploadDataButton", "Upload data");
    }

    /**
     * Sends the picked file (the value's loaded path) to the control's data source; the user is
     * told the outcome. Does nothing without a picked file or while an upload runs.
     */
    public void uploadFile() {
        final String path = value.getLoadedPath();
        // A call made during an upload returns quietly; a blank path, or a path that is not an
        // existing file, shows "File not found" instead.
        if (uploading || StringUtils.isBlank(path) || !new File(path).isFile()) {
            if (!uploading) {
                Toast.makeText(getContext(), Utils.getLocalString("fileNotFound", "File not found"), Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The flag is set before the request starts, so any click or call made while it runs
        // returns early.
        uploading = true;
        setText(Utils.getLocalString("uploadingLabel", "Uploading..."));
        final int dataSourceId = control.getDataSourceId();
        new NewSnappiiRequestor().uploadDataToDatasource(value, dataSourceId, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                finished(null);
                // After a success, finished has been posted, and the DataSourceManager memory
                // cache is cleared from this callback.
                DataSourceManager.getInstance().clearMemoryCache();
            }

            @Override
            public void onError(Exception e) {
                finished(e);
            }
        });
    }

    private void finished(final Exception error) {
        // post runs the reset on the view's UI thread, because it changes the text and shows a
        // toast.
        post(new Runnable() {
            @Override
            public void run() {
                uploading = false;
                setText(getTitleText());
                String message;
                if (error == null) {
                    message = Utils.getLocalString("dataUploadedMessage", "Data uploaded");
                } else {
                    Log.e(TAG, "Data upload failed", error);
                    // The error's own message is shown when it is not empty; otherwise the
                    // localized failure text is shown.
                    message = StringUtils.isNotEmpty(error.getMessage()) ? error.getMessage()
                            : Utils.getLocalString("dataUploadFailedMessage", "Data upload failed");
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                // The listener is told after both success and failure, but only if it wants to
                // receive changes.
                if (sViewListener.wantReceive()) {
                    sViewListener.onValueChanged(SDataUploadInputView.this);
                }
            }
        });
    }

    /**
     * Takes a file picked in another app for this control: it is copied into the app's cache and
     * uploaded.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        // A result for another control, or one without the another-app marker, is reported as not
        // handled here.
        if (bundle == null || !controlId.equals(bundle.getControlId())
                || !FROM_ANOTHER_APP.equals(bundle.getBundle().getString(DOCUMENT_TYPE_KEY))) {
            return false;
        }
        Intent data = bundle.getData();
        // A cancelled or empty result for this control is taken, but nothing is uploaded.
        if (bundle.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        try {
            // The content is copied first and then uploaded; an IOException shows "File not found"
            // and stops the upload.
            File file = copyToCache(data.getData());
            value.setLoadedPath(file.getPath());
            uploadFile();
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the picked file", e);
            Toast.makeText(getContext(), Utils.getLocalString("fileNotFound", "File not found"), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private File copyToCache(Uri uri) throws IOException {
        // The file name is the URI's last path segment, or "upload" when that segment is blank.
        String name = uri.getLastPathSegment();
        if (StringUtils.isBlank(name)) {
            name = "upload";
        }
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore; for example, "my sheet(1).xlsx" becomes "my_sheet_1_.xlsx".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The XLS type forces an .xlsx suffix, checked without regard to case; for example, "data"
        // becomes "data.xlsx", while "DATA.XLSX" is kept as it is.
        if (control.getDocumentType() == FileUploadInput.DocumentType.XLS && !name.toLowerCase().endsWith(".xlsx")) {
            name = name + ".xlsx";
        }
        // All copies share the data_upload folder, so a later pick with the same name overwrites
        // an earlier copy.
        File dir = new File(getContext().getCacheDir(), "data_upload");
        File file = new File(dir, name);
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        // openInputStream can return null; that case is turned into an IOException so the caller's
        // catch handles it.
        if (in == null) {
            throw new IOException("No content for " + uri);
        }
        try {
            FileUtils.copyInputStreamToFile(in, file);
        } finally {
            // The stream is closed whether the copy succeeds or throws.
            IOUtils.closeQuietly(in);
        }
        return file;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonListener = listener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SDataUploadValue getValue() {
        return value;
    }

    @Override
    public void setValue(SDataUploadValue value) {
        // A null value is ignored, so the current value stays non-null.
        if (value != null) {
            this.value = value;
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // A null listener is replaced with DUMMY, so calls on sViewListener never need a null
        // check.
        this.sViewListener = listener == null ? SViewListener.DUMMY : listener;
    }
}
