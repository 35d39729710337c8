package com.solrafen.snappii.application.configloader;

import com.solrafen.snappii.application.AppLoader;

import java.util.List;

/**
 * Compares the newest version among the loader's remote config sources with the newest local one.
 * There is an update when the remote one is newer; it is forced when the server says so or when
 * there is no local config at all.
 */
public class ConfigUpdater {
    private final AppLoader appLoader;
    private ConfigVersion localVersion;
    private ConfigVersion remoteVersion;

    public ConfigUpdater(AppLoader appLoader) {
        this.appLoader = appLoader;
    }

    public void checkUpdates() {
        List<ConfigProvider> sources = appLoader.getAvailableConfigSources();
        // Both versions are reset first, so a source no longer listed leaves no old version
        // behind.
        localVersion = null;
        remoteVersion = null;
        for (ConfigProvider source : sources) {
            ConfigVersion version = source.getVersion();
            // A source with no version counts as neither local nor remote.
            if (version == null) {
                continue;
            }
            if (source.isRemote()) {
                // isNewer(null) is true, so the first version of each kind is always taken.
                if (version.isNewer(remoteVersion)) {
                    remoteVersion = version;
                }
            } else if (version.isNewer(localVersion)) {
                localVersion = version;
            }
        }
    }

    public boolean hasUpdate() {
        // Equal versions are no update.
        return remoteVersion != null && remoteVersion.isNewer(localVersion);
    }

    public boolean needForceUpdate() {
        // With no local version at all the update is forced, because there is no config to keep
        // using.
        return hasUpdate() && (remoteVersion.isForceUpdate() || localVersion == null);
    }
}
