/*
 * Builds a published app from its config. The loader gathers config sources: the bundled assets
 * and the cache when they are available, and always the server's production branch. It tries them
 * in version order, parses the first config it can, hands it to the app module, and caches it when
 * it came from the server. The server source, the localization provider and the crash data maker
 * all read the module returned by getAppModule, so that module must be usable when they are made.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.CachedServerLocalizationProvider;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.SettingsLocalizationsCache;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.AssetsConfigProvider;
import com.solrafen.snappii.application.configloader.CachedConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigLoader;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.application.configloader.ServerConfigProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.utils.Utils;

import org.acra.ACRA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a published (non-customizable) app: its config comes from the bundled assets, the cache
 * of the last server config, or the server (production branch), whichever is newest.
 */
public class LiveAppLoader extends AppLoader {
    private static final String TAG = LiveAppLoader.class.getSimpleName();
    /** The production branch of an app. */
    private static final int PRODUCTION_BRANCH = 2;

    public LiveAppLoader(Context applicationContext, BranchedAppLoadRequest appLoadRequest, NewSnappiiRequestor requestor) {
        super(applicationContext, appLoadRequest, requestor);
    }

    @Override
    protected SnappiiAppModule createAppModule() {
        return new LiveAppModule(getApplicationContext(), getRequestor());
    }

    @Override
    public List<ConfigProvider> getAvailableConfigSources() {
        // The list holds the sources found on the device, then the server source. loadConfig
        // passes it through getSourcesSortedByVersion before trying it, so this order does not
        // decide which config wins.
        List<ConfigProvider> sources = new ArrayList<>();
        AssetsConfigProvider assets = new AssetsConfigProvider(getApplicationContext());
        if (assets.isAvailable()) {
            sources.add(assets);
        }
        ConfigProvider cached = createCachedConfigSource();
        // Because of the type check, an override of createCachedConfigSource that returns another
        // provider type is left out here, even if it has a config.
        if (cached instanceof CachedConfigProvider && ((CachedConfigProvider) cached).isAvailable()) {
            sources.add(cached);
        }
        // The server source is added without an availability check. Whether it is tried depends on
        // useRemoteProviders in loadConfig.
        sources.add(createServerConfigSource());
        return sources;
    }

    /**
     * Overridable so a subclass can supply its own cached source, but see the type check in
     * getAvailableConfigSources.
     */
    protected ConfigProvider createCachedConfigSource() {
        return new CachedConfigProvider(getConfigCache());
    }

    protected ConfigProvider createServerConfigSource() {
        // The app id is read from the app module, so the module must exist by now; with no load
        // request, LiveAppModule reports 0. The version name and the isPreviewApp resource flag
        // are passed on to the server provider.
        return new LiveServerConfigProvider(getRequestor(), getAppModule().getAppId(),
                getVersionName(getApplicationContext()),
                getApplicationContext().getResources().getBoolean(R.bool.isPreviewApp));
    }

    /**
     * Tries the sources newest first (local ones only unless remote ones may be used) and keeps
     * the first config that parses. A config from the server is stored in the cache.
     */
    @Override
    protected Config loadConfig(boolean useRemoteProviders) throws Exception {
        List<ConfigProvider> sources = getAvailableConfigSources();
        if (!useRemoteProviders) {
            sources = ConfigLoader.getLocalProviders(sources);
        }
        // The window bounds are read once and used to parse every candidate config.
        Rect windowRect = SnappiiApplication.getInstance().getWindowRect();
        // Only the most recent parse failure is kept, and it becomes the cause of the final
        // exception.
        Exception lastError = null;
        for (ConfigProvider source : ConfigLoader.getSourcesSortedByVersion(sources)) {
            String configText = source.getConfig();
            // A source that yields no text is skipped without being recorded as an error.
            if (configText == null) {
                continue;
            }
            Config config;
            try {
                config = Config.parse(windowRect, configText);
            } catch (Exception e) {
                Log.e(TAG, "Config of " + source.getClass().getSimpleName() + " does not parse", e);
                lastError = e;
                continue;
            }
            if (config == null) {
                continue;
            }
            // Only remote configs are cached; a config that came from the cache or the assets is
            // not written back.
            if (source.isRemote()) {
                storeInCache(configText, source.getVersion());
            }
            // The config is set on the module before it is returned, so the module and the caller
            // hold the same config.
            getAppModule().setConfig(config);
            return config;
        }
        // Reached when every source was skipped. The cause is null if none of them failed to
        // parse, for example when all of them returned no text.
        throw new IllegalStateException("No app config is available", lastError);
    }

