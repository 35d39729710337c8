package com.solrafen.snappii.application;

import android.app.Activity;

/**
 * What "exit the app" does: closes the main screen.
 */
public class ExitAppBehaviour {
    /**
     * Only the given activity is finished; other activities in its task stay.
     */
    public void exit(Activity activity) {
        activity.finish();
    }
}
