/*
 * A form field whose value comes from a formula. The control type picks the DataType and which
 * JSON key holds the field id. The JSON also supplies display options such as visibility, frame,
 * font size and color, alignment, and whether to recalculate on submit. Only the text type reads a
 * payment field type; all other types get the "_dontuse_" marker. The full constructor hands the
 * JSON to the superclass first and then runs this class's parse.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class CalculatedField extends LoginSignUpInput implements HasFieldId, HasPaymentField {

    private boolean isVisible;
    private String formula = "";
    private String placeHolder = "";
    /**
     * Stays null when the control type is not one of the three known types.
     */
    private DataType fieldType;
    private boolean showFrame;
    /**
     * Null means the JSON gave no color.
     */
    private Integer fontColor = null;
    private double fontSize;
    /**
     * Stays FieldId.EMPTY when the key for the type's id is absent or the type is unknown.
     */
    private FieldId calculatedFieldId = FieldId.EMPTY;
    private Alignment alignment = Alignment.LEFT;
    private boolean recalculateOnSubmit = false;
    private String paymentFieldType = "_dontuse_";

    public CalculatedField(SnappiiButton snappiiButton, JsonObject jsonObject, Config config) {
        super(snappiiButton, jsonObject);
        parseCalculatedFieldFromJson(jsonObject, config);
    }

    /**
     * Sets only the control id. Every other field keeps its initial value, so fieldType is null
     * and isVisible, showFrame and fontSize are false or 0, unlike the parsed defaults of visible
     * and framed.
     */
    public CalculatedField(String controlId) {
        setControlId(controlId);
    }

    private void parseCalculatedFieldFromJson(JsonObject jsonObject, Config config) {
        // controlType is required, and a missing key throws.
        final String controlType = jsonObject.get("controlType").getAsString();
        if ("NumberCalculatedField".equals(controlType)) {
            setTypeCalculatedField(DataType.NUMBER);
            if (jsonObject.get("numberCalculatedFieldId") != null) {
                this.setFieldId(FieldId.parseFromJson(jsonObject, "numberCalculatedFieldId"));
            }
        } else if ("DatetimeCalculatedField".equals(controlType)) {
            // "date" maps to DATE and "time" to TIME. Any other value, or no resultFormat at all,
            // gives DATETIME.
            if (jsonObject.has("resultFormat")) {
                final String typeText = jsonObject.get("resultFormat").getAsString();
                if ("date".equals(typeText)) {
                    setTypeCalculatedField(DataType.DATE);
                } else if ("time".equals(typeText)) {
                    setTypeCalculatedField(DataType.TIME);
                } else if ("datetime".equals(typeText)) {
                    setTypeCalculatedField(DataType.DATETIME);
                } else {
                    setTypeCalculatedField(DataType.DATETIME);
                }
            } else {
                setTypeCalculatedField(DataType.DATETIME);
            }
            if (jsonObject.get("datetimeCalculatedFieldId") != null) {
                this.setFieldId(FieldId.parseFromJson(jsonObject, "datetimeCalculatedFieldId"));
            }
        } else if ("TextCalculatedField".equals(controlType)) {
            setTypeCalculatedField(DataType.TEXT);
            if (jsonObject.get("textCalculatedFieldId") != null) {
                this.setFieldId(FieldId.parseFromJson(jsonObject, "textCalculatedFieldId"));
            }
        }
        // formula and name are required, and each throws if missing.
        this.setFormula(jsonObject.get("formula").getAsString());
        this.setName(jsonObject.get("name").getAsString());
        if (jsonObject.get("parameterName") != null) {
            this.setParameterName(jsonObject.get("parameterName").getAsString());
        }
        if (jsonObject.get("placeHolder") != null) {
            this.setPlaceHolder(jsonObject.get("placeHolder").getAsString());
        }
        // Visibility defaults to true. Only 1 counts as visible, so 0 or 2 hides the field.
        if (jsonObject.get("isVisible") != null) {
            this.setVisible(jsonObject.get("isVisible").getAsInt() == 1);
        } else {
            this.setVisible(true);
        }
        if (jsonObject.get("isSharingEnabled") != null) {
            this.setSharingEnabled(jsonObject.get("isSharingEnabled").getAsInt() == 1);
        }
        // The frame is shown unless frameShown is present and not 1.
        if (jsonObject.get("frameShown") != null) {
            this.setShowFrame(jsonObject.get("frameShown").getAsInt() == 1);
        } else {
            this.setShowFrame(true);
        }
        if (jsonObject.get("fontSize") != null) {
            // The size is scaled by the vertical factor, so 14 with scaleY 1.5 gives 21.0. When
            // absent it stays 0.
            this.setFontSize(jsonObject.get("fontSize").getAsDouble() * config.getScaleY());
        }
        if (jsonObject.get("color") != null) {
			this.setFontColor(Config.jsonToColor(jsonObject.get("color").getAsJsonObject()));
        }

        // An unknown alignment string falls back to LEFT. A missing key keeps the field's initial
        // LEFT.
        if (jsonObject.get("alignment") != null) {
            final String alignment = jsonObject.get("alignment").getAsString();
            if ("left".equals(alignment)) {
                this.setAlignment(Alignment.LEFT);
            } else if ("right".equals(alignment)) {
                this.setAlignment(Alignment.RIGHT);
            } else if ("center".equals(alignment)) {
                this.setAlignment(Alignment.CENTER);
            } else if ("justify".equals(alignment)) {
                this.setAlignment(Alignment.JUSTIFY);
            } else {
                this.setAlignment(Alignment.LEFT);
            }
        }
        if (jsonObject.has("recalculateOnSubmit")) {
            recalculateOnSubmit = jsonObject.get("recalculateOnSubmit").getAsInt() == 1;
        }
        // Only text fields read a payment field type; every other type is set to the "_dontuse_"
        // marker.
        if ("TextCalculatedField".equals(controlType)) {
            this.setPaymentFieldType(PaymentField.parseFromJson(jsonObject));
        } else {
            this.setPaymentFieldType("_dontuse_");
        }
    }


    @Override
    public FieldId getFieldId() {
        return calculatedFieldId;
    }

    /**
     * Protected, so outside this class and its package only subclasses can change the id.
     */
    protected void setFieldId(final FieldId fieldId) {
        this.calculatedFieldId = fieldId;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(final boolean isVisible) {
        this.isVisible = isVisible;
    }

    public DataType getFieldType() {
        return fieldType;
    }

    public void setTypeCalculatedField(final DataType typeCalculatedField) {
        this.fieldType = typeCalculatedField;
    }

    public boolean isShowFrame() {
        return showFrame;
    }

    public void setShowFrame(final boolean showFrame) {
        this.showFrame = showFrame;
    }

    public Integer getFontColor() {
        return fontColor;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(final double fontSize) {
        this.fontSize = fontSize;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public boolean isRecalculateOnSubmit() {
        return recalculateOnSubmit;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

    public enum Alignment {
        LEFT, RIGHT, CENTER, JUSTIFY
    }
}
