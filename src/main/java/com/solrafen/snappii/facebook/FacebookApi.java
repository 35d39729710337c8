package com.solrafen.snappii.facebook;

import android.app.Application;

/**
 * The app's use of Facebook: start the SDK and report app activations.
 */
public interface FacebookApi {
    void init(Application application);

    /**
     * Takes the Application itself, as AppEventsLogger.activateApp in SdkFacebookApi does.
     */
    void activateApp(Application application);
}
