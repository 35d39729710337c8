/*
 * AsyncTask that runs one GET on a background thread and reports the result on the main thread.
 * doInBackground builds the URL with the params in its query, runs the call and returns the body
 * text; on any exception it stores the exception in error and returns null. onPostExecute then
 * passes either the error or the text to the handler, if one was given.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain GET of an outside URL, the params added to its query. The result is the body text, or
 * null on failure (the handler, when there is one, gets the error).
 */
class GetRequest extends AsyncTask<Void, Void, String> {
    private final OkHttpClient client;
    private final String url;
    private final RequestParams params;
    private final AsyncHandler<String> handler;
    private Exception error;

    public GetRequest(OkHttpClient client, String url, RequestParams params, AsyncHandler<String> handler) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... none) {
        try {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                // Code 0 marks a URL that could not be parsed, since there is no HTTP status.
                throw new NetworkException("Bad URL: " + url, 0);
            }
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.getParams().entrySet()) {
                    Object value = entry.getValue();
                    // Null values, files and streams are skipped; other values are sent as their
                    // toString text, which addQueryParameter encodes.
                    if (value != null && !(value instanceof File) && !(value instanceof InputStream)) {
                        urlBuilder.addQueryParameter(entry.getKey(), value.toString());
                    }
                }
            }
            Request request = new Request.Builder().get().url(urlBuilder.build()).build();
            Log.d(NewSnappiiRequestor.TAG, request.toString());
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            // The body is read in full before the response is closed; no body gives "".
            String text = body != null ? body.string() : "";
            response.close();
            // The status is checked after the body is read, so the server's error text becomes the
            // NetworkException message along with the HTTP code.
            if (!response.isSuccessful()) {
                throw new NetworkException(text, response.code());
            }
            return text;
        } catch (Exception e) {
            Log.e(NewSnappiiRequestor.TAG, "GET " + url + " failed", e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (handler != null) {
            // Success depends on error alone: a successful call always returns text, "" at least.
            if (error == null) {
                handler.onSuccess(result);
            } else {
                handler.onError(error);
            }
        }
    }
}
