package com.solrafen.snappii.iap;

import com.google.gson.annotations.JsonAdapter;

/**
 * The app config's "interstitialAdSettings" object, filled by Gson: "showAdsOnTabs" tells whether
 * interstitial ads are shown when tabs are switched.
 */
public class InterstitialAdSettings {

    /**
     * Takes true/false, 1/0 or text. A null or an absent key leaves it false.
     */
    @JsonAdapter(FlagAdapter.class)
    private boolean showAdsOnTabs;

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }
}
