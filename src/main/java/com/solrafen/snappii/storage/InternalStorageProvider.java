package com.solrafen.snappii.storage;

import java.io.File;

/**
 * The app's folders in internal storage (the app's files dir). SnappiiApplication inits it with
 * a default configuration; AppLoader inits it again with the loaded app's key.
 */
public class InternalStorageProvider {
    private static final InternalStorageProvider INSTANCE = new InternalStorageProvider();

    private StorageConfiguration configuration;

    protected InternalStorageProvider() {
    }

    public static InternalStorageProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A later init replaces the earlier one. AppStorage objects already returned keep the paths
     * they were built with.
     */
    public synchronized void init(final StorageConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The loaded app's folders; throws IllegalStateException before init. */
    public synchronized AppStorage getAppStorage() {
        if (configuration == null) {
            throw new IllegalStateException("Storage is not initialized");
        }
        // A new AppStorage is built on each call from the current configuration. A null or empty
        // app key gives the base folder itself.
        return new AppStorage(getBaseDir(configuration), configuration.getAppKey());
    }

    /**
     * ExternalStorageProvider overrides this and falls back to it.
     */
    protected File getBaseDir(final StorageConfiguration configuration) {
        return new File(configuration.getContext().getFilesDir(), "apps");
    }
}
