package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * The data source field a control is bound to. It is either one field id for every data source
 * ("<name>" or "name") or a map from data source id to field id ({"12": "<name>", "14": "_dontuse_"}).
 */
public class FieldId {

    public static final String DONT_USE = "_dontuse_";

    /**
     * Shared result for absent or null elements; parseFromJson builds a new instance for map
     * bindings, so this one never gets entries.
     */
    public static final FieldId EMPTY = new FieldId("");

    private final String id;
    private final Map<Integer, String> idsByDataSource = new HashMap<>();

    private FieldId(String id) {
        this.id = id;
    }

    public static FieldId fromString(String id) {
        return new FieldId(strip(id));
    }

    /**
     * Reads the element under the key as a string or as an object keyed by data source id; an
     * absent or null element gives EMPTY.
     */
    public static FieldId parseFromJson(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return EMPTY;
        }
        if (element.isJsonObject()) {
            // A map binding keeps the single id empty so that getId() falls back to the map.
            FieldId fieldId = new FieldId("");
            for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // A key that is not an integer after trimming throws NumberFormatException; an
                // object or array value makes getAsString throw.
                fieldId.idsByDataSource.put(Integer.valueOf(entry.getKey().trim()), strip(entry.getValue().getAsString()));
            }
            return fieldId;
        }
        return fromString(element.getAsString());
    }

    private static String strip(String id) {
        // Removes every angle bracket, not only a surrounding pair, so "<name>" and "name" give
        // the same id; null gives "".
        return id == null ? "" : id.replace("<", "").replace(">", "").trim();
    }

    /**
     * The id for all data sources, or the only mapped id when the binding is a map with one entry.
     */
    public String getId() {
        // With two or more entries there is no single id, so the empty id is returned.
        if (StringUtils.isEmpty(id) && idsByDataSource.size() == 1) {
            return idsByDataSource.values().iterator().next();
        }
        return id;
    }

    /**
     * The id for the data source; a null data source id, or one that is not mapped, gives getId().
     */
    public String getId(Integer dataSourceId) {
        if (dataSourceId != null && idsByDataSource.containsKey(dataSourceId)) {
            return idsByDataSource.get(dataSourceId);
        }
        return getId();
    }

    /**
     * True when the control is not bound to a field of that data source.
     */
    public boolean isDontUse(Integer dataSourceId) {
        String fieldId = getId(dataSourceId);
        // A map binding that lacks this data source and has more than one entry resolves to "", so
        // it counts as unbound.
        return StringUtils.isBlank(fieldId) || DONT_USE.equals(fieldId);
    }

    @Override
    public String toString() {
        return idsByDataSource.isEmpty() ? id : idsByDataSource.toString();
    }
}
