/*
 * Handles a press on a video input: with no recorded value it goes straight to recording,
 * otherwise it offers Play, Record and Clear in a dialog. Recording first requests the camera
 * permission, then launches the system video capture intent with the control's duration limit and
 * quality. It registers a request code with ActivityResultBus under the control id, so the result
 * can be routed back to this control. Playing opens the stored path with any app that handles
 * video, exposing plain file paths through the file provider.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;

public class VideoInputClickListener implements Executor {

    public static final String TAG = VideoInputClickListener.class.getSimpleName();

    private final Context context;
    private final VideoInput videoInput;
    private final SVideoInputView inputView;

    public VideoInputClickListener(Context context, VideoInput videoInput, SVideoInputView videoInputView) {
        this.context = context;
        this.videoInput = videoInput;
        this.inputView = videoInputView;
    }


    @Override
    public void execute() {
        SValue value = inputView.getValue();
        // A null or empty value counts as nothing recorded.
        if ((value != null) && !value.isEmpty()) {
            edit();
        } else{
            startRecord();
        }
    }
    
    protected void edit(){
        String[] items = {
            Utils.getLocalString("playButton", "Play"),
            Utils.getLocalString("recordButton", "Record"),
            Utils.getLocalString("clearButton", "Clear"),
        };

        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into items, so these cases must stay in the same order as the
                // Play, Record and Clear labels.
                switch (which){
                    case 0:
                        startPlaying();
                        break;
                    case 1:
                        startRecord();
                        break;
                    case 2:
                        // Clear only empties the view; no file is touched here.
                        inputView.clear();
                        break;
                }
            }
        };
        
        new AlertDialog.Builder(context)
            .setItems(items,listener)
            .setCancelable(true)
            .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .create().show();
    }

    private void startPlaying() {
        Activity activity = (Activity) context;
        SVideoValue value= inputView.getValue();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String path = value.getPath();
        Uri fileUri = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(fileUri.getScheme())) {  // plain file path, exposed through the file provider
            fileUri = FileUtils.convertUriForFileProvider(context, new File(path));
            // The read grant lets the player app open the content URI produced by the file
            // provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(fileUri, "video/*");
        // Without an app that can handle the intent, startActivity would throw
        // ActivityNotFoundException, so the missing player is logged and shown in a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            String msg = "No video players found on device";
            Log.e(TAG, msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        PermissionDispatcher.getInstance(context)
                .requestEach("android.permission.CAMERA")
                .subscribe(new Action1<PermissionResult>() {
                    @Override public void call(PermissionResult permissionResult) {
                        // A denied permission shows the rationale dialog only when the system says
                        // a rationale is due; otherwise the press does nothing.
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else if (permissionResult.isGranted()) {
                            startIntent();
                        } else {
                            boolean showRationale = PermissionDispatcher
                                .shouldShowRequestPermissionRationale((Activity) context, "android.permission.CAMERA");
                            if (showRationale) {
                                doShowRationale();
                            }
                        }
                    }
                });

    }
    
    private void startIntent() {
        Activity activity = (Activity) context;
        String controlId = videoInput.getControlId();
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // A max duration of zero or less adds no limit, leaving the capture app's default.
        if (videoInput.getMaxDuration() > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
        }

        // The quality extra takes the enum's ordinal, so the order of the record quality constants
        // decides the value sent; the first constant sends 0.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());

        // The request code is bound to the control id, so the captured video can be matched to
        // this control when the activity result arrives.
        int requestCode = ActivityResultBus.getInstance()
            .generateRequestCode(new SBundle(controlId));

        activity.startActivityForResult(intent, requestCode);
    }

    private void doShowRationale() {
        PermissionDialog.Builder
            .withContext(context)
            .setMessage("Camera permission is needed to record video")
            .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
            .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
            .build()
            .showExplanation();
    }

}
