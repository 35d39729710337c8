package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Where a payment form takes what is paid for: "formFields" (its own inputs) or "shoppingCart".
 */
public class PaymentSource {
    public static final String FORM_FIELDS = "formFields";
    public static final String SHOPPING_CART = "shoppingCart";

    /**
     * Reads "paymentSource"; absent gives "formFields".
     */
    public static String parseFromJson(JsonObject json) {
        // An explicit JSON null counts as absent. Any other string is returned as is, even one
        // matching neither constant.
        if (json.has("paymentSource") && !json.get("paymentSource").isJsonNull()) {
            return json.get("paymentSource").getAsString();
        }
        return FORM_FIELDS;
    }
}
