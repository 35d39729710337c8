/*
 * Stand-in for the push messaging service (Google Cloud Messaging / Firebase Cloud Messaging),
 * a Google service that is not rebuilt here. It takes the app's registration per sender id, hands
 * out a registration token, and delivers to the registered listener the messages that a test (or
 * anything else in the process) sends with deliver(); what goes in comes out unchanged.
 */
package com.solrafen.push;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushMessaging {

    /** Receives the data of a push message sent to a registered sender id. */
    public interface MessageListener {
        void onMessageReceived(Context context, String senderId, Bundle data);
    }

    private static final PushMessaging INSTANCE = new PushMessaging();

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, MessageListener> listeners = new HashMap<>();
    private final Map<String, Context> contexts = new HashMap<>();

    public static PushMessaging getInstance() {
        return INSTANCE;
    }

    /** Registers the app for the sender id and returns its token (the same token while registered). */
    public synchronized String register(Context context, String senderId, MessageListener listener) {
        String token = tokens.get(senderId);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(senderId, token);
        }
        listeners.put(senderId, listener);
        contexts.put(senderId, context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return token;
    }

    public synchronized void unregister(String senderId) {
        tokens.remove(senderId);
        listeners.remove(senderId);
        contexts.remove(senderId);
    }

    public synchronized boolean isRegistered(String senderId) {
        return tokens.containsKey(senderId);
    }

    /** The token of the sender id's registration, or null. */
    public synchronized String getToken(String senderId) {
        return tokens.get(senderId);
    }

    /**
     * Sends a message with this data to the app registered for the sender id; returns false when
     * none is registered (the message is then dropped, as the real service would).
     */
    public boolean deliver(String senderId, Bundle data) {
        final MessageListener listener;
        final Context context;
        synchronized (this) {
            listener = listeners.get(senderId);
            context = contexts.get(senderId);
        }
        if (listener == null) {
            return false;
        }
        // The listener runs at once on the caller's thread, while the real service delivers
        // asynchronously on a background thread.
        listener.onMessageReceived(context, senderId, data);
        return true;
    }
}
