/*
 * Declares what a loaded app module provides to the rest of the application: its load request,
 * config and config cache, fonts and localization, network requestor, notification support, and
 * the presenter and behaviour objects that screens use. Implementations keep the config, cache,
 * fonts and load request they are given through the setters and return them from the getters.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public interface SnappiiAppModule {
    /**
     * Decides whether a change to the given login info should make the app reload.
     */
    boolean shouldReloadAfterLoginChange(final UserLoginInfo newUserInfo);

    BranchedAppLoadRequest getLoadRequest();

    void setLoadRequest(BranchedAppLoadRequest loadRequest);

    void setConfig(Config config);

    AppRestarter getAppRestarter();

    NewSnappiiRequestor getRequestor();

    ConfigCache getConfigCache();

    void setConfigCache(ConfigCache configCache);

    FontsProvider getFontsProvider();

    void setFontsProvider(FontsProvider fontsProvider);

    void setLocalizationsProvider(LocalizationProvider localizationsProvider);

    Context getApplicationContext();

    Config getConfig();

    public NotificationSupport getNotificationSupport();

    public ProcessorUrlProvider getProcessorUrlProvider();

    /**
     * Screens style their action bar and handle menu clicks through this presenter.
     */
    public ActionBarPresenter getActionBarPresenter();

    public ExitAppBehaviour getExitBehaviour();

    public UserCredentialsProvider getUserCredentialsProvider();

    /**
     * Identifies the loaded app, as the appId does in its load request.
     */
    long getAppId();

}