    /**
     * Caching is best effort: a RuntimeException from the cache is logged, and the config is still
     * used.
     */
    private void storeInCache(String configText, ConfigVersion version) {
        try {
            getConfigCache().store(configText, version);
        } catch (RuntimeException e) {
            Log.e(TAG, "Config is not cached", e);
        }
    }

    @Override
    protected FontsProvider createFontsProvider() {
        return new FontsProvider(getApplicationContext());
    }

    @Override
    protected LocalizationProvider createLocalizationsProvider() {
        // The preference file name includes the app's cache key, so each key gets its own
        // localization store.
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences("localizations" + getAppKeyForCache(), Context.MODE_PRIVATE);
        return new CachedServerLocalizationProvider(getAppModule(), new SettingsLocalizationsCache(preferences));
    }

    @Override
    protected CrashReportDataMaker createCrashReportDataMaker() {
        // The module and request are captured when the maker is created; make reads the app id
        // from that module each time it runs.
        final SnappiiAppModule module = getAppModule();
        final BranchedAppLoadRequest request = getAppLoadRequest();
        return new CrashReportDataMaker() {
            @Override
            public void make() {
                // Does nothing until ACRA is initialised. A null request is written as the text
                // null by String.valueOf.
                if (ACRA.isInitialised()) {
                    ACRA.getErrorReporter().putCustomData("appDbId", String.valueOf(module.getAppId()));
                    ACRA.getErrorReporter().putCustomData("loadRequest", String.valueOf(request));
                }
            }
        };
    }

    @Override
    protected StorageConfiguration getStorageConfiguration() {
        // Storage is keyed by getAppKey, so a subclass that overrides it gets separate storage.
        return new StorageConfiguration.Builder(getApplicationContext())
                .setAppKey(getAppKey())
                .build();
    }

    /**
     * The storage key of the app; a published app has one storage, so it is empty.
     */
    public String getAppKey() {
        return "";
    }

    /**
     * Any failure, such as a missing package entry, yields an empty version name rather than an
     * exception.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The production config of the app from the server.
     */
    static class LiveServerConfigProvider extends ServerConfigProvider {

        LiveServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String iTunesVersion, boolean isPreview) {
            super(requestor, appDbId, iTunesVersion, isPreview);
        }

        @Override
        protected GetAppConfigCommand createServerCommand() {
            // The builder sets the app id and the device details. codeVersion and production are
            // then put straight into the built command's parameters.
            GetAppConfigCommand command = new Builder(getAppDbId())
                    .setDeviceType(Utils.getDeviceType())
                    .setDeviceId(Utils.getDeviceId())
                    .build();
            command.getParams().put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
            command.getParams().put("production", true);
            return command;
        }

        @Override
        protected ConfigVersion requestAppVersionFromServer() throws IOException {
            // Asks the server for the version of the production branch; a network failure comes
            // out as an IOException.
            return getRequestor().getAppVersion(getAppDbId(), PRODUCTION_BRANCH);
        }

        /**
         * Closes the self-typed generic of GetAppConfigCommand.Builder, so chained setters return
         * this type.
         */
        private static class Builder extends GetAppConfigCommand.Builder<Builder> {
            Builder(long appId) {
                super(appId);
            }
        }
    }
}
