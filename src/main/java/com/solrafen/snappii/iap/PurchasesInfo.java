package com.solrafen.snappii.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU. Kept by SnappiiApplication after each update.
 */
public class PurchasesInfo {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // Keyed by SKU: a second purchase of the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean isPurchased(String sku) {
        // A null SKU is never purchased.
        return sku != null && purchases.containsKey(sku);
    }
}
