/*
 * A date/time input configured from JSON. "format" is mapped through DataType.resolveType, with
 * DATETIME kept when absent. "default" supplies the default value, either directly as a string or
 * as the first non-blank item of an array. The field id and placeholder come only from setters,
 * and the button-only constructor leaves every default untouched.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
    private final static String TAG = DatetimeInput.class.getName();

    private DataType format = DataType.DATETIME;

    /**
     * FieldId.EMPTY rather than null until setFieldId is called.
     */
    private FieldId fieldId = FieldId.EMPTY;

    private String placeHolder = "";

    /**
     * Stays null when "default" is absent or every array item is blank.
     */
    private String defaultValue;

    private Calendar curDateTime = Calendar.getInstance();

    public DatetimeInput(SnappiiButton button) {
        super(button);
    }

    public DatetimeInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        parseFromJson(json);
    }

    private void parseFromJson(JsonObject json) {
        JsonElement formatJson = json.get("format");
        if (formatJson != null) {
            setFormat(DataType.resolveType(formatJson.getAsString()));
        }
        if (json.get("default") != null) {
            JsonElement defaultValueJson = json.get("default");
            if (defaultValueJson.isJsonArray()) {
                JsonArray defaultValueArray = defaultValueJson.getAsJsonArray();
                // the first non-blank array item becomes the default
                for (JsonElement defaultValueArrayItem: defaultValueArray) {
                    // Each item must be a JSON primitive, or getAsString throws. For example, ["",
                    // "  ", "X"] skips two blank items and stores "X".
                    String defaultValue = defaultValueArrayItem.getAsString();
                    if (StringUtils.isNotBlank(defaultValue)) {
                        setDefaultValue(defaultValue);
                        break;
                    }
                }
            } else {
                setDefaultValue(defaultValueJson.getAsString());
            }
        }
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

}
