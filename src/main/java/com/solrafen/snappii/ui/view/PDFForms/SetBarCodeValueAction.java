/*
 * Lets a PDF form field be filled from a barcode scan. run() asks for camera and vibrate
 * permissions, then launches a scanner activity for a result, and setExternalValue later turns the
 * returned SCodeValue into the field's string. The type given to the constructor decides both the
 * icon and how the scan is rendered: as a link to the scanned image file, as the decoded text, or
 * as a JSON object naming the image path and its QR or barcode subtype. The request code is
 * registered with ActivityResultBus along with an SBundle carrying the parent control id, result
 * type and field id.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

/**
 * SetValueFromActivityAction that run barcode activity and set data to PDF controls.
 * Can set barcode values with long text(like URL), barcode image and barcode image link
 */
class SetBarCodeValueAction extends SetValueFromActivityAction {
    /**
     * Render modes passed to the constructor; any other value keeps the default image icon and
     * makes setExternalValue report null.
     */
    public static final int LINK_TYPE = 1;
    public static final int DATA_TYPE = 2;
    public static final int IMAGE_TYPE = 3;

    public static final String TAG = SetBarCodeValueAction.class.getSimpleName();

    private int type;

    public SetBarCodeValueAction(Context context, String parentControlId, String title, final PdfField field, int type) {
        super(context, title, field, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        int icon = R.drawable.barcode_image;
        switch (type) {
            case LINK_TYPE:
                icon = R.drawable.barcode_link;
                break;
            case DATA_TYPE:
                icon = R.drawable.barcode_data;
                break;
            case IMAGE_TYPE:
                icon = R.drawable.barcode_image;
        }
        return icon;
    }

    @Override
    public void setExternalValue(Object value) {
        // Stays null when the link conversion throws or the type is unknown, and that null is
        // still passed to notifyValueChanged.
        String actionValue = null;
        if (type == LINK_TYPE) {
            try {
                // The SCodeValue path is parsed as a URI and only its path component, without the
                // scheme, goes to coverNotUploadedLink; any exception is logged and the value
                // stays null.
                actionValue = PdfViewer.coverNotUploadedLink(Uri.parse(((SCodeValue) value).getPath()).getPath());
            } catch (Exception e) {
                Log.e(PdfViewer.TAG, e.getMessage(), e);
            }
        } else if (type == DATA_TYPE) {
            actionValue = ((SCodeValue) value).getTextValue();
        } else if (type == IMAGE_TYPE) {
            // The local FieldType named type hides the int field of the same name inside this
            // branch; it only supplies the subtype string for the JSON.
            final boolean qrCode = ((SCodeValue) value).isQrCode();
            FieldType type = qrCode ? FieldType.QR_CODE_IMAGE : FieldType.BARCODE_IMAGE;

            String prefix = "file://";
            String path = ((SCodeValue) value).getPath();
            if (!path.startsWith(prefix)) {
                path = prefix + path;
            }

            // Builds a two-key JSON string by concatenation: value holds the file URI and subtype
            // comes from the chosen FieldType.
            actionValue = "{\"value\": \"" + path + "\", \"subtype\": \"" + type.subtype + "\"}";
        }
        notifyValueChanged(actionValue);
    }

    @Override
    public void run() {
        super.run();
        startScanner();
    }

    private void startScanner() {
        // Requests CAMERA and VIBRATE together and reacts to the combined report: a permission
        // missing from the manifest shows an error toast, a full grant launches the scanner, and
        // otherwise the rationale dialog appears only when the system says a CAMERA rationale
        // should be shown, else nothing happens.
        PermissionDispatcher.getInstance(getContext()).requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE).subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport permissionsReport) {
                if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (permissionsReport.isAllPermissionsGranted()) {
                    startIntent();
                } else {
                    // Casts the context to Activity, so this action must be built with an Activity
                    // context.
                    boolean show = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA);
                    if (show) {
                        doShowRationale();
                    }
                }
            }
        });
    }

    private void startIntent() {
        Intent intent = new ScannerIntentBuilder(getContext()).build();
        // Launches only when the builder returned an intent and some installed activity can handle
        // it; otherwise it logs and shows a toast rather than letting startActivityForResult fail.
        if (intent != null && (intent.resolveActivity(getContext().getPackageManager()) != null)){
            SBundle sBundle = new SBundle(getParentControlId());
            // The SBundle is registered with ActivityResultBus for a request code; the
            // activityResultType and fieldId put into its bundle afterwards mark the result as a
            // scan and name the target field.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            sBundle.getBundle().putString("activityResultType", "scanBarCode");
            sBundle.getBundle().putInt("fieldId", getField().fieldId);
            getActivityStarter().startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowRationale() {
        // Explains the missing camera permission with an open-settings button and a cancel button,
        // their labels taken from localized strings with English fallbacks.
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }
}
