package com.solrafen.snappii.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its item type ("inapp" or "subs") and the fields of the
 * store's signed JSON purchase data.
 */
public class Purchase {

    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        // Throws JSONException when the text is not a JSON object. Missing keys give "" for the
        // strings and 0 for the time.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
