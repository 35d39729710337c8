/*
 * Reads a document upload input's configuration. After FormInput's common flags it picks the
 * accepted document type and the import flag. It then sets the FieldIds where the document's URL
 * and an image of it are stored.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * Attaches a document. JSON keys: "documentType" ("pdf" or "any"), "useForImport" (1 when the
 * document is opened from another app), "urlFieldId", "imageFieldId".
 */
public class DocumentUploadInput extends FormInput {

    public enum DocumentType {
        ANY,
        PDF
    }

    private DocumentType documentType = DocumentType.ANY;
    private boolean useForImport;
    private FieldId urlFieldId = FieldId.EMPTY;
    private FieldId imageFieldId = FieldId.EMPTY;

    public DocumentUploadInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        // Only "pdf", in any case, selects PDF. An absent key or any other text, including "any",
        // keeps ANY.
        if (json.has("documentType") && "pdf".equalsIgnoreCase(json.get("documentType").getAsString())) {
            documentType = DocumentType.PDF;
        }
        if (json.has("useForImport")) {
            // Only the integer 1 enables import; other numbers leave it false.
            useForImport = json.get("useForImport").getAsInt() == 1;
        }
        // Assigned even when the keys are absent, replacing the EMPTY initializers with what
        // FieldId.parseFromJson returns.
        urlFieldId = FieldId.parseFromJson(json, "urlFieldId");
        imageFieldId = FieldId.parseFromJson(json, "imageFieldId");
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isUseForImport() {
        return useForImport;
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }
}
