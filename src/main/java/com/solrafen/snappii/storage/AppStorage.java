package com.solrafen.snappii.storage;

import java.io.File;

/**
 * The folders of one app under a storage root: root/<app key> with pictures, media, downloads,
 * reports and codes beside the settings folder.
 */
public class AppStorage {
    private final File root;

    AppStorage(final File base, final String appKey) {
        this.root = appKey == null || appKey.isEmpty() ? base : new File(base, sanitize(appKey));
    }

    /** The app's root folder; its "settings" folder (FileSettings) is made with it. */
    public StorageFolder root() {
        final StorageFolder folder = new StorageFolder(root);
        new File(folder.get(), "settings").mkdirs();
        return folder;
    }

    public StorageFolder pictures() {
        return child("pictures");
    }

    public StorageFolder media() {
        return child("media");
    }

    public StorageFolder downloads() {
        return child("downloads");
    }

    public StorageFolder reports() {
        return child("reports");
    }

    public StorageFolder codes() {
        return child("codes");
    }

    private StorageFolder child(final String name) {
        return new StorageFolder(new File(root, name));
    }

    static String sanitize(final String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_");
    }
}
