package com.solrafen.snappii.iap;

import com.google.gson.annotations.JsonAdapter;

/**
 * The app config's "purchaseConfig" object, filled by Gson from its keys: "monthlySubscription" and
 * "yearlySubscription" (store product ids), "enforceRegistration" (subscribers must log in before
 * they submit), "maxFreeSubmissions" (absent: no limit) and "freeSubmissionRate" ("Ever", "Month"
 * or "Day": the period the free submissions are counted in).
 */
public class PurchaseConfig {

    /**
     * Blank ids hide that dialog button and make the matching subscription check answer not
     * purchased.
     */
    private String monthlySubscription;
    private String yearlySubscription;
    /**
     * Takes true/false, 1/0 or "true"/"1". Absent or null means login is not enforced.
     */
    @JsonAdapter(FlagAdapter.class)
    private boolean enforceRegistration;
    /**
     * Integer, not int, so an absent key stays null and means no limit rather than zero.
     */
    private Integer maxFreeSubmissions;
    /**
     * Compared case-sensitively with "Month" and "Day". Any other value reads as "Ever".
     */
    private String freeSubmissionRate;

    public String getMonthlySubscription() {
        return monthlySubscription;
    }

    public String getYearlySubscription() {
        return yearlySubscription;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public Integer getMaxFreeSubmissions() {
        return maxFreeSubmissions;
    }

    public String getFreeSubmissionRate() {
        return freeSubmissionRate;
    }
}
