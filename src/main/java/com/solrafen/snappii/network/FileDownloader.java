/*
 * Downloads a URL into a file on the calling thread: a GET through a client from
 * HttpClientFactory, an HTTP status check, creation of the parent directories, then a stream copy.
 * Every failure is thrown as IOException.
 */
package com.solrafen.snappii.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

/**
 * Fetches a URL with a plain GET into a file. A failed download leaves no file behind.
 */
public class FileDownloader {

    public static void download(String url, File dst) throws IOException {
        Request request = new Request.Builder().get().url(url).build();
        try (Response response = HttpClientFactory.createHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // Checked before the file is opened, so an HTTP failure leaves any existing file at
            // dst unchanged.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Download of " + url + " failed: HTTP " + response.code());
            }
            File parent = dst.getParentFile();
            // An existing parent directory, or a dst with no parent, needs no creation.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(dst)) {
                IOUtils.copy(in, out);
            } catch (IOException e) {
                // Removes the partial file before rethrowing; the result of the delete is ignored.
                dst.delete();
                throw e;
            }
        }
    }
}
