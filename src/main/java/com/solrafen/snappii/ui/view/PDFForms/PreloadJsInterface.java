package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * The JavaScript interface of the hidden preload page (pdfviewer/preload.html), registered as
 * "PdfPreload". The page asks for the path of the PDF, opens it with pdf.js and reports the
 * document info, or that the document wants a password. Reports reach the listener on the main
 * thread.
 */
public class PreloadJsInterface {

    public static final String NAME = "PdfPreload";
    private static final String TAG = PreloadJsInterface.class.getSimpleName();

    public interface WebAppListener {
        String pathRequested();

        void reportPdfInfo(PdfInfo pdfInfo);

        void requestPassword(String reason);
    }

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebAppListener webAppListener;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public PreloadJsInterface(WebView webView) {
        this.webView = webView;
        // the page reads the PDF from the app's files (file:// URL), which WebViews refuse by default
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(this, NAME);
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    /** The URL of the PDF to open. */
    @JavascriptInterface
    public String getPath() {
        // This runs on the WebView's JavaScript thread, not the main thread. Without a listener
        // the page gets null for the path.
        return webAppListener != null ? webAppListener.pathRequested() : null;
    }

    @JavascriptInterface
    public void reportPdfInfo(String json) {
        final PdfInfo info;
        try {
            // Parsing happens on the JavaScript thread. Bad JSON is reported as an error, and the
            // listener never hears about the document.
            info = PdfInfo.fromJson(json);
        } catch (RuntimeException e) {
            reportError("Bad PDF info: " + e.getMessage());
            return;
        }
        // The listener is read when the post runs, so one cleared in the meantime is not called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webAppListener != null) {
                    webAppListener.reportPdfInfo(info);
                }
            }
        });
    }

    @JavascriptInterface
    public void requestPassword(final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webAppListener != null) {
                    webAppListener.requestPassword(reason);
                }
            }
        });
    }

    /** The page could not open the document. */
    @JavascriptInterface
    public void reportError(final String error) {
        Log.e(TAG, "PDF preload: " + error);
        // A toast must be shown from the main thread. The error is logged at once, before the
        // post.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(webView.getContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
