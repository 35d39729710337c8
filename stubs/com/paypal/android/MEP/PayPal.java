/*
 * Stand-in for com.paypal.android.MEP.PayPal (PayPal's old Mobile Express Payments library, a
 * payment service that is not served). It only holds the settings the app gives it; it offers no
 * payment, so nothing is ever paid through it.
 */
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {
    private final String appId;
    private final int server;
    private String language;
    private boolean shippingEnabled;
    private boolean dynamicAmountCalculationEnabled;

    private PayPal(String appId, int server) {
        this.appId = appId;
        this.server = server;
    }

    /** server: 0 sandbox, 1 live. */
    public static PayPal initWithAppID(Context context, String appId, int server) {
        return new PayPal(appId, server);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }
}
