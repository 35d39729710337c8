package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
 * The button of a PDF: its value is the URL of the PDF (see PDFRunListener). The button is shown
 * selected once the PDF is in the downloads cache, so the next tap opens it at once.
 */
public class SPDFButtonView extends SCustomButtonView<SPDFButtonView.PdfButtonValue, Control> implements Refreshable {

    /** The value of a PDF button: the URL of its PDF. */
    public static class PdfButtonValue extends SValue {

        private static final long serialVersionUID = 1L;

        private String pdfUrl;

        public PdfButtonValue(String controlId) {
            super(controlId);
        }

        public String getPdfUrl() {
            return pdfUrl;
        }

        public void setPdfUrl(String pdfUrl) {
            this.pdfUrl = pdfUrl;
        }
    }

    public SPDFButtonView(Context context, Control control) {
        super(context, control);
        // Starts with an empty value, so getValue is not null before a URL is set.
        setValue(new PdfButtonValue(control.getControlId()));
    }

    @Override
    public void setValue(PdfButtonValue value) {
        // A null value is replaced by an empty one. The selection is refreshed on every set, so it
        // follows the new URL.
        super.setValue(value != null ? value : new PdfButtonValue(getControlId()));
        refresh();
    }

    /** True when the button's PDF is in the downloads cache. */
    public boolean isDownloaded() {
        String url = getValue() != null ? getValue().getPdfUrl() : null;
        // With no URL there is nothing to look up, so the button is never selected.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        // The button counts as downloaded only when the cached file for this URL, with a "pdf"
        // extension, exists on disk.
        File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
        return file != null && file.exists();
    }

    @Override
    public void refresh() {
        // Called again after a download so the selection catches up with the cache.
        setSelected(isDownloaded());
    }
}
