/*
 * Handles a tap on an audio input control: when the view already holds a recording, it offers
 * play, record again and clear in a dialog, and otherwise it starts recording at once. Recording
 * first asks PermissionDispatcher for microphone and wake-lock permissions. It then builds a sound
 * recorder intent aimed at a fresh file in app media storage and starts it for a result whose
 * request code is generated from the control id. Playback hands the stored path to an app that can
 * view audio, and clear installs an empty value in the view. The context is cast to Activity to
 * start activities and to check for a rationale, so it must be an Activity.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

public class AudioInputClickListener implements Executor {
    private static final String TAG = AudioInputClickListener.class.getSimpleName();
    private final SAudioInputView inputView;
    private final AudioInput audioInput;
    private final Context context;

    public AudioInputClickListener(Context context, AudioInput audioInput, final SAudioInputView inputView) {
        this.context = context;
        this.audioInput = audioInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        // A null or empty value means nothing has been recorded yet, so the menu is skipped and
        // recording starts directly.
        final SAudioValue value = inputView.getValue();
        if (value != null && !value.isEmpty()) {
            // The item order here fixes the indexes the switch below handles: 0 plays, 1 records
            // again and 2 clears. Reordering one without the other swaps the actions.
            String[] menu = {
                    Utils.getLocalString("playButton", "Play"),
                    Utils.getLocalString("recordButton", "Record"),
                    Utils.getLocalString("clearButton", "Clear")};
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            startPlaying(value);
                            break;
                        case 1:
                            startRecord();
                            break;
                        case 2:
                            clear();
                            break;
                        default:
                            break;
                    }
                }
            };
            new AlertDialog.Builder(context)
                    .setItems(menu, onClickListener)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        } else {
            startRecord();
        }
    }

    private void clear() {
        // Clearing installs a new value marked empty for the same control id instead of changing
        // the existing value object.
        SAudioValue newValue = new SAudioValue(audioInput.getControlId());
        newValue.setEmpty(true);
        inputView.setValue(newValue);
    }

    private void startPlaying(SAudioValue value) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = Uri.parse(value.getPath());
        // If the parsed URI has no scheme, treat the string as a file path and convert it to a file provider URI.
        if (StringUtils.isEmpty(fileUri.getScheme())) {
            fileUri = FileUtils.convertUriForFileProvider(context, new File(value.getPath()));
            // The read grant lets the external player open the provider URI. A path that already
            // carries a scheme, such as a content URI, is passed on unchanged and without the
            // grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The wildcard audio type lets any installed audio player match, whatever container the
        // recording uses.
        intent.setDataAndType(fileUri, "audio/*");
        Activity activity = (Activity) context;
        // Checking resolveActivity first avoids the exception startActivity throws when no app
        // handles the intent; the user gets a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Log.e(TAG, "No audio players found on device");
            Toast.makeText(context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        // Both permissions must be granted before the recorder starts. The report is checked in
        // stages: first whether they are declared in the manifest, then whether all are granted,
        // and otherwise whether a rationale applies.
        PermissionDispatcher.getInstance(context)
                .requestReport(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            if (permissionsReport.isAllPermissionsGranted()) {
                                startIntent();
                            } else {
                                // Only the microphone permission decides whether an explanation is
                                // shown. When the platform reports that no rationale is needed,
                                // the callback does nothing further.
                                boolean shouldDoShowRationale = PermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO);
                                if (shouldDoShowRationale) {
                                    doShowRationale();
                                }
                            }

                        }
                    }
                });
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Audio permission is needed to record the sound")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    private void startIntent() {
        Intent intent = getSoundRecorderIntent();
        // A null intent from the builder and an intent that no app can resolve are treated alike
        // and reported as no recorder available.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            // The request code comes from ActivityResultBus for a bundle holding this control's
            // id, not from a fixed constant.
            SBundle sBundle = new SBundle(audioInput.getControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No sound recorders found on device");
            Toast.makeText(context, "No sound recorders found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent getSoundRecorderIntent() {
        // Each recording targets a new file named by the current time in milliseconds, so
        // recordings started in different milliseconds get distinct names.
        File tempFile = InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(System.currentTimeMillis() + ".mp4");
        Uri tempFileUri = Uri.fromFile(tempFile);
        SoundRecorderIntentBuilder intentBuilder = new SoundRecorderIntentBuilder(context)
                .setMaxDuration(audioInput.getMaxDuration())
                .setQuality(audioInput.getRecordQuality().ordinal())
                .setFile(tempFileUri);
        return intentBuilder.build();
    }

}
