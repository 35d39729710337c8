/*
 * Builds one JSON action per usage event, holding its name and a UTC time, wraps it in a
 * single-element array and posts it with the current user's id on a new thread. Errors in building
 * and in sending are both logged and never reach the caller, so a failed report is lost.
 */
package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reports usage events to the backend through the requestor's postActions, on a background
 * thread. The actions are a JSON array of objects with "action" naming the event.
 */
public class UserActivitySender {
    private static final String TAG = UserActivitySender.class.getName();

    public static final String ACTION_PRODUCT_PURCHASED = "productPurchased";
    public static final String ACTION_FREE_SUBMISSIONS_USED = "freeSubmissionsUsed";

    private UserActivitySender() {
    }

    public static void sendProductPurchased(final String controlId, final String orderId, final Date purchaseDate,
                                            final String sku, final String price, final String itemType) {
        try {
            final JSONObject action = newAction(ACTION_PRODUCT_PURCHASED);
            action.put("controlId", controlId);
            action.put("orderId", orderId);
            // Replaces the creation time set by newAction with the purchase time, or with JSON
            // null when there is none. Any other null argument leaves its key out, since put with
            // a null value removes the key in org.json.
            action.put("date", purchaseDate != null ? formatUtc(purchaseDate) : JSONObject.NULL);
            action.put("sku", sku);
            action.put("price", price);
            action.put("itemType", itemType);
            send(action);
        } catch (final JSONException e) {
            Log.e(TAG, "Can't make action", e);
        }
    }

    public static void sendFreeSubmissionsUsed(final int maxFreeSubmissions) {
        try {
            final JSONObject action = newAction(ACTION_FREE_SUBMISSIONS_USED);
            action.put("maxFreeSubmissions", maxFreeSubmissions);
            send(action);
        } catch (final JSONException e) {
            Log.e(TAG, "Can't make action", e);
        }
    }

    private static JSONObject newAction(final String name) throws JSONException {
        final JSONObject action = new JSONObject();
        action.put("action", name);
        action.put("date", formatUtc(new Date()));
        return action;
    }

    private static void send(final JSONObject action) {
        final String actions = new JSONArray().put(action).toString();
        final UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        // The user id is read on the caller's thread; with no logged-in user, 0 is sent.
        final int userId = user != null ? user.getId() : 0;
        // Each report gets its own thread, and nothing queues or retries it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NewSnappiiRequestor.getSharedInstance().postActions(actions, userId);
                } catch (final Exception e) {
                    Log.e(TAG, "Can't send user activity", e);
                }
            }
        }, "UserActivitySender").start();
    }

    private static String formatUtc(final Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // output has no zone suffix, so readers must assume UTC.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
