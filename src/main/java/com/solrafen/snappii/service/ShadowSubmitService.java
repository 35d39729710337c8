/*
 * Started service that submits the configured auto-update form without showing it. onStartCommand
 * runs submitAutoUpdateForm, which looks the form up in the app's Config and hands it to
 * ShadowSubmitter. The service then stops itself for that start id, whether the submission worked
 * or not.
 */
package com.solrafen.snappii.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.ShadowSubmitter;

/**
 * Submits the config's auto-update form in the background (without showing it) when the app
 * comes back to the front.
 */
public class ShadowSubmitService extends Service {

    private static final String TAG = ShadowSubmitService.class.getSimpleName();

    public static void startService(Context context) {
        context.startService(new Intent(context, ShadowSubmitService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            submitAutoUpdateForm();
        } catch (RuntimeException e) {
            Log.e(TAG, "Auto-update form submission failed", e);
        } finally {
            // stopSelf(startId) stops the service only if no newer start has arrived since, so
            // overlapping starts are each handled before it ends.
            stopSelf(startId);
        }
        // Not sticky, so if the process is killed the platform does not restart the service to
        // submit again.
        return START_NOT_STICKY;
    }

    private void submitAutoUpdateForm() {
        Config config = SnappiiApplication.getConfig();
        // With no loaded config, or no auto-update form set in it, there is nothing to submit.
        if (config == null || config.getAutoUpdateFormId() == null) {
            return;
        }
        Control control = config.getControlById(config.getAutoUpdateFormId());
        // The id may name a control of another kind; that case is logged and skipped instead of
        // being cast.
        if (control instanceof UniversalForm) {
            new ShadowSubmitter((UniversalForm) control).submit();
        } else {
            Log.w(TAG, "Auto-update form " + config.getAutoUpdateFormId() + " is not a form");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
