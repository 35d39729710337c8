package com.solrafen.snappii.storage;

import android.content.Context;

/**
 * What the storage providers need to lay out an app's folders: the context and the key of the
 * loaded app (empty for the bundled app), which names the app's own folder.
 */
public class StorageConfiguration {
    private final Context context;
    private final String appKey;

    private StorageConfiguration(final Builder builder) {
        // The application context is kept when there is one, so holding this configuration does
        // not hold an activity; a context without one is kept as given.
        this.context = builder.context.getApplicationContext() != null
                ? builder.context.getApplicationContext() : builder.context;
        this.appKey = builder.appKey;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private final Context context;
        private String appKey = "";

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder setAppKey(final String appKey) {
            // A null key is stored the same as the default, so getAppKey never returns null.
            this.appKey = appKey != null ? appKey : "";
            return this;
        }

        public StorageConfiguration build() {
            return new StorageConfiguration(this);
        }
    }
}
