package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * A field (column) of a data source: its id, display name, type ("text", "numeric", "date",
 * "datetime", "time", "boolean", "location", "image", "audio", "video", "address", ...) and
 * whether lists may sort by it.
 */
public class DataField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String fieldType;
    /**
     * True by default, both here and in fromJson when the key is absent or null.
     */
    private boolean sortable = true;

    public DataField() {
    }

    /**
     * Reads {"id": "...", "name": "...", "type": "text", "sortable": true}; "fieldType" is taken
     * for "type" too, and a missing name is the id.
     */
    public static DataField fromJson(JsonObject json) {
        // If "id" is missing, id stays null and so does name when "name" is missing too.
        DataField field = new DataField();
        field.id = getString(json, "id");
        field.name = getString(json, "name");
        if (field.name == null) {
            field.name = field.id;
        }
        // The type is looked up in order: "type", then "fieldType", then the default "text".
        field.fieldType = getString(json, "type");
        if (field.fieldType == null) {
            field.fieldType = getString(json, "fieldType");
        }
        if (field.fieldType == null) {
            field.fieldType = "text";
        }
        JsonElement sortable = json.get("sortable");
        // A present non-boolean value is handed to getAsBoolean, which reads it rather than
        // falling back to true.
        if (sortable != null && !sortable.isJsonNull()) {
            field.sortable = sortable.getAsBoolean();
        }
        return field;
    }

    /**
     * Returns null for a missing key or JSON null. Otherwise it calls getAsString, which throws on
     * an object.
     */
    static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }
}
