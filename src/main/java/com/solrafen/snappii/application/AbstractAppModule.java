/*
 * Holds the shared objects of one loaded app: context, requestor, config, fonts, localizations,
 * config cache and load request. AppLoader fills these through the setters while loading. The
 * credentials provider is the only object created here; it comes from the subclass's
 * createCredentialsProvider on first use.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public abstract class AbstractAppModule implements SnappiiAppModule {

    private BranchedAppLoadRequest loadRequest;
    private final Object credentialsLocker = new Object();

	private Context applicationContext;
	private Config config;
	private FontsProvider fontsProvider;
    private LocalizationProvider localizationProvider;
    private ConfigCache configCache;
	private NewSnappiiRequestor requestor;

    private UserCredentialsProvider credentialsProvider;

    /**
     * Called at most once per module, from getUserCredentialsProvider.
     */
    protected abstract UserCredentialsProvider createCredentialsProvider();

    public AbstractAppModule(Context applicationContext, NewSnappiiRequestor requestor) {
		this.requestor = requestor;
		this.applicationContext = applicationContext;
	}

	@Override
	public Context getApplicationContext() {
		return applicationContext;
	}

	@Override
	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	@Override
	public FontsProvider getFontsProvider() {
		return fontsProvider;
	}

	/**
	 * The first call creates the provider under credentialsLocker. The second null check stops two
	 * threads that both saw null from each creating a provider.
	 */
	@Override
	public UserCredentialsProvider getUserCredentialsProvider() {
		if (credentialsProvider == null) {
			synchronized (credentialsLocker) {
                if (credentialsProvider == null) {
                    credentialsProvider = createCredentialsProvider();
                }
            }
		}
		return credentialsProvider;
	}

    @Override
    public ConfigCache getConfigCache() {
        return configCache;
    }

    @Override
	public Config getConfig() {
		return config;
	}

	@Override
	public void setConfig(Config config) {
		this.config = config;
	}

    @Override
	public void setFontsProvider(FontsProvider fontsProvider) {
		this.fontsProvider = fontsProvider;
	}

	@Override
	public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
	}

    @Override
    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public BranchedAppLoadRequest getLoadRequest() {
        return loadRequest;
    }

    @Override
    public void setLoadRequest(BranchedAppLoadRequest loadRequest) {
        this.loadRequest = loadRequest;
    }
}
