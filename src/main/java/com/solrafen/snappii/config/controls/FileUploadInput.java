package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads a data file (e.g. a spreadsheet) whose rows are imported into a data source. JSON keys:
 * "documentType" ("xls" or "any"), "dataSourceId", "formulasFields" ([{"formula": "...",
 * "dataSourceField": "<field>"}]: fields filled from formulas of the form).
 */
public class FileUploadInput extends FormInput {

    public enum DocumentType {
        ANY,
        XLS
    }

    private DocumentType documentType = DocumentType.ANY;
    private int dataSourceId;
    /**
     * LinkedHashMap keeps config order. A repeated formula keeps the last field but its first
     * position.
     */
    private final Map<String, String> fieldIdsByFormula = new LinkedHashMap<>();

    public FileUploadInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        // Anything other than "xls", in any case, keeps ANY.
        if (json.has("documentType") && "xls".equalsIgnoreCase(json.get("documentType").getAsString())) {
            documentType = DocumentType.XLS;
        }
        if (json.has("dataSourceId")) {
            dataSourceId = json.get("dataSourceId").getAsInt();
        }
        if (json.has("formulasFields")) {
            for (JsonElement element : json.get("formulasFields").getAsJsonArray()) {
                JsonObject mapping = element.getAsJsonObject();
                // Each entry must have both "formula" and "dataSourceField". Brackets are stripped
                // from the field, so "<price>" is stored as "price".
                fieldIdsByFormula.put(mapping.get("formula").getAsString(),
                        mapping.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
            }
        }
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * The data source field a formula fills, or null when no field takes it.
     */
    public String getFieldIdByFormulaField(String formula) {
        return fieldIdsByFormula.get(formula);
    }
}
