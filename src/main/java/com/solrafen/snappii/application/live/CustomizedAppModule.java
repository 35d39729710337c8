/*
 * Wraps another SnappiiAppModule and passes most calls straight to it, changing only the app id
 * and the reload rule. Once setAppInfo supplies app info holding a CustomizedAppInfo with a
 * positive app db id, getAppId answers that id instead of the wrapped module's. The wrapped
 * module's own id stays available through getParentAppId. The app info and the user it was loaded
 * for are shared state guarded by the instance lock, and shouldReloadAfterLoginChange compares a
 * new user against that stored user.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * The module of a customizable app: the published (parent) app's module, which becomes the
 * user's own copy of the app once the server's app info says the user has one.
 */
public class CustomizedAppModule implements SnappiiAppModule {
    private final SnappiiAppModule parent;
    private AppInfo appInfo;
    private UserLoginInfo userInfo;

    private CustomizedAppModule(SnappiiAppModule parent) {
        this.parent = parent;
    }

    /**
     * Wrapping an already wrapped module returns the same object, so wrappers never nest and app
     * info already set on it is kept.
     */
    public static CustomizedAppModule wrap(SnappiiAppModule module) {
        return module instanceof CustomizedAppModule ? (CustomizedAppModule) module : new CustomizedAppModule(module);
    }

    /**
     * The user is stored alongside the app info because the user's copy belongs to that user;
     * shouldReloadAfterLoginChange compares later users against it.
     */
    public synchronized void setAppInfo(AppInfo appInfo, UserLoginInfo userInfo) {
        this.appInfo = appInfo;
        this.userInfo = userInfo;
    }

    public synchronized boolean isCustomizedApp() {
        return appInfo != null && appInfo.getCustomizedAppInfo() != null;
    }

    public long getParentAppId() {
        return parent.getAppId();
    }

    /**
     * The user's own copy of the app when there is one, else the published app.
     */
    @Override
    public synchronized long getAppId() {
        // An app db id of 0, which fromJson uses when "appDbId" is absent, falls back to the
        // parent id. For example, parent 12 with customized id 40 gives 40, and with id 0 gives
        // 12.
        if (isCustomizedApp() && appInfo.getCustomizedAppInfo().getAppDbId() > 0) {
            return appInfo.getCustomizedAppInfo().getAppDbId();
        }
        return parent.getAppId();
    }

    public String getVersionName() {
        // Only the wrapped module's context is passed in, so the name is the same whether or not a
        // user's copy is loaded.
        return LiveAppLoader.getVersionName(getApplicationContext());
    }

    /**
     * The user's copy of the app depends on the user, so a change of user loads it again.
     */
    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo newUserInfo) {
        // A missing stored or new user counts as the empty user, so a null and an empty user
        // compare equal here. The wrapped module can still ask for a reload.
        UserLoginInfo current = userInfo != null ? userInfo : UserLoginInfo.EMPTY_USER;
        UserLoginInfo next = newUserInfo != null ? newUserInfo : UserLoginInfo.EMPTY_USER;
        return current.getID() != next.getID() || parent.shouldReloadAfterLoginChange(newUserInfo);
    }

    @Override
    public BranchedAppLoadRequest getLoadRequest() {
        // The load request, config, caches, providers and behaviours all live in the wrapped
        // module. Setting them through this wrapper changes the wrapped module, and every holder
        // of that module sees the change.
        return parent.getLoadRequest();
    }

    @Override
    public void setLoadRequest(BranchedAppLoadRequest loadRequest) {
        parent.setLoadRequest(loadRequest);
    }

    @Override
    public void setConfig(Config config) {
        parent.setConfig(config);
    }

    @Override
    public AppRestarter getAppRestarter() {
        return parent.getAppRestarter();
    }

    @Override
    public NewSnappiiRequestor getRequestor() {
        return parent.getRequestor();
    }

    @Override
    public ConfigCache getConfigCache() {
        return parent.getConfigCache();
    }

    @Override
    public void setConfigCache(ConfigCache configCache) {
        parent.setConfigCache(configCache);
    }

    @Override
    public FontsProvider getFontsProvider() {
        return parent.getFontsProvider();
    }

    @Override
    public void setFontsProvider(FontsProvider fontsProvider) {
        parent.setFontsProvider(fontsProvider);
    }

    @Override
    public void setLocalizationsProvider(LocalizationProvider localizationsProvider) {
        parent.setLocalizationsProvider(localizationsProvider);
    }

    @Override
    public Context getApplicationContext() {
        return parent.getApplicationContext();
    }

    @Override
    public Config getConfig() {
        return parent.getConfig();
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return parent.getNotificationSupport();
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return parent.getProcessorUrlProvider();
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return parent.getActionBarPresenter();
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return parent.getExitBehaviour();
    }

    @Override
    public UserCredentialsProvider getUserCredentialsProvider() {
        return parent.getUserCredentialsProvider();
    }
}
