package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class PostRequest extends AsyncTask<Void, Void, SyncCallResult> {

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private static final MediaType BINARY_DATA_TYPE = MediaType.parse("application/octet-stream");

    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    private final AsyncHandler<String> handler;
    private final boolean isAsync;
    private SyncCallResult callResult = null;
    private ApiResponseHandler responseHandler;

    public PostRequest(OkHttpClient client, String uri, RequestParams params, ApiResponseHandler responseHandler, AsyncHandler<String> handler) {
        this.responseHandler = responseHandler;
        this.handler = handler;

        this.client = client;
        this.uri = uri;
        this.params = params;
        isAsync = (handler != null);
    }

    private String getContentTypeFromFile(File file) {
        String contentType = getMimeType(file.getName());
        if (StringUtils.isBlank(contentType)) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    @Override
    protected SyncCallResult doInBackground(Void... none) {

        RequestBody formBody = makeRequestBody();
        Request httpRequest = new Request.Builder().post(formBody).url(uri).build();
        // Logger
        String request = httpRequest.toString();
        Log.d(NewSnappiiRequestor.TAG, request);

        try {
            Response response = client.newCall(httpRequest).execute();

            int statusCode = response.code();
            String stringResponse;
            if (statusCode != HttpURLConnection.HTTP_OK) {
                ResponseBody body = response.body();
                stringResponse = body.string();
                body.close();

                processError(statusCode, stringResponse);
            } else {
                try (ResponseBody body = response.body()) {
                    stringResponse = responseHandler.handleToString(body.charStream());
                }

                processSuccess(stringResponse);
            }
        } catch (Exception ex) {
            processException(0, "Network error", ex);
        }
        return callResult;
    }

    private void processSuccess(String response) {
        try {
            callResult = new SyncCallResult();
            callResult.validResponse = response;
        } catch (Exception e) {
            Log.e(NewSnappiiRequestor.TAG, e.getMessage(), e);
            callResult = new SyncCallResult();
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "Unknown error";
            callResult.exception = new NetworkException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    private void processError(final int statusCode, String response) {
        try {
            SnappiiApiException apiException = SnappiiApiException.fromResponse(response, statusCode);
            callResult = new SyncCallResult();
            callResult.errorCode = apiException.getSnappiiCode();
            callResult.errorMessage = apiException.getSnappiiMessage();
            callResult.exception = apiException;
        } catch (Exception ex) {
            processException(statusCode, response, ex);
        }
    }

    private void processException(int responseCode, String response, Exception exception) {
        NetworkException networkException = new NetworkException(response, exception, responseCode);
        callResult = new SyncCallResult();
        callResult.errorCode = responseCode;
        callResult.errorMessage = response;
        callResult.exception = networkException;
    }

    private RequestBody makeRequestBody() {
        FormBody.Builder encodingBuilder = new FormBody.Builder();

        MultipartBody.Builder mulBuilder = new MultipartBody.Builder();
        mulBuilder = mulBuilder.setType(MultipartBody.FORM);

        boolean isMultipart = false;
        for (Map.Entry<String, Object> entry : params.getParams().entrySet()) {
            String paramKey = entry.getKey();
            Object value = entry.getValue();
            if (StringUtils.isNotBlank(paramKey) && value != null) {
                if (value instanceof File) {
                    isMultipart = true;
                    File file = (File) value;
                    String contentType = getContentTypeFromFile(file);
                    MediaType mediaType = MediaType.parse(contentType);

                    mulBuilder.addFormDataPart(paramKey, file.getName(), RequestBody.create(mediaType, file));
                    mulBuilder.addFormDataPart(paramKey, paramKey);
                } else if (value instanceof InputStream) {
                    isMultipart = true;
                    InputStreamRequestBody streamRequestBody = new InputStreamRequestBody((InputStream) value);
                    mulBuilder.addFormDataPart(paramKey, paramKey, streamRequestBody);

                } else {
                    mulBuilder.addFormDataPart(paramKey, value.toString());
                    encodingBuilder.add(paramKey, value.toString());
                }
            } else {
                Log.e(NewSnappiiRequestor.TAG, "NULL in key name: " + params.toString());
            }
        }

        RequestBody formBody;
        if (isMultipart) {
            formBody = mulBuilder.build();
        } else {
            formBody = encodingBuilder.build();
        }

        return formBody;
    }


    @Override
    protected void onPostExecute(SyncCallResult syncCallResult) {
        super.onPostExecute(syncCallResult);
        if (isAsync) {
            if (!syncCallResult.hasError()) {
                handler.onSuccess(syncCallResult.validResponse);
            } else {
                handler.onError(syncCallResult.exception);
            }
        }
    }

    private static class InputStreamRequestBody extends RequestBody {

        private InputStream inputStream;

        public InputStreamRequestBody(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public MediaType contentType() {
            return BINARY_DATA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            IOUtils.copy(inputStream, sink.outputStream());
        }
    }
}
