/*
 * Keeps a splash screen up until the app has loaded, then hands the loaded module to the subclass
 * after at least one second on screen. Load results arrive as sticky EventBus events while the
 * screen is resumed. A loaded message is delayed through a handler that holds the screen weakly.
 * An update request asks the user and restarts the loader with the answer, and a load error goes
 * to the subclass. On first creation Google Play services are checked, and if they are unusable a
 * dialog is shown that closes the screen when dismissed.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.application.service.AppLoaderService;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 *
 *         Base class for all splash screens
 */
public abstract class BaseSplashScreen extends AppCompatActivity {



    private static final String TAG = BaseSplashScreen.class.getName();
    /**
     * Holds the screen weakly, so a delayed message cannot keep a destroyed activity in memory.
     * Message 1 carries the loaded module.
     */
    private static class SplashScreenDelayHandler extends Handler {
        private final WeakReference<BaseSplashScreen> activity;

        private SplashScreenDelayHandler(BaseSplashScreen activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseSplashScreen splashScreen = activity.get();
            if (splashScreen != null && msg.what == 1) {
                // The sticky event is removed only on delivery. If the screen is destroyed first,
                // a recreated screen still receives the event through registerSticky.
                EventBus.getDefault().removeStickyEvent(BusMessages.AppLoadedMessage.class);
                splashScreen.onAppLoaded((SnappiiAppModule) msg.obj);
            }
        }
    }

    private final SplashScreenDelayHandler delayHandler = new SplashScreenDelayHandler(this);
    private long startTime;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Os.prctl(OsConstants.PR_SET_DUMPABLE, 1, 0, 0, 0);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Clears sticky events left over from an earlier run before this screen registers with
        // registerSticky; a recreated screen keeps them, as its load is still to be handed off.
        if (savedInstanceState == null) EventBus.getDefault().removeAllStickyEvents();

    }

    @Override
    public void onBackPressed() {
        // Ignore BACK button on splash screen.
    }

    private void initWindowRect() {
        Rect windowRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
        SnappiiApplication.getInstance().setWindowRect(windowRect);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only on first creation and only when Play services are usable. Posting to the decor
        // view defers reading the visible frame and starting the timer until after the current
        // main-thread work.
        if (savedInstanceState == null && checkGooglePlayServices(this)) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    initWindowRect();
                    onInitialized();
                }
            });
        }
    }

    /**
     * Marks the start of the minimum show time. If a subclass overrides this without calling
     * super, startTime stays 0.
     */
    protected void onInitialized() {
        startTime = System.nanoTime();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        // registerSticky delivers any sticky events already posted at once, so a load that
        // finished before this point is still seen.
        EventBus.getDefault().registerSticky(this);
    }

    public void onEventMainThread(BusMessages.AppLoadedMessage message) {
        // Example: if 300 ms have passed since onInitialized, the hand-off waits 700 ms; once more
        // than one second has passed, it runs with no delay.
        long elapsedTime = System.nanoTime() - startTime;
        long minShowTimeInNano = TimeUnit.SECONDS.toNanos(1);
        long delayMillis;
        if (elapsedTime > minShowTimeInNano) {
            delayMillis = 0;
        } else {
            delayMillis = TimeUnit.NANOSECONDS.toMillis(minShowTimeInNano - elapsedTime);
        }
        // A replay on resume replaces the hand-off still pending, so onAppLoaded runs once.
        delayHandler.removeMessages(1);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = message.appModule;
        delayHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void onEventMainThread(final BusMessages.AppUpdateRequest updateRequest) {
        // Removed on receipt so that a replay on resume does not ask the user again.
        EventBus.getDefault().removeStickyEvent(updateRequest);
        new AlertDialog.Builder(this)
                .setMessage("Update available")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmUpdate(updateRequest.request, true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmUpdate(updateRequest.request, false);
                    }
                }).create().show();
    }

    /**
     * The loader service is started again with the same request, now carrying the user's answer.
     */
    private void confirmUpdate(BranchedAppLoadRequest request, boolean value) {
        // 1 - update confirmed, 2 - update declined
        if (value) {
            request.setUpdateState(1);
        } else {
            request.setUpdateState(2);
        }
        AppLoaderService.startService(this, request);
    }

    public void onEventMainThread(BusMessages.AppLoadError error) {
        // Removed on receipt so that a replay on resume does not report the same error twice.
        EventBus.getDefault().removeStickyEvent(error);
        onAppLoadError(error.appModule, error.appLoadRequest, error.exception);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // Unregistering stops event delivery while paused, but a loaded message already queued in
        // the handler still arrives.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Drops any pending hand-off so onAppLoaded is never called on a destroyed screen.
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Check whether we can run the application, given the version of the Google
     * Play services compatibility library.
     *
     * @param activity The currently running activity.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        boolean checkResult = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (errorCode != ConnectionResult.SUCCESS) {
            checkResult = false;
            final Dialog errorDlg;
            if (googleApiAvailability.isUserResolvableError(errorCode)) {
                errorDlg = googleApiAvailability.getErrorDialog(activity, errorCode, 9000);
            } else {
                errorDlg = new AlertDialog.Builder(activity).setMessage("Can not load Google play services.")
                        .setTitle("Error")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
            }

            errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
            errorDlg.show();
        }
        return checkResult;
    }

    /**
     * The trial subtype is checked before the owner subtype, and any other expiry maps to the
     * invited-user message. A throwable that is not an expiry shows its own message, which may be
     * null.
     */
    protected String getLoadingErrorMessage(Throwable throwable) {
        String message;
        if (throwable instanceof CustomizableAppExpiredException) {
            int messageResourceId;
            if (throwable instanceof CustomizableAppOwnerTrialExpiredException) {
                messageResourceId = R.string.appOwnerTrialExpired;
            } else if (throwable instanceof CustomizableAppOwnerExpiredException) {
                messageResourceId = R.string.appOwnerAccountExpired;
            } else {
                messageResourceId = R.string.invitedUserAccountExpired;
            }
            message = getResources().getString(messageResourceId);
        } else {
            message = throwable.getMessage();
        }
        return message;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent " + intent);
        super.onNewIntent(intent);
    }

    protected abstract void onAppLoadError(SnappiiAppModule appModule, BranchedAppLoadRequest appLoadRequest, Exception exception);

    /**
     * Called on the main thread with the loaded module; on first launch this is at least one
     * second after onInitialized.
     */
    protected abstract void onAppLoaded(SnappiiAppModule appModule);
}
