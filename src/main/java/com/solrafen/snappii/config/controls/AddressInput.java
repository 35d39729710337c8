/*
 * An address form input whose child controls come from the "addressView" sub-page. parseFromJson
 * first runs the inherited parse, then reads the placeholder, the empty-list message and six
 * control ids, one for each address part, from the top-level JSON. Finally it tags each child
 * whose control id matches one of those ids with a fixed data source field name. The ids must be
 * stored before the tagging step, because the tagging compares against them.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class AddressInput extends AbstractListInput implements HasFieldId {

    /**
     * Every text value defaults to the empty string when its JSON key is absent.
     */
    private String placeholder = "";
    private String emptyMessage = "";

    /**
     * A child gets an address field only when its control id equals one of these stored values.
     */
    private String lineOneCtrlId = "";
    private String lineTwoCtrlId = "";
    private String stateCtrlId = "";
    private String cityCtrlId = "";
    private String countryCtrlId = "";
    private String zipCtrlId = "";
    /**
     * Filled only through setFieldId; parseFromJson never sets it, so it stays null until a caller
     * does.
     */
    private FieldId fieldId;

    public AddressInput(Control button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);

        if (json.has("placeHolder")) {
            setPlaceholder(json.get("placeHolder").getAsString());
        }
        if (json.has("emptyListMessage")) {
            setEmptyMessage(json.get("emptyListMessage").getAsString());
        }
        if (json.has("line1CtrlId")) {
            setLineOneCtrlId(json.get("line1CtrlId").getAsString());
        }
        if (json.has("line2CtrlId")) {
            setLineTwoCtrlId(json.get("line2CtrlId").getAsString());
        }
        if (json.has("cityCtrlId")) {
            setCityCtrlId(json.get("cityCtrlId").getAsString());
        }
        if (json.has("stateCtrlId")) {
            setStateCtrlId(json.get("stateCtrlId").getAsString());
        }
        if (json.has("countryCtrlId")) {
            setCountryCtrlId(json.get("countryCtrlId").getAsString());
        }
        if (json.has("zipCtrlId")) {
            setZipCtrlId(json.get("zipCtrlId").getAsString());
        }

        // Must run last, after the inherited parse has set the child list and after the six ids
        // above have been read.
        setControlsDatasourceFields();
    }

    // Gives each control the right datasource field depending on its ctrl id.
    private void setControlsDatasourceFields() {
        for (Control control : getControls()) {
            String controlId = control.getControlId();
            if (controlId.equals(getLineOneCtrlId()))
            {
                ((TextInput) control).setFieldId(FieldId.fromString("Line1"));
            }
            else if (controlId.equals(getLineTwoCtrlId()))
            {
                ((TextInput) control).setFieldId(FieldId.fromString("Line2"));
            }
            else if (controlId.equals(getCityCtrlId()))
            {
                ((TextInput) control).setFieldId(FieldId.fromString("City"));
            }
            else if (controlId.equals(getStateCtrlId()))
            {
                ((TextInput) control).setFieldId(FieldId.fromString("State"));
            }
            else if (controlId.equals(getCountryCtrlId()))
            {
                ((TextInput) control).setFieldId(FieldId.fromString("Country"));
            }
            else if (controlId.equals(getZipCtrlId()))
            {
                ((TextInput) control).setFieldId(FieldId.fromString("Zip"));
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "addressView";
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeHolder) {
        this.placeholder = placeHolder;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * This setter and the ctrl-id setters return this so calls can be chained; setPlaceholder
     * returns nothing.
     */
    public AddressInput setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
        return this;
    }

    public String getLineOneCtrlId() {
        return lineOneCtrlId;
    }

    public AddressInput setLineOneCtrlId(String lineOneCtrlId) {
        this.lineOneCtrlId = lineOneCtrlId;
        return this;
    }

    public String getLineTwoCtrlId() {
        return lineTwoCtrlId;
    }

    public AddressInput setLineTwoCtrlId(String lineTwoCtrlId) {
        this.lineTwoCtrlId = lineTwoCtrlId;
        return this;
    }

    public String getCityCtrlId() {
        return cityCtrlId;
    }

    public AddressInput setCityCtrlId(String cityCtrlId) {
        this.cityCtrlId = cityCtrlId;
        return this;
    }

    public String getStateCtrlId() {
        return stateCtrlId;
    }

    public AddressInput setStateCtrlId(String stateCtrlId) {
        this.stateCtrlId = stateCtrlId;
        return this;
    }

    public String getCountryCtrlId() {
        return countryCtrlId;
    }

    public AddressInput setCountryCtrlId(String countryCtrlId) {
        this.countryCtrlId = countryCtrlId;
        return this;
    }

    public String getZipCtrlId() {
        return zipCtrlId;
    }

    public AddressInput setZipCtrlId(String zipCtrlId) {
        this.zipCtrlId = zipCtrlId;
        return this;
    }

    public void setFieldId(final FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
