/*
 * Loads an app on a dedicated worker thread when started with a load request, and reports the
 * outcome as sticky event bus messages. onStartCommand passes the request to startApp, which uses
 * an atomic flag so only one load runs at a time and then queues the work on the handler thread.
 * The worker prepares the loader, checks for config updates, and then loads without remote
 * providers, loads with them, or announces that an update is available. Any exception becomes a
 * load-error message. The static helpers start and stop the service from an activity.
 */
package com.solrafen.snappii.application.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactory;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigUpdater;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service for load app
 */
public class AppLoaderService extends Service {
    private static final String TAG = AppLoaderService.class.getSimpleName();
    private HandlerThread handlerThread;
    private ServiceHandler serviceHandler;

    /**
     * Set while a load is queued or running; the worker clears it once the load finishes or throws
     * an exception.
     */
    volatile AtomicBoolean inProgress = new AtomicBoolean(false);

    public AppLoaderService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and quit in onDestroy; every load runs on its looper
        // in posting order.
        handlerThread = new HandlerThread(TAG + "_Worker");
        handlerThread.start();
        serviceHandler = new ServiceHandler(handlerThread.getLooper());
        Log.i(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears the refresh notification first, on every start.
        Utils.cancelNotification(this, NotificationSupport.REFRESH_NOTIFICATION_ID);
        Log.i(TAG, "Service started");
        readFlags(flags);

        // A null intent is only logged, and no load is started.
        if (intent == null) {
            Log.w(TAG, "Service started with null intent. Stop.");
        } else {
            final BranchedAppLoadRequest loadRequest = intent.getParcelableExtra("appLoadRequest");
            Log.i(TAG, "Load app request: " + loadRequest);
            startApp(loadRequest);
        }
        // With NOT_STICKY, the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void startApp(final BranchedAppLoadRequest loadRequest) {
        // getAndSet tests and claims the flag in one atomic step, so two starts arriving together
        // cannot both queue work; the later one is logged and dropped.
        if (inProgress.getAndSet(true)) {
            Log.e(TAG, "Invalid request for load app. Service already has another request");
        } else {
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Service run");
                    // The loader is built on the worker thread from the application context and
                    // the shared requestor.
                    final AppLoader appLoader = AppLoaderFactory
                            .create(getApplicationContext(), loadRequest, NewSnappiiRequestor.getSharedInstance());
                    try {
                        boolean prepareSuccess = appLoader.prepareLoading();
                        // When preparation returns false, nothing is posted, and the flag is still
                        // cleared below.
                        if (prepareSuccess) {
                            ConfigUpdater configUpdater = new ConfigUpdater(appLoader);
                            configUpdater.checkUpdates();
                            final int updateState = loadRequest.getUpdateState();
                            // For example, with no update found, or with update state 2, the app
                            // loads without remote providers even when an update exists.
                            if (!configUpdater.hasUpdate() || updateState == 2) {
                                startLoading(appLoader, false);

                            } else if (configUpdater.needForceUpdate() || updateState == 1) {
                                startLoading(appLoader, true);

                            } else {
                                fireUpdateAvailable(loadRequest);
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions from preparation, the update check or loading all end here
                        // and are posted as a sticky error.
                        fireLoadError(appLoader, ex);
                    }
                    // Cleared after the catch, so a failed load does not block later requests.
                    inProgress.set(false);
                    Log.i(TAG, "Service finish");
                }
            });
        }
    }

    /**
     * Only logs the redelivery and retry flags; behaviour does not change.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
            Log.d(TAG, "START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
            Log.d(TAG, "START_FLAG_RETRY");
        }
    }

    /**
     * Posts the loaded module only after load returns without throwing.
     */
    private void startLoading(final AppLoader appLoader, boolean useRemoteProviders) throws Exception {
        appLoader.load(useRemoteProviders);
        fireAppLoaded(appLoader.getAppModule());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        handlerThread.quit();
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Offers no binding; the service is used only through start and stop.
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
    }


    /**
     * Sticky posts stay on the bus, so a screen that registers after the load has finished still
     * receives the outcome.
     */
    private void fireLoadError(final AppLoader appLoader, final Exception ex) {
        Log.e(TAG, ex.getMessage(), ex);
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(appLoader.getAppModule(), appLoader.getAppModule().getLoadRequest(), ex));

    }

    private void fireUpdateAvailable(final BranchedAppLoadRequest loadRequest) {
        EventBus.getDefault().postSticky(new BusMessages.AppUpdateRequest(loadRequest));
    }

    private void fireAppLoaded(final SnappiiAppModule appModule) {
        EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(appModule));
    }

    public static void startService(final Activity activity, final BranchedAppLoadRequest appLoadRequest) {
        // Packs the request under the same extra key that onStartCommand reads.
        Intent intent = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        intent.putExtra("appLoadRequest", appLoadRequest);
        activity.startService(intent);
    }

    public static void stopService(final Activity activity) {
        final Context appContext = activity.getApplicationContext();
        activity.stopService(new Intent(appContext, AppLoaderService.class));
    }

}
