package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.net.Uri;

import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;

/**
 * The view of a document input: its title until a document is picked, then the document's file
 * name. What can be picked depends on the input's document type ({@link #getImpl()}): any file, or
 * a PDF (whose value is a PDF form value). A document picked in another app is copied into the
 * app's documents folder; one picked from local storage is taken where it is.
 */
public class SDocumentInputView extends SCaptureInputView<SValue> {

    private final Impl impl;

    public SDocumentInputView(Context context, DocumentUploadInput control) {
        super(context, control);
        // The document type is read once. Changing the control later does not change what this
        // view accepts.
        impl = new Impl(control.getDocumentType() == DocumentUploadInput.DocumentType.PDF);
    }

    public Impl getImpl() {
        return impl;
    }

    @Override
    protected SValue takeResult(SBundle bundle) {
        // When the picker returns no intent, a null URI is passed on.
        Uri uri = bundle.getData() != null ? bundle.getData().getData() : null;
        // The content is resolved into the "documents" folder. PDF inputs ask for a "pdf"
        // extension; other inputs ask for none.
        File file = FileUtils.resolveContent(getContext(), "documents", impl.pdf ? "pdf" : null, uri);
        // With no file there is no value.
        return file != null ? impl.createValue(file) : null;
    }

    @Override
    protected String getValueText(SValue value) {
        // A document value shows only the file name of its path, e.g. "/x/docs/a.pdf" → "a.pdf".
        // Any other value uses its text as the path.
        String path = value instanceof SDocumentValue ? ((SDocumentValue) value).getPath() : value.getTextValue();
        return path != null ? new File(path).getName() : "";
    }

    /**
     * The kind of document the input takes.
     */
    public class Impl {
        private final boolean pdf;

        Impl(boolean pdf) {
            this.pdf = pdf;
        }

        /** The MIME type asked of other apps: "application/pdf" or any. */
        public String getMimeType() {
            return pdf ? "application/pdf" : "*/*";
        }

        /** The end of the names of the files listed in local storage: ".pdf", or "" for all. */
        public String getFileMask() {
            return pdf ? ".pdf" : "";
        }

        /**
         * The picked file becomes the input's value.
         */
        public void setResultFile(File file) {
            if (file != null) {
                // A null file leaves the value as it is.
                changed(createValue(file));
            }
        }

        SDocumentValue createValue(File file) {
            // The cast holds only while createEmptyValue makes an SDocumentValue for this control.
            // Anything else throws ClassCastException.
            SDocumentValue value = (SDocumentValue) createEmptyValue();
            value.setPath(file.getPath());
            return value;
        }
    }
}
