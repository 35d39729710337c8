package com.solrafen.snappii.application.configloader;

/**
 * The version of a config source; a server version can ask that the update is not optional.
 */
public class ConfigVersion {
    private long value;
    private boolean forceUpdate;

    public ConfigVersion(long value) {
        this(value, false);
    }

    public ConfigVersion(long value, boolean forceUpdate) {
        this.value = value;
        this.forceUpdate = forceUpdate;
    }

    public long getValue() {
        return value;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Whether this version is newer than the other; any version is newer than none.
     */
    public boolean isNewer(ConfigVersion other) {
        // Equal values are not newer, and the force flag plays no part in the comparison.
        return other == null || value > other.value;
    }

    @Override
    public String toString() {
        // For example, 42 with force set prints "42 (forced)".
        return String.valueOf(value) + (forceUpdate ? " (forced)" : "");
    }
}
