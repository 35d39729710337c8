package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The JavaScript interface of a page of the viewer (pdfviewer/index.html), registered as
 * "PdfPage". The page draws its PDF page with pdf.js and the fields over it; taps on fields or on
 * free space and changes made on the page come here and go on, on the main thread, to the page
 * view. {@link #callJavascript(String)} runs script in the page.
 */
public class WebAppInterface {

    /**
     * The page reaches this object as the global of this name.
     */
    public static final String NAME = "PdfPage";
    private static final String TAG = WebAppInterface.class.getSimpleName();

    /** What the viewer hears from a page. */
    public interface WebAppListener extends PreloadJsInterface.WebAppListener {
        void scaleChanged(float changeFactor, float oldScale, float newScale);

        void requestValue(PdfField field);

        void renderProgress(int total, int current);

        void setCurrentField(PdfField field);

        void newFieldRequest(int x, int y);

        void reportFieldChanged(boolean fromList, PdfField field);

        void onDocumentLoaded();

        void reportError(String error);

        void fieldAdded(PdfField field);

        void stateRestored();

        void interactionWithField(boolean start);

        void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float currentWidth, float currentHeight);
    }

    private final PdfPageView pageView;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public WebAppInterface(PdfPageView pageView, WebView webView) {
        this.pageView = pageView;
        this.webView = webView;
        // As with any added JavaScript interface, the page sees it only once a page is loaded
        // after this call.
        webView.addJavascriptInterface(this, NAME);
    }

    /** Runs the script in the page (on the main thread). */
    public void callJavascript(final String script) {
        // WebView methods must run on the main thread; posting lets callJavascript be called from
        // any thread. The result of the script is ignored.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat on. Before that the script runs as a
                // javascript: URL, which gives no result back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @JavascriptInterface
    public String getPath() {
        // The listener is read from the page view on each call, so a listener swapped on the view
        // takes effect at once.
        WebAppListener listener = pageView.getWebAppListener();
        return listener != null ? listener.pathRequested() : null;
    }

    @JavascriptInterface
    public int getPageNumber() {
        // Answered on the JavaScript thread, straight from the page view and not posted, because
        // the page needs the value back synchronously.
        return pageView.getPageNumber();
    }

    @JavascriptInterface
    public void reportPdfInfo(String json) {
        final PdfInfo info;
        try {
            // Parsed on the JavaScript thread; bad JSON turns into reportError and no info is
            // passed on.
            info = PdfInfo.fromJson(json);
        } catch (RuntimeException e) {
            reportError("Bad PDF info: " + e.getMessage());
            return;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                WebAppListener listener = pageView.getWebAppListener();
                // With no listener, page messages like this are dropped.
                if (listener != null) listener.reportPdfInfo(info);
            }
        });
    }

    @JavascriptInterface
    public void requestPassword(final String reason) {
        onMain(new Runnable() {
            @Override
            public void run() {
                WebAppListener listener = pageView.getWebAppListener();
                if (listener != null) listener.requestPassword(reason);
            }
        });
    }

    @JavascriptInterface
    public void renderProgress(final int total, final int current) {
        onMain(new Runnable() {
            @Override
            public void run() {
                WebAppListener listener = pageView.getWebAppListener();
                if (listener != null) listener.renderProgress(total, current);
            }
        });
    }

    /**
     * The page is drawn: the fields of the document on it (a JSON array), the page size in PDF
     * points and how many CSS pixels a point takes at scale 1.
     */
    @JavascriptInterface
    public void onPageLoaded(final String fieldsJson, final float pageWidth, final float pageHeight, final float cssPerPoint) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // The fields and the three sizes arrive in one call, so the page view gets them
                // together.
                pageView.onPageLoaded(fieldsJson, pageWidth, pageHeight, cssPerPoint);
            }
        });
    }

    /** The user tapped the field. */
    @JavascriptInterface
    public void requestValue(final int fieldId) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Taps go to the page view, which resolves the id, not straight to the listener.
                pageView.onFieldTapped(fieldId);
            }
        });
    }

    /**
     * The user tapped free space: x and y are CSS pixels in the page's view, px and py the same
     * place in PDF points on the page.
     */
    @JavascriptInterface
    public void newFieldRequest(final int x, final int y, final float px, final float py) {
        onMain(new Runnable() {
            @Override
            public void run() {
                pageView.onNewFieldRequest(x, y, px, py);
            }
        });
    }

    /** The user moved or resized a field on the page: the field's JSON with its new place. */
    @JavascriptInterface
    public void fieldChanged(final String fieldJson) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Parsed on the main thread. A field that can't be parsed is logged and dropped,
                // and the page is not told.
                try {
                    JsonObject json = new JsonParser().parse(fieldJson).getAsJsonObject();
                    pageView.onFieldChangedOnPage(json);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Bad field from page: " + fieldJson, e);
                }
            }
        });
    }

    @JavascriptInterface
    public void interactionWithField(final boolean start) {
        onMain(new Runnable() {
            @Override
            public void run() {
                WebAppListener listener = pageView.getWebAppListener();
                if (listener != null) listener.interactionWithField(start);
            }
        });
    }

    /** The page was zoomed by a gesture. */
    @JavascriptInterface
    public void scaleChanged(final float oldScale, final float newScale) {
        onMain(new Runnable() {
            @Override
            public void run() {
                pageView.onScaleChangedOnPage(oldScale, newScale);
            }
        });
    }

    @JavascriptInterface
    public void pageSizeChanged(final float oldWidth, final float oldHeight, final float width, final float height) {
        onMain(new Runnable() {
            @Override
            public void run() {
                WebAppListener listener = pageView.getWebAppListener();
                // The page reports only sizes; the page number is added here from the page view.
                if (listener != null) listener.pageSizeChanged(pageView.getPageNumber(), oldWidth, oldHeight, width, height);
            }
        });
    }

    @JavascriptInterface
    public void reportError(final String error) {
        // Logged at once on the JavaScript thread, so the error is kept even without a listener.
        Log.e(TAG, "PDF page: " + error);
        onMain(new Runnable() {
            @Override
            public void run() {
                WebAppListener listener = pageView.getWebAppListener();
                if (listener != null) listener.reportError(error);
            }
        });
    }
}
