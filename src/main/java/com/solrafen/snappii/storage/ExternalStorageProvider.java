package com.solrafen.snappii.storage;

import java.io.File;

/**
 * The app's folders in external storage (the app's external files dir), laid out as the internal
 * ones; where there is no external storage it falls back to internal storage.
 */
public class ExternalStorageProvider extends InternalStorageProvider {
    /**
     * This instance has its own configuration, separate from InternalStorageProvider's, so each
     * needs its own init.
     */
    private static final ExternalStorageProvider INSTANCE = new ExternalStorageProvider();

    protected ExternalStorageProvider() {
    }

    public static ExternalStorageProvider getInstance() {
        return INSTANCE;
    }

    @Override
    protected File getBaseDir(final StorageConfiguration configuration) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the same app can
        // land under different roots from run to run.
        final File external = configuration.getContext().getExternalFilesDir(null);
        if (external == null) {
            return super.getBaseDir(configuration);
        }
        // The "apps" folder matches the internal layout.
        return new File(external, "apps");
    }
}
