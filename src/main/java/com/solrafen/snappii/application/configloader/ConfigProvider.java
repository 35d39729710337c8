/*
 * Contract for a config source: a version used for ranking, the config text, and whether it is
 * remote.
 */
package com.solrafen.snappii.application.configloader;

public abstract class ConfigProvider {
    public abstract ConfigVersion getVersion();
    public abstract String getConfig();
    public abstract boolean isRemote();
}
