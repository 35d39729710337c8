package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of a PDF form: a field of the document or one the user added. Its place is given in
 * PDF points from the top left corner of its 1-based page. Checkboxes and radio buttons are on
 * when their value equals enableValue, off when it equals disableValue.
 */
public class PdfField implements Serializable {

    private static final long serialVersionUID = 1L;

    public int fieldId;
    public String name = "";
    public FieldType itemType = FieldType.TEXT;
    public String value = "";
    public String defaultValue = "";
    public String enableValue;
    public String disableValue;
    /** Further values kept with the text, e.g. "location" and "map_image" of a location field. */
    public HashMap<String, String> additionalValues;
    /** Null when the field has no multiline setting. */
    public Boolean isMultiline;
    /** The longest text allowed; 0 or less for no limit. */
    public int maxLength;
    /**
     * 1-based. Stays 1 until the JSON or the page view sets it.
     */
    public int page = 1;
    public float x;
    public float y;
    /**
     * Whole points. update rounds the JSON's float size, e.g. 14.6 becomes 15.
     */
    public int width;
    public int height;
    public int fontSize;
    public boolean isUserField;
    public boolean canEditPositionAndSize;
    public boolean isValid = true;
    public List<Option> options;

    /** Empties the field: no text, checkboxes and radio buttons off. */
    public void clear() {
        // Toggles take their off value rather than an empty text.
        value = isToggle() ? offValue() : "";
        if (additionalValues != null) {
            additionalValues.clear();
        }
    }

    /** Gives the field its default value back. */
    public void reset() {
        // A null default falls back to what clear sets. An empty default is kept as it is, even
        // for a toggle.
        if (defaultValue != null) {
            value = defaultValue;
        } else {
            value = isToggle() ? offValue() : "";
        }
        if (additionalValues != null) {
            additionalValues.clear();
        }
    }

    private boolean isToggle() {
        return itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO;
    }

    private String offValue() {
        // "Off" stands in for a field without a disableValue of its own.
        return disableValue != null ? disableValue : "Off";
    }

