package com.solrafen.billing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stands in for the app store's in-app billing service (Google Play Billing). It answers unpaid:
 * billing is supported, nothing is owned and every purchase flow ends cancelled. Only a test's own
 * call to {@link #answerNextPurchase} makes the next purchase flow report a purchase (the purchase
 * data and signature the test gives), which is then owned.
 */
public final class BillingStandIn {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    /** A purchase as the store keeps it: item type ("inapp" or "subs"), JSON data and signature. */
    public static final class Record {
        public final String itemType;
        public final String data;
        public final String signature;

        public Record(String itemType, String data, String signature) {
            this.itemType = itemType;
            this.data = data;
            this.signature = signature;
        }
    }

    private static final List<Record> owned = new ArrayList<>();
    private static final Deque<Record> answers = new ArrayDeque<>();

    private BillingStandIn() {
    }

    public static synchronized int isBillingSupported(String packageName, String itemType) {
        return "inapp".equals(itemType) || "subs".equals(itemType) ? RESULT_OK : 3;
    }

    /** The owned purchases of the item type. */
    public static synchronized List<Record> getPurchases(String packageName, String itemType) {
        List<Record> result = new ArrayList<>();
        for (Record r : owned) {
            if (r.itemType.equals(itemType)) {
                result.add(r);
            }
        }
        return result;
    }

    /** A purchase flow: null (cancelled) unless a test queued an answer of this item type. */
    public static synchronized Record buy(String packageName, String sku, String itemType) {
        // The sku is never checked, and an item already owned can be bought again; Play Billing
        // refuses that with item-already-owned.
        Record answer = answers.peekFirst();
        if (answer == null || !answer.itemType.equals(itemType)) {
            return null;
        }
        answers.removeFirst();
        owned.add(answer);
        return answer;
    }

    /** A test's own call: the next purchase flow of this item type reports this purchase. */
    public static synchronized void answerNextPurchase(String itemType, String data, String signature) {
        answers.addLast(new Record(itemType, data, signature));
    }

    /** A test's own call: back to unpaid. */
    public static synchronized void reset() {
        owned.clear();
        answers.clear();
    }
}
