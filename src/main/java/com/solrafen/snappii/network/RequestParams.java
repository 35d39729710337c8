package com.solrafen.snappii.network;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one backend call, in the order they were added. Adding a key again replaces its
 * value. Files and streams travel as multipart parts, never in the query.
 */
public class RequestParams {
    /**
     * LinkedHashMap keeps the order keys were added. Re-adding a key keeps its first position. For
     * example, add a, add b, add a again gives the order a, b.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    /**
     * A second call replaces the earlier command value.
     */
    public RequestParams command(String command) {
        return add("cmd", command);
    }

    public RequestParams add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * The live map: changes to it change the request.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    public Object get(String key) {
        return params.get(key);
    }

    /**
     * Writes every value as its text into the query; null values, files and streams are left out.
     */
    public void addToUri(Uri.Builder builder) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            // A null key is skipped as well, since a query parameter needs a name.
            if (entry.getKey() == null || value == null || value instanceof File || value instanceof InputStream) {
                continue;
            }
            // appendQueryParameter encodes the text, so "a b" goes out as a%20b.
            builder.appendQueryParameter(entry.getKey(), value.toString());
        }
    }

    /**
     * Names only: values may hold passwords.
     */
    @Override
    public String toString() {
        // For example: RequestParams[cmd, user, password].
        return "RequestParams" + params.keySet();
    }
}