    /**
     * Sets the value. A JSON object with a "value" member (as image, code and location actions
     * give) sets the value from it, and also the subtype and the additional values it holds.
     */
    public void applyValue(String newValue) {
        // Null counts as an empty value.
        if (newValue == null) {
            newValue = "";
        }
        String trimmed = newValue.trim();
        // Only text that looks like a JSON object is parsed; anything else is stored as given.
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                JsonObject object = new com.google.gson.JsonParser().parse(trimmed).getAsJsonObject();
                // An object without "value" falls through, and the whole untrimmed text becomes
                // the value.
                if (object.has("value")) {
                    value = string(object, "value", "");
                    if (object.has("subtype")) {
                        // The base type stays as it is; only the subtype comes from the object.
                        itemType = FieldType.from(itemType.type, string(object, "subtype", null));
                    }
                    if (object.has("additionalValues") && object.get("additionalValues").isJsonObject()) {
                        // Replaced, not merged: keys absent from the object are dropped, and a
                        // JSON null becomes a null entry. Without this member the old map stays.
                        additionalValues = new HashMap<String, String>();
                        for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("additionalValues").entrySet()) {
                            additionalValues.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                        }
                    }
                    return;
                }
            } catch (RuntimeException e) {
                // plain text that only looks like JSON
            }
        }
        value = newValue;
    }

    /** The field as the viewer page and the pdfFormSubmit command take it. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", fieldId);
        json.addProperty("name", name);
        json.addProperty("type", itemType.type);
        // Written only when set, so fromJson reads a missing subtype back as null.
        if (itemType.subtype != null) {
            json.addProperty("subtype", itemType.subtype);
        }
        json.addProperty("value", value);
        json.addProperty("defaultValue", defaultValue);
        if (enableValue != null) {
            json.addProperty("enableValue", enableValue);
        }
        if (disableValue != null) {
            json.addProperty("disableValue", disableValue);
        }
        if (additionalValues != null && !additionalValues.isEmpty()) {
            JsonObject additional = new JsonObject();
            for (Map.Entry<String, String> e : additionalValues.entrySet()) {
                additional.addProperty(e.getKey(), e.getValue());
            }
            json.add("additionalValues", additional);
        }
        // Left out when null, so "no setting" survives a round trip through fromJson.
        if (isMultiline != null) {
            json.addProperty("multiline", isMultiline);
        }
        json.addProperty("maxLength", maxLength);
        json.addProperty("page", page);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("width", width);
        json.addProperty("height", height);
        json.addProperty("fontSize", fontSize);
        json.addProperty("isUserField", isUserField);
        json.addProperty("canEditPositionAndSize", canEditPositionAndSize);
        json.addProperty("isValid", isValid);
        if (options != null) {
            JsonArray array = new JsonArray();
            for (Option option : options) {
                JsonObject o = new JsonObject();
                o.addProperty("title", option.title);
                o.addProperty("value", option.value);
                array.add(o);
            }
            json.add("options", array);
        }
        return json;
    }

    /** A field from the JSON the viewer page reports (the form of {@link #toJson()}). */
    public static PdfField fromJson(JsonObject json) {
        PdfField field = new PdfField();
        // Members the JSON lacks keep the defaults: page 1, text type, isValid true.
        field.update(json);
        return field;
    }

    /** Takes every member the JSON holds; members it lacks keep their value. */
    public void update(JsonObject json) {
        // A JSON null under a numeric or boolean member throws. Only the string members and
        // multiline accept null.
        if (json.has("id")) fieldId = json.get("id").getAsInt();
        if (json.has("name")) name = string(json, "name", "");
        // A new type always takes the subtype member too, so a missing subtype gives null.
        if (json.has("type")) itemType = FieldType.from(string(json, "type", "text"), string(json, "subtype", null));
        if (json.has("value")) value = string(json, "value", "");
        // A JSON null gives "" for name, value and defaultValue, but null for enableValue and
        // disableValue.
        if (json.has("defaultValue")) defaultValue = string(json, "defaultValue", "");
        if (json.has("enableValue")) enableValue = string(json, "enableValue", null);
        if (json.has("disableValue")) disableValue = string(json, "disableValue", null);
        // Replaced whole, as in applyValue. A member that is not an object leaves the old map.
        if (json.has("additionalValues") && json.get("additionalValues").isJsonObject()) {
            additionalValues = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("additionalValues").entrySet()) {
                additionalValues.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        }
        if (json.has("multiline")) isMultiline = json.get("multiline").isJsonNull() ? null : json.get("multiline").getAsBoolean();
        if (json.has("maxLength")) maxLength = json.get("maxLength").getAsInt();
        if (json.has("page")) page = json.get("page").getAsInt();
        if (json.has("x")) x = json.get("x").getAsFloat();
        if (json.has("y")) y = json.get("y").getAsFloat();
        // Rounded to whole points, e.g. 99.5 becomes 100.
        if (json.has("width")) width = Math.round(json.get("width").getAsFloat());
        if (json.has("height")) height = Math.round(json.get("height").getAsFloat());
        if (json.has("fontSize")) fontSize = json.get("fontSize").getAsInt();
        if (json.has("isUserField")) isUserField = json.get("isUserField").getAsBoolean();
        if (json.has("canEditPositionAndSize")) canEditPositionAndSize = json.get("canEditPositionAndSize").getAsBoolean();
        if (json.has("isValid")) isValid = json.get("isValid").getAsBoolean();
        // A new list each time. An option member that is missing or null becomes "".
        if (json.has("options") && json.get("options").isJsonArray()) {
            options = new ArrayList<Option>();
            for (JsonElement e : json.getAsJsonArray("options")) {
                JsonObject o = e.getAsJsonObject();
                options.add(new Option(string(o, "title", ""), string(o, "value", "")));
            }
        }
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement e = json.get(key);
        // A missing member and a JSON null both give the fallback. A number or boolean comes back
        // as its text, e.g. 5 as "5".
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }
}
