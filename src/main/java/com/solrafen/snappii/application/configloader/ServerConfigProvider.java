/*
 * Base for config sources fetched from the server; subclasses supply the config request and the
 * version query. The version is held in a TimeCachedValue and fetched again once it expires. The
 * config text is kept after the first non-null response. Network failures are logged and give null
 * instead of an exception.
 */
package com.solrafen.snappii.application.configloader;

import android.util.Log;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.utils.TimeCachedValue;

import java.io.IOException;

public abstract class ServerConfigProvider extends ConfigProvider {
    private static final String TAG = ServerConfigProvider.class.getSimpleName();

    private final NewSnappiiRequestor requestor;
    private final long appDbId;
    private final String iTunesVersion;
    private final boolean isPreview;
    private String configString;

    /**
     * The version expires after the lifetime given here, after which getVersion asks the server
     * again.
     */
    private TimeCachedValue<ConfigVersion> version = new TimeCachedValue<ConfigVersion>(10L);

    public ServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String iTunesVersion, boolean isPreview) {
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.iTunesVersion = iTunesVersion;
        this.isPreview = isPreview;
    }

    @Override
    public synchronized ConfigVersion getVersion() {
        ConfigVersion v = this.version.get();
        if (v == null) {
            try {
                ConfigVersion appVersionResult = requestAppVersionFromServer();

                // A null result leaves the cache as it was, so the next call asks again.
                if (appVersionResult != null) {
                    this.version.update(appVersionResult);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                this.version.update(null);
            }
        }

        return version.get();
    }

    @Override
    public String getConfig() {
        // Once a non-null config arrives, it is returned on every later call and never refreshed,
        // even if getVersion later reports a newer version.
        if (configString == null) {
            configString = loadConfigFromServer();
        }
        return configString;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    protected String loadConfigFromServer() {
        String validResponse;
        try {
            GetAppConfigCommand command = createServerCommand();
            validResponse = requestor.getAppConfigExt(command, null).validResponse;
        } catch (IOException e) {
            // A network error gives no config, so the next call asks the server again.
            Log.e(TAG, e.getMessage(), e);
            validResponse = null;
        }
        return validResponse;
    }

    protected abstract GetAppConfigCommand createServerCommand();

    protected abstract ConfigVersion requestAppVersionFromServer() throws IOException;

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    protected String getiTunesVersion() {
        return iTunesVersion;
    }

    protected long getAppDbId() {
        return appDbId;
    }
}
