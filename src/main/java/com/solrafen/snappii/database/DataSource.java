package com.solrafen.snappii.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.relationship.Relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A data source of the app config. JSON form (one element of the config's data sources):
 * <pre>
 * {"id": 12, "name": "Orders", "type": "snappii" | "webService" | "dynamoDb",
 *  "scope": "remote" | "local",
 *  "fields": [{"id": "title", "name": "Title", "type": "text", "sortable": true}, ...],
 *  "relationships": [{"parentDataSourceId": 12, "childDataSourceId": 13,
 *                     "parentIdField": "snappii_primary_key", "childIdField": "orderId"}],
 *  "webSettings": {"oAuthMode": "user"},
 *  "commonSettings": {"copyDataAtLocal": false},
 *  "geotrackingSettings": {...}, "geotrackingDynamoDbSettings": {...}}
 * </pre>
 * Remote data sources live on the backend (with a shadow copy on the device); local ones (scope
 * "local", and every negative id such as the reports -1, the cart -2 and the saved cards -5) live
 * only on the device.
 */
public class DataSource implements Serializable {

    /**
     * Pinned so serialized instances stay readable after changes that keep the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Scope {
        LOCAL, REMOTE;

        /**
         * Only "local" (case ignored) gives LOCAL; null, empty or any other value gives REMOTE.
         */
        public static Scope fromValue(String value) {
            return "local".equalsIgnoreCase(value) ? LOCAL : REMOTE;
        }
    }

    public enum Type {
        SNAPPII, WEB_SERVICE, DYNAMO_DB;

        /**
         * Case is ignored, underscores are dropped and only the prefix counts, so "webService",
         * "WEB_SERVICE" and "web" all give WEB_SERVICE. Null or unknown values give SNAPPII.
         */
        public static Type fromValue(String value) {
            // Locale.US keeps the lowercasing independent of the device language.
            String v = value == null ? "" : value.toLowerCase(Locale.US).replace("_", "");
            if (v.startsWith("web")) {
                return WEB_SERVICE;
            } else if (v.startsWith("dynamo")) {
                return DYNAMO_DB;
            }
            return SNAPPII;
        }
    }

    /** Settings of web-service data sources. */
    public static class WebSettings implements Serializable {
        private static final long serialVersionUID = 1L;
        private String oAuthMode;

        public WebSettings(String oAuthMode) {
            this.oAuthMode = oAuthMode;
        }

        /** "user" when each user signs in with OAuth, else another mode or null. */
        public String getoAuthMode() {
            return oAuthMode;
        }
    }

    /** Settings every data source has. */
    public static class CommonSettings implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean copyDataAtLocal;

        public CommonSettings(boolean copyDataAtLocal) {
            this.copyDataAtLocal = copyDataAtLocal;
        }

        /** A local data source whose rows are copied once from the backend after the app loads. */
        public boolean isCopyDataAtLocal() {
            return copyDataAtLocal;
        }
    }

    private int id;
    private String name;
    /**
     * Type, scope and commonSettings keep these defaults when the JSON lacks the key.
     */
    private Type type = Type.SNAPPII;
    private Scope scope = Scope.REMOTE;
    private List<DataField> fields = new ArrayList<>();
    private List<Relationship> relationships = new ArrayList<>();
    private WebSettings webSettings;
    private CommonSettings commonSettings = new CommonSettings(false);
    private DataSourceGeotrackingSettings geotrackingSettings;
    private DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings;

    /**
     * The list is copied, so later changes to the caller's list don't show here. Null gives an
     * empty list.
     */
    public DataSource(int id, Scope scope, List<DataField> fields) {
        this.id = id;
        this.scope = scope;
        if (fields != null) {
            this.fields = new ArrayList<>(fields);
        }
    }

    /**
     * "id" is required: without it json.get returns null and getAsInt throws. Every element of
     * "fields" and "relationships" must be an object, or getAsJsonObject throws.
     */
    public static DataSource fromJson(JsonObject json) {
        DataSource ds = new DataSource(json.get("id").getAsInt(), Scope.fromValue(DataField.getString(json, "scope")), null);
        ds.name = DataField.getString(json, "name");
        ds.type = Type.fromValue(DataField.getString(json, "type"));
        // A negative id forces LOCAL whatever "scope" says. This keeps isRemote in line with
        // DataSourceManager.isLocal, which treats every negative id as local.
        if (ds.id < 0) {
            ds.scope = Scope.LOCAL;
        }
        JsonArray fields = getArray(json, "fields");
        for (JsonElement field : fields) {
            ds.fields.add(DataField.fromJson(field.getAsJsonObject()));
        }
        for (JsonElement relationship : getArray(json, "relationships")) {
            ds.relationships.add(Relationship.fromJson(relationship.getAsJsonObject()));
        }
        JsonObject web = getObject(json, "webSettings");
        if (web != null) {
            ds.webSettings = new WebSettings(DataField.getString(web, "oAuthMode"));
        }
        JsonObject common = getObject(json, "commonSettings");
        // copyDataAtLocal stays false when commonSettings or the key is absent.
        if (common != null && common.has("copyDataAtLocal")) {
            ds.commonSettings = new CommonSettings(common.get("copyDataAtLocal").getAsBoolean());
        }
        // Gson fills these by matching JSON keys to field names.
        Gson gson = new Gson();
        JsonObject geo = getObject(json, "geotrackingSettings");
        if (geo != null) {
            ds.geotrackingSettings = gson.fromJson(geo, DataSourceGeotrackingSettings.class);
        }
        JsonObject geoDynamo = getObject(json, "geotrackingDynamoDbSettings");
        if (geoDynamo != null) {
            ds.geotrackingDynamoDbSettings = gson.fromJson(geoDynamo, DataSourceGeotrackingDynamoDbSettings.class);
        }
        return ds;
    }

    /**
     * Missing or non-array values give an empty array, so callers can loop without a null check.
     */
    private static JsonArray getArray(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Null when the key is missing or its value is not an object.
     */
    private static JsonObject getObject(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Scope getScope() {
        return scope;
    }

    public boolean isRemote() {
        return scope == Scope.REMOTE;
    }

    /**
     * This is the live, mutable list, unlike getRelationships, which returns a read-only view.
     */
    public List<DataField> getFields() {
        return fields;
    }

    /**
     * Exact, case-sensitive match. The first match wins, and a null id or no match gives null.
     */
    public DataField getFieldById(String fieldId) {
        if (fieldId == null) {
            return null;
        }
        for (DataField field : fields) {
            if (fieldId.equals(field.getId())) {
                return field;
            }
        }
        return null;
    }

    public List<Relationship> getRelationships() {
        return Collections.unmodifiableList(relationships);
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }

    public CommonSettings getCommonSettings() {
        return commonSettings;
    }

    public DataSourceGeotrackingSettings getGeotrackingSettings() {
        return geotrackingSettings;
    }

    public DataSourceGeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
        return geotrackingDynamoDbSettings;
    }
}
