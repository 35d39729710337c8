package com.solrafen.snappii.facebook;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;

/**
 * Gives the Facebook SDK when the app has a Facebook application id (R.string.facebook_app_id),
 * else an API that does nothing: without an id of its own the app has nothing to report.
 */
public class FacebookApiFactory {
    /**
     * An id of "0" counts as no id, like an empty one.
     */
    private static final String NO_APP_ID = "0";

    private FacebookApiFactory() {
    }

    public static FacebookApi getApi() {
        // Before the application context exists, the no-op API is given.
        String appId = SnappiiApplication.getContext() != null
                ? SnappiiApplication.getContext().getString(R.string.facebook_app_id) : null;
        return appId == null || appId.isEmpty() || NO_APP_ID.equals(appId) ? new NoFacebookApi() : new SdkFacebookApi();
    }

    static class SdkFacebookApi implements FacebookApi {
        @Override
        public void init(Application application) {
            // The SDK is started with the application context, not with a shorter-lived one.
            FacebookSdk.sdkInitialize(application.getApplicationContext());
        }

        @Override
        public void activateApp(Application application) {
            AppEventsLogger.activateApp(application);
        }
    }

    static class NoFacebookApi implements FacebookApi {
        @Override
        public void init(Application application) {
        }

        @Override
        public void activateApp(Application application) {
        }
    }
}
