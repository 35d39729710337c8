/*
 * Starts a barcode or QR scan when a code input control is tapped. It asks PermissionDispatcher
 * for camera and vibrate permissions. Once both are granted, it builds a scanner intent from the
 * control's camera and code-type settings and launches it for a result whose request code is
 * generated from the control id. If permission is declined, an explanation with a settings button
 * appears only when the platform asks for a rationale.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

public class CodeInputClickListener implements Executor {
    public static final String TAG = CodeInputClickListener.class.getSimpleName();
    private final Context context;
    private final CodeInput codeInput;

    public CodeInputClickListener(Context context, CodeInput codeInput) {
        this.context = context;
        this.codeInput = codeInput;
    }

    @Override
    public void execute() {
        startScanner();
    }

    private void startScanner() {
        PermissionDispatcher.getInstance(context)
                .requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        // A permission missing from the manifest can never be granted, so the user
                        // is told at once rather than being prompted.
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            if (permissionsReport.isAllPermissionsGranted()) {
                                startIntent();
                            } else {
                                // Only the camera permission is consulted for the rationale, so a
                                // declined vibrate permission by itself never brings up the
                                // explanation.
                                boolean shouldDoShowRationale = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA);
                                if (shouldDoShowRationale) {
                                    doShowRationale();
                                }
                            }

                        }
                    }
                });
    }


    private void startIntent() {
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(context);
        // The front camera is opt-in; without the flag the builder keeps its default camera.
        if (codeInput.isUseFrontCamera()) {
            intentBuilder.useFrontCamera();
        }
        // QR and barcode modes are exclusive: a control not marked as QR always gets bar mode.
        if (codeInput.isQRCode()) {
            intentBuilder.qrMode();
        } else {
            intentBuilder.barMode();
        }
        Intent intent = intentBuilder.build();
        // A null intent, or one that no installed scanner resolves, ends in a log entry and a
        // short toast instead of a launch.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            SBundle sBundle = new SBundle(codeInput.getControlId());
            // The request code is generated for a bundle holding this control's id. The cast on
            // the next line requires the context to be an Activity.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No scanners found on device");
            Toast.makeText(context, "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

}
