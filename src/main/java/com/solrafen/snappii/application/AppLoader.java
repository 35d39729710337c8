/*
 * Loads one app into the running application as a fixed sequence that subclasses fill in. Callers
 * must run init() first, which creates the module and attaches the load request. Next comes
 * prepareLoading(), which detaches the current localization provider and module from the
 * application. Then load() runs storage, localizations, config, fonts, config cache and crash
 * data, and publishes the module. After that it starts AWS, local data-source sync and location.
 * Any failure is logged and rethrown.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;
import com.solrafen.snappii.network.amazon.AmazonConfigurationProvider;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.LocalDataSourceSynchronizeService;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class AppLoader {

    private NewSnappiiRequestor requestor;
	private BranchedAppLoadRequest appLoadRequest;
	private Context applicationContext;
	private SnappiiAppModule appModule;

	public AppLoader(Context applicationContext, BranchedAppLoadRequest appLoadRequest, NewSnappiiRequestor requestor) {
		this.applicationContext = applicationContext;
		this.appLoadRequest = appLoadRequest;
		this.requestor = requestor;
	}

	/**
	 * Returns this so AppLoaderFactory can chain it onto construction.
	 */
	public AppLoader init() {
		appModule = createAppModule();
        appModule.setLoadRequest(appLoadRequest);
		return this;
	}

    /**
     * Returns true whenever it does not throw. After it runs, SnappiiApplication.getConfig returns
     * null until load publishes the new module.
     */
    public boolean prepareLoading() throws  Exception {
		if (appModule == null) {
			throw new IllegalStateException("AppLoader not initialized. Call init() first");
		}

        SnappiiApplication.getInstance().setLocalizationProvider(null);
        SnappiiApplication.getInstance().setAppModule(null);

        return true;
    }

	/**
	 * onLoaded runs only if loadInternal finished without an exception. Exceptions are logged and
	 * rethrown unchanged.
	 */
	public final void load(boolean useRemoteProviders) throws Exception {
        try {
            loadInternal(useRemoteProviders);
            onLoaded();
        } catch (Exception e) {
            Log.e("AppLoader", e.getMessage(), e);
            throw e;
        }
    }

	/**
	 * loadConfig's return value is ignored here, so a subclass must leave the config on the module
	 * itself. loadFonts and initAwsWrapper read it through appModule.getConfig().
	 */
	protected void loadInternal(boolean useRemoteProviders) throws Exception {
		SnappiiApplication application = SnappiiApplication.getInstance();
        initStorageProviders();
        loadLocalizations();
        loadConfig(useRemoteProviders);
		loadFonts();

        // Must follow loadConfig, because the cache key reads the module's app id and its user
        // info.
        appModule.setConfigCache(getConfigCache());
        applyCrashReportData();

        // Published last, so the application sees the module only after every step above has
        // succeeded. The localization provider, however, is already set on the application by
        // loadLocalizations.
        application.setAppModule(appModule);
	}

    /**
     * Builds a new cache on each call, backed by preferences keyed by app id and user id.
     */
    public ConfigCache getConfigCache() {
        return new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(getAppKeyForCache()));
    }

	protected File getInternalFileDir() {
		return getApplicationContext().getFilesDir();
	}

    public BranchedAppLoadRequest getAppLoadRequest() {
        return appLoadRequest;
    }

    protected void initStorageProviders() {
		StorageConfiguration config = getStorageConfiguration();
		InternalStorageProvider.getInstance().init(config);
        ExternalStorageProvider.getInstance().init(config);
	}

    private void initLocationProvider() {
        LocationProvider.init(applicationContext);
    }

	protected void onLoaded() throws IOException {
        // The AWS wrapper needs the loaded config's Amazon settings, so it runs only after
        // loadInternal has set the config.
        initAwsWrapper();
		syncLocalDatasources(appModule);
        initLocationProvider();
	}

    private void initAwsWrapper() throws IOException {
        String appDbId = String.valueOf(appModule.getAppId());
        String deviceId = Utils.getDeviceId();
        AmazonConfiguration configuration = appModule.getConfig().getAmazonConfiguration();
        AmazonConfigurationProvider provider = new AmazonConfigurationProvider(getApplicationContext(),
                    configuration, requestor, appDbId, deviceId);
        AwsWrapper.init(provider);
    }

	protected void applyCrashReportData() {
		CrashReportDataMaker dataMaker = createCrashReportDataMaker();
		dataMaker.make();
	}

	protected void loadFonts() {
		FontsProvider fontProvider = createFontsProvider();
		fontProvider.load(appModule.getConfig().getFonts());
		appModule.setFontsProvider(fontProvider);
	}

	/**
	 * Always throws. A non-owner gets CustomizableAppExpiredException. An owner gets the trial
	 * variant when trial is true, and the owner-expired variant otherwise.
	 */
	protected void throwExpiredException(boolean owner, boolean trial)
			throws CustomizableAppExpiredException {
		if (!owner) {
			throw new CustomizableAppExpiredException("App is expired");
		}
		if (trial) {
			throw new CustomizableAppOwnerTrialExpiredException("Trial is expired");
		}
		throw new CustomizableAppOwnerExpiredException("App is expired");
	}

    /**
     * The key is the app id, an underscore, then the user's ID; app 42 and user 7 give "42_7". The
     * credentials provider must return non-null user info.
     */
    protected String getAppKeyForCache() {
        SnappiiAppModule appModule = getAppModule();
        long appid = appModule.getAppId();
        UserLoginInfo info = appModule.getUserCredentialsProvider().getUserInfo();

        return String.valueOf(appid) + "_" + info.getID();
    }

    protected abstract CrashReportDataMaker createCrashReportDataMaker();
    protected abstract Config loadConfig(boolean useRemoteProviders) throws Exception;
    protected abstract FontsProvider createFontsProvider();
    protected abstract LocalizationProvider createLocalizationsProvider();
    protected abstract SnappiiAppModule createAppModule();
    public abstract List<ConfigProvider> getAvailableConfigSources();
    protected abstract StorageConfiguration getStorageConfiguration();

	public SnappiiAppModule getAppModule() {
		return appModule;
	}

	protected Context getApplicationContext() {
		return applicationContext;
	}

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    /**
     * The provider is set both on the module and on the application, so the application exposes it
     * even while the module is not yet published.
     */
    private void loadLocalizations() {
        LocalizationProvider localizationProvider = createLocalizationsProvider();
        localizationProvider.load();
        appModule.setLocalizationsProvider(localizationProvider);
        SnappiiApplication app = SnappiiApplication.getInstance();
        app.setLocalizationProvider(localizationProvider);
    }

    /**
     * Starts the synchronization service through the module's own application context.
     */
    private void syncLocalDatasources(SnappiiAppModule appModule) {
        Intent intent = LocalDataSourceSynchronizeService.createIntent(appModule.getApplicationContext());
        appModule.getApplicationContext().startService(intent);
    }
}
