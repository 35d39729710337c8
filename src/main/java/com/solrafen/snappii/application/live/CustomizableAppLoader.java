/*
 * Extends the live app loader for customized apps tied to a signed-in user. init reads the user
 * and any cached AppInfo. prepareLoading then refreshes AppInfo from the server when the cached
 * copy is missing or incomplete, records the user type, caches the info and throws if the app is
 * no longer active. It then picks the branch to load, or posts a sticky ChooseAppBranch event and
 * returns false when the user must choose. AppInfo and the branch then decide the config sources,
 * localization provider, storage key and cache key.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.CachedServerLocalizationProvider;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.LocalizationsCache;
import com.solrafen.snappii.application.SettingsLocalizationsCache;
import com.solrafen.snappii.application.configloader.BranchedServerConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.storage.StorageConfiguration;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomizableAppLoader extends LiveAppLoader {

    private static final String TAG = CustomizableAppLoader.class.getSimpleName();

    private UserLoginInfo userInfo;
    private AppInfo appInfo;

    public CustomizableAppLoader(Context applicationContext, BranchedAppLoadRequest request, NewSnappiiRequestor requestor) {
        super(applicationContext, request, requestor);
    }

    @Override
    public AppLoader init() {
        AppLoader result  = super.init();
        // Only the cache is read here; the server is asked later, in prepareLoading.
        userInfo = loadUserInfo();
        appInfo = getCachedAppInfo(userInfo);
        getAppModule().setAppInfo(appInfo, userInfo);
        return result;
    }

    /**
     * @return true if loading can proceed right away; false if it cannot,
     *         e.g. while the user has to choose an app branch
     */
    @Override
    public boolean prepareLoading() throws Exception {
        boolean result = super.prepareLoading();
        if(!result){
            return result;
        }
        appInfo = getAppInfo(userInfo);

        // No app info at all, for example an anonymous user with nothing cached, lets loading go
        // on without any branch logic.
        if (appInfo == null) {
            Log.d(TAG, "App info is null");
            result = true;
        } else {
            Log.d(TAG, new Gson().toJson(appInfo));

            BranchedAppLoadRequest appLoadRequest = getAppLoadRequest();

            CustomizedAppInfo customizedAppInfo = appInfo.getCustomizedAppInfo();
            if (customizedAppInfo != null) {
                // An empty user type leaves the stored user record untouched.
                if (StringUtils.isNotEmpty(customizedAppInfo.getUserType())) {
                    userInfo.setUserType(customizedAppInfo.getUserType());
                    getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
                }
                // Caching happens before the expiry check, so an inactive app's info is still
                // saved, and because it is inactive needRenewAppInfo asks the server again next
                // time.
                cacheAppInfo(appInfo, userInfo);
                checkNotExpiredOrThrow(customizedAppInfo);
                getAppModule().setAppInfo(appInfo, userInfo);

                // Non-owners always get branch 2. Owners without a production version get branch
                // 0. Owners with one must have chosen a branch already, or they are asked. An
                // owner whose branch is already selected keeps that branch.
                if (!customizedAppInfo.isOwner()) {
                    appLoadRequest.setBranch(2);
                } else if (!customizedAppInfo.hasProductionVersion()) {
                    appLoadRequest.setBranch(0);
                } else if (!appLoadRequest.isBranchSelected()) {
                    //prod version of app, not selected
                    // ask the user to choose a branch
                    BusMessages.ChooseAppBranch chooseAppBranch = new BusMessages.ChooseAppBranch();
                    chooseAppBranch.setRequest(appLoadRequest);
                    EventBus.getDefault().postSticky(chooseAppBranch);

                    // Returning false stops loading for now; the sticky event stays on the bus for
                    // subscribers that register later and carries the same request object.
                    result = false;
                }
            }
        }
        return result;
    }

    private void checkNotExpiredOrThrow(CustomizedAppInfo customizedAppInfo) throws CustomizableAppExpiredException {
        if (!customizedAppInfo.isActive()) {
            // Inactive apps end loading here with the inherited expired exception, built from the
            // owner and trial flags.
            throwExpiredException(customizedAppInfo.isOwner(), customizedAppInfo.isTrial());
        }
    }

    @Override
    public CustomizedAppModule getAppModule() {
        // Narrows the type; createAppModule below wraps the base module in a CustomizedAppModule.
        return (CustomizedAppModule) super.getAppModule();
    }

    @Override
    protected CustomizedAppModule createAppModule() {
        return CustomizedAppModule.wrap(super.createAppModule());
    }

    @Override
    public List<ConfigProvider> getAvailableConfigSources() {
        List<ConfigProvider> availableProviders;

        if (getAppModule().isCustomizedApp()) {
            // Customized apps get just these two sources, the cached config and the server.
            availableProviders = Lists.newArrayList(createCachedConfigSource(), createServerConfigSource());
        } else {
            availableProviders = super.getAvailableConfigSources();
        }

        return availableProviders;
    }

    @Override
    protected ConfigProvider createServerConfigSource() {
        // Without AppInfo the base server source is used. Otherwise the branch on the load request
        // at this moment is fixed into the provider, so the branch must already be set.
        return appInfo == null
                ? super.createServerConfigSource()
                : new BranchedServerConfigProvider(getRequestor(), getAppModule().getAppId(),
                getAppModule().getVersionName(), userInfo, getAppLoadRequest().getBranch());
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        return getAppModule().isCustomizedApp()
                ? createCustomizableAppLocalizationProvider()
                : super.createLocalizationsProvider();
    }

    @Override
    protected StorageConfiguration getStorageConfiguration() {
        String appKey = getAppKey();
        return new StorageConfiguration.Builder(getApplicationContext())
                .setAppKey(appKey)
                .build();
    }

    @Override
    public String getAppKey() {
        // The key stays empty without customized info. Example: user 42 who owns the app gives
        // "42_0", a non-owner gives "42_2", and no user gives "_0". The branch comes from
        // ownership, not from the selected branch.
        String appKey = "";
        if (appInfo != null && appInfo.getCustomizedAppInfo() != null) {
            String userInfoBasedPrefix = "";
            if (userInfo != null) {
                userInfoBasedPrefix = Integer.toString(userInfo.getID());
            }

            int branch = getDefaultBranchToLoad(appInfo.getCustomizedAppInfo());

            appKey = userInfoBasedPrefix + "_" + branch;
        }
        return appKey;
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        return new CustomizableCrashReportDataMaker(getAppModule(), getAppLoadRequest(), appInfo);
    }

    @Override
    protected String getAppKeyForCache() {
        // For example, the base key plus "-2" for branch 2, so cached data from different branches
        // never share a key.
        return super.getAppKeyForCache() + "-" + getAppLoadRequest().getBranch();
    }

    private LocalizationProvider createCustomizableAppLocalizationProvider() {
        String appLocalizationsPreferencesName = "localizations" + getAppKeyForCache();
        SharedPreferences cacheSharedPreferences = getApplicationContext().getSharedPreferences(appLocalizationsPreferencesName, Context.MODE_PRIVATE);
        LocalizationsCache localizationsCache = new SettingsLocalizationsCache(cacheSharedPreferences);

        BranchedAppLoadRequest appLoadRequest = getAppLoadRequest();
        LocalizationProvider localizationProvider;
        // Branch 2 uses the two-argument constructor; every other branch passes true as a third
        // argument.
        switch (appLoadRequest.getBranch()) {
            case 2:
                localizationProvider = new CachedServerLocalizationProvider(getAppModule(), localizationsCache);
                break;
            default:
                localizationProvider = new CachedServerLocalizationProvider(getAppModule(), localizationsCache, true);
                break;

        }
        return localizationProvider;
    }

    private int getDefaultBranchToLoad(CustomizedAppInfo customizedAppInfo) {
        return customizedAppInfo.isOwner(  )
                ? 0
                : 2;
    }

    private void cacheAppInfo(AppInfo appInfo, UserLoginInfo userLoginInfo) {
        new AppInfoCache().store(appInfo, userLoginInfo);
    }

    private boolean needRenewAppInfo(AppInfo appInfo) {
        // Renews when the info is missing, lacks a customized part, is inactive, is a trial or has
        // no user type, so trial and inactive apps ask the server on every prepareLoading.
        return appInfo == null
                || appInfo.getCustomizedAppInfo() == null
                || !appInfo.getCustomizedAppInfo().isActive()
                || appInfo.getCustomizedAppInfo().isTrial()
                || (appInfo.getCustomizedAppInfo() != null
                && StringUtils.isEmpty(appInfo.getCustomizedAppInfo().getUserType()));
    }

    private AppInfo getCachedAppInfo(UserLoginInfo userLoginInfo) {
        return new AppInfoCache().load(userLoginInfo);
    }

    private UserLoginInfo loadUserInfo() {
        return getAppModule()
                .getUserCredentialsProvider()
                .getUserInfo();
    }

    private AppInfo loadAppInfoFromServer(UserLoginInfo userInfo) {
        AppInfo appInfo = null;

        // Anonymous users never ask the server, so they get null.
        if (!userInfo.isAnonymous()) {
            String appInfoString;
            CustomizedAppModule appModule = getAppModule();
            NewSnappiiRequestor requestor = getRequestor();
            try {

                appInfoString = requestor.getAppInfo(appModule.getParentAppId(), userInfo);
                appInfo = AppInfo.fromJson(appInfoString);
            } catch (IOException | NetworkException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return appInfo;
    }

    private AppInfo getAppInfo(UserLoginInfo userLoginInfo) {
        AppInfo appInfo = getCachedAppInfo(userLoginInfo);
        if (needRenewAppInfo(appInfo)) {
            AppInfo serverAppInfo = loadAppInfoFromServer(userLoginInfo);
            // A failed request keeps the possibly stale cached copy; for example, an inactive
            // cached entry still leads to the expired exception.
            if (serverAppInfo != null) {
                appInfo = serverAppInfo;
                cacheAppInfo(appInfo, userLoginInfo);
            }
        }

        return appInfo;
    }


}
