/*
 * Fills a PDF field with a photo taken by the device camera app. The constructor reserves a
 * picture file named after the parent control id in app storage. run() requests the CAMERA
 * permission and, when it is granted, starts ACTION_IMAGE_CAPTURE with that file as output. It
 * registers an SBundle with ActivityResultBus that records the file URI, result type "photo" and
 * field id. The result later reaches setExternalValue as a string, which is turned into a link or
 * kept as the photo path, then prepared by PdfViewer and reported.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;

/**
 * SetItemValueAction that run device default camera application.
 * and set photo, or photo link value to PDF form control
 */

class SetPhotoValueAction extends SetValueFromActivityAction {
    /**
     * LINK_TYPE is 0 here; any other value keeps the camera icon and reports the value without
     * link conversion.
     */
    public static final int LINK_TYPE = 0;
    public static final int PHOTO_TYPE = 1;

    private int type;

    /**
     * Fixed at construction, so every run of the same action targets the same file,
     * <parentControlId>.jpg.
     */
    private final File resultFile;

    public SetPhotoValueAction(Context context, String parentControlId, String title, final PdfField field, int type) {
        super(context, title, field, parentControlId);
        this.type = type;
        resultFile = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(getParentControlId() + ".jpg");
    }

    @Override
    public int getIcon() {
        int icon = R.drawable.camera;
        switch (type) {
            case LINK_TYPE:
                icon = R.drawable.photo_link;
                break;
            case PHOTO_TYPE:
                icon = R.drawable.camera;
                break;
            default:
                break;
        }
        return icon;
    }

    @Override
    public void setExternalValue(Object value) {
        // The cast and both PdfViewer calls sit inside the try, so a non-String value or a failure
        // in either call logs the error and reports no value at all.
        try {
            String actionValue = (String) value;
            if (type == LINK_TYPE) {
                actionValue = PdfViewer.coverNotUploadedLink(actionValue);
            } else if (type == PHOTO_TYPE) {
                actionValue = (String) value;
            }
            actionValue = PdfViewer.prepareImage(actionValue);
            notifyValueChanged(actionValue);
        } catch (Exception e) {
            Log.e(PdfViewer.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        super.run();
        startPhotoActivity();
    }

    File getResultFile() {
        return resultFile;
    }

    private void startPhotoActivity() {
        // CAMERA is requested alone and each result is handled on its own; a denial with no
        // rationale to show does nothing.
        PermissionDispatcher.getInstance(getContext()).requestEach(Manifest.permission.CAMERA).subscribe(new Action1<PermissionResult>() {
            @Override
            public void call(PermissionResult permissionResult) {
                if (!permissionResult.isContainsInManifest()) {
                    Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (permissionResult.isGranted()) {
                    startIntent();
                } else {
                    boolean show = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA);
                    if (show) {
                        doShowRationale();
                    }
                }
            }
        });
    }

    private void startIntent() {
        SBundle sBundle = new SBundle(getParentControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra("fieldId", getField().fieldId);

        i.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.convertUriForFileProvider(getContext(), getResultFile()));

        sBundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getResultFile()).toString());
        sBundle.getBundle().putString("activityResultType", "photo");
        sBundle.getBundle().putInt("fieldId", getField().fieldId);
        getActivityStarter().startActivityForResult(i, requestCode);
    }

    private void doShowRationale() {
        // Shows a camera-permission explanation with an open-settings button and a cancel button,
        // their labels localized with English fallbacks.
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }
}
