/*
 * Supplies the services of a published app: credentials from the userCredentials preferences, a
 * single action bar presenter, exit behaviour and restarter per module, and a notification support
 * made on first use. It also provides the shared default processor URL provider and the app id of
 * the load request. A login change never triggers a config reload, and a restart goes through the
 * splash screen with the same load request.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.DefaultActionBarPresenter;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.SplashScreen;

/**
 * The module of a published app: the app of the load request, its user kept in preferences, the
 * default processor URL, action bar and exit, and restarts through the splash screen.
 */
public class LiveAppModule extends AbstractAppModule {
    private final ActionBarPresenter actionBarPresenter = new DefaultActionBarPresenter();
    private final ExitAppBehaviour exitBehaviour = new ExitAppBehaviour();
    private final AppRestarter appRestarter = new SplashAppRestarter();
    /**
     * Created on first use by getNotificationSupport, under the module's lock.
     */
    private NotificationSupport notificationSupport;

    public LiveAppModule(Context applicationContext, NewSnappiiRequestor requestor) {
        super(applicationContext, requestor);
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        return new UserCredentialsProvider(getApplicationContext()
                .getSharedPreferences("userCredentials", Context.MODE_PRIVATE));
    }

    /**
     * The config of a published app is the same for every user.
     */
    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo newUserInfo) {
        return false;
    }

    @Override
    public AppRestarter getAppRestarter() {
        return appRestarter;
    }

    @Override
    public synchronized NotificationSupport getNotificationSupport() {
        // The method is synchronized, so concurrent first calls create only one instance.
        if (notificationSupport == null) {
            notificationSupport = new NotificationSupport();
        }
        return notificationSupport;
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return DefaultProcessorUrlProvider.getInstance();
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return actionBarPresenter;
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return exitBehaviour;
    }

    @Override
    public long getAppId() {
        // Without a load request the app id is 0, and this is the id the server config source then
        // receives.
        BranchedAppLoadRequest request = getLoadRequest();
        return request != null ? request.getAppId() : 0L;
    }

    /**
     * Starts the app again from the splash screen, in a new task, with the load request.
     */
    public static class SplashAppRestarter implements AppRestarter {
        @Override
        public Intent forceStart(Context context, BranchedAppLoadRequest initData) {
            // Only builds the intent; the caller must start it.
            Intent intent = new Intent(context, SplashScreen.class);
            intent.putExtra(SplashScreen.EXTRA_LOAD_REQUEST, initData);
            // NEW_TASK lets the intent start from a non-activity context such as the application
            // context. CLEAR_TASK removes the app's current activities, so the splash screen
            // becomes the root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return intent;
        }

        @Override
        public Intent getRestartIntent(SnappiiAppModule appModule) {
            // Restarts with the module's own load request, so the same app is loaded again.
            return forceStart(appModule.getApplicationContext(), appModule.getLoadRequest());
        }
    }
}
