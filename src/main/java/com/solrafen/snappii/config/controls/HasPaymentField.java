package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * A control whose value can feed a payment field (amount, description, card number, ...).
 */
public interface HasPaymentField {

    /**
     * The payment field this control fills, or "_dontuse_".
     */
    String getPaymentFieldType();

    class PaymentField {
        public static final String DONT_USE = "_dontuse_";

        /**
         * Reads "paymentFieldType"; absent or blank gives "_dontuse_".
         */
        public static String parseFromJson(JsonObject json) {
            // A JSON null is checked first, because getAsString on it throws.
            if (json.has("paymentFieldType") && !json.get("paymentFieldType").isJsonNull()) {
                String type = json.get("paymentFieldType").getAsString();
                // Whitespace-only counts as blank, but a non-blank value is returned untrimmed.
                if (!type.trim().isEmpty()) {
                    return type;
                }
            }
            return DONT_USE;
        }
    }
}
