package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.FileUploadInput;

import java.util.HashMap;

/**
 * A spreadsheet upload into a data source: the kind of file, how rows are added, which column or
 * formula result feeds each data-source field, and the file picked. The value carries the upload
 * settings, so it is never empty; the picked file is what it sends.
 */
public class SDataUploadValue extends SValue {

    private static final long serialVersionUID = 1L;

    private final FileUploadInput.DocumentType documentType;
    private final String addType;
    private HashMap<String, String> fieldsMapping;
    private String loadedPath;

    public SDataUploadValue(String controlId, FileUploadInput.DocumentType documentType, String addType,
                            HashMap<String, String> fieldsMapping) {
        super(controlId);
        this.documentType = documentType;
        this.addType = addType;
        // The mapping is copied, so later changes to the caller's map do not reach this value. A
        // null mapping gives an empty map.
        this.fieldsMapping = fieldsMapping != null ? new HashMap<String, String>(fieldsMapping)
                : new HashMap<String, String>();
        // The value always holds its upload settings, so it counts as filled even before a file is
        // picked.
        setEmpty(false);
    }

    public FileUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public String getAddType() {
        return addType;
    }

    /** Data-source field id to the column or value that fills it (sent as the upload template). */
    public HashMap<String, String> getFieldsMapping() {
        // This is the live map: setFormulasFields and callers write into the same one.
        return fieldsMapping;
    }

    /** Sets the recalculated result of the formula that feeds a data-source field. */
    public void setFormulasFields(String fieldId, String value) {
        // A null field id is ignored, and a null result is stored as "".
        if (fieldId != null) {
            fieldsMapping.put(fieldId, value != null ? value : "");
        }
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        // A fresh map keeps formula results written into a clone out of this value.
        fieldsMapping = new HashMap<String, String>(fieldsMapping);
    }

    @Override
    public String toString() {
        return loadedPath != null ? loadedPath : "";
    }

}
