/*
 * Chooses CustomizableAppLoader when the customizableApp boolean resource is true, and
 * LiveAppLoader otherwise. It returns the loader already init()-ed, so callers can go straight to
 * prepareLoading.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.live.CustomizableAppLoader;
import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public class AppLoaderFactory {

	public static AppLoader create(Context applicationContext, BranchedAppLoadRequest initData,
            NewSnappiiRequestor requester) {
        AppLoader loader;
		if (applicationContext.getResources().getBoolean(R.bool.customizableApp)) {
			loader = new CustomizableAppLoader(applicationContext, initData, requester);
		} else {
			loader = new LiveAppLoader(applicationContext, initData, requester);
		}
		return loader.init();
	}
}
