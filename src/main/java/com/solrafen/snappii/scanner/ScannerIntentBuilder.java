package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

/**
 * Simple builder for scanner intents: the intent starts the served scanner
 * (zxing-android-embedded's CaptureActivity, declared in the app's manifest) in QR or bar-code
 * mode, optionally with the front camera. The scanner returns the code's text in "SCAN_RESULT" and
 * its format in "SCAN_RESULT_FORMAT".
 */
public class ScannerIntentBuilder {
    // Names of com.google.zxing.client.android.Intents.Scan and the scanner activity.
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    static final String CAPTURE_ACTIVITY = "com.journeyapps.barcodescanner.CaptureActivity";
    static final String EXTRA_MODE = "SCAN_MODE";
    static final String EXTRA_CAMERA_ID = "SCAN_CAMERA_ID";
    static final String EXTRA_SAVE_HISTORY = "SAVE_HISTORY";
    public static final String EXTRA_RESULT = "SCAN_RESULT";
    public static final String EXTRA_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    static final String QR_CODE_MODE = "QR_CODE_MODE";
    static final String ONE_D_MODE = "ONE_D_MODE";

    private final Context context;
    private String mode;
    private boolean frontCamera;
    private boolean saveHistory;

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    public ScannerIntentBuilder qrMode() {
        mode = QR_CODE_MODE;
        return this;
    }

    /** Bar codes: the one-dimensional (product and industrial) formats. */
    public ScannerIntentBuilder barMode() {
        mode = ONE_D_MODE;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        frontCamera = true;
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        saveHistory = true;
        return this;
    }

    /**
     * The scanner's intent; without a mode every format the scanner knows is read. A front camera
     * asked for on a device without one leaves the scanner's default camera.
     */
    public Intent build() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.setClassName(context.getPackageName(), CAPTURE_ACTIVITY);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (mode != null) {
            intent.putExtra(EXTRA_MODE, mode);
        }
        if (frontCamera) {
            int cameraId = findFrontCamera();
            if (cameraId >= 0) {
                intent.putExtra(EXTRA_CAMERA_ID, cameraId);
            }
        }
        if (saveHistory) {
            intent.putExtra(EXTRA_SAVE_HISTORY, true);
        }
        return intent;
    }

    @SuppressWarnings("deprecation")
    private static int findFrontCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
        } catch (RuntimeException e) {
            // No camera service: the scanner picks its camera.
        }
        return -1;
    }
}
