package com.solrafen.snappii.iap;

/**
 * The outcome of a billing operation: the store's response code (0 is success) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only response 0 is success. The user cancel (1) and the helper's negative codes are
        // failures.
        return response == PurchaseHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
