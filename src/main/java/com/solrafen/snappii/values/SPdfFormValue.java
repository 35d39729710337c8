/*
 * Holds a PDF form whose file path comes from the document value, so the value's emptiness follows
 * that path. On top of the path it keeps a preview picture path and the list of filled fields. The
 * setter and the clone both build a new list, so a list handed in or a cloned value never shares
 * the list object.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF form: the path or URL of the PDF, a preview picture, and the fields filled in on it.
 */
public class SPdfFormValue extends SDocumentValue {

    private static final long serialVersionUID = 1L;

    private String previewPath;
    private List<PdfField> pdfFormFields = new ArrayList<PdfField>();

    public SPdfFormValue() {
    }

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    public void setPdfFormFields(List<PdfField> pdfFormFields) {
        this.pdfFormFields = pdfFormFields != null ? new ArrayList<PdfField>(pdfFormFields) : new ArrayList<PdfField>();
    }

    @Override
    public SPdfFormValue clone(String controlId) {
        return (SPdfFormValue) super.clone(controlId);
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        // Only the list is new: adding or removing fields on a clone leaves the original alone,
        // but each PdfField object is still shared between them.
        pdfFormFields = new ArrayList<PdfField>(pdfFormFields);
    }

}
