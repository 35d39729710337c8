/*
 * Reads text input settings from JSON on top of the login and sign-up input fields. The
 * two-argument constructor runs the superclass parse and then this class's own keys. Each key is
 * optional and leaves its field at the default when absent. The exception is the payment field
 * type, which is always replaced by what PaymentField.parseFromJson returns. Placeholder,
 * scrolling and field id are not read here and come only from their setters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasPaymentField, HasDefaultValue {

    private DataType dataType = DataType.TEXT;
    private String defaultValue = "";
    private boolean scrollable;
    /**
     * Starts as FieldId.EMPTY rather than null, so getFieldId returns null only if null is set
     * explicitly.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private boolean sendDataCopy = false;
    private int maxValue = 0;
    private String paymentFieldType = "_dontuse_";
    private Instructions instructions = null;

    /**
     * This constructor does no JSON parsing, so every field keeps its default.
     */
    public TextInput(SnappiiButton button) {
        super(button);
    }


    public TextInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        parseFromJson(json);
    }


    private void parseFromJson(JsonObject json) {
        JsonElement dataTypeJson = json.get("dataType");
        if (dataTypeJson != null) {
            this.dataType = DataType.resolveType(dataTypeJson.getAsString());
        }
        JsonElement defaultValueJson = json.get("default");
        if (defaultValueJson != null) {
            this.defaultValue = defaultValueJson.getAsString();
        }
        JsonElement sendDataCopyJson = json.get("sendDataCopy");
        if (sendDataCopyJson != null) {
            // Only the exact string "1" enables the copy; "true" or "0" leave it off.
            this.sendDataCopy = "1".equals(json.get("sendDataCopy").getAsString());
        }
        if (json.has("maxLength")) {
            // The maxLength key is stored in maxValue.
            maxValue = json.get("maxLength").getAsInt();
        }

        if (json.has("instructions")) {
            instructions = Instructions.fromJson(json.get("instructions").getAsJsonObject());
        }

        setPaymentFieldType(PaymentField.parseFromJson(json));
    }


    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return this.fieldId;
    }

    public boolean isSendDataCopy() {
        return sendDataCopy;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

}
