/*
 * Builds Intents that start the app for a load request, or restart it for a loaded module.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;

public interface AppRestarter {

    Intent forceStart(Context context, BranchedAppLoadRequest initData);

    Intent getRestartIntent(SnappiiAppModule appModule);

}
