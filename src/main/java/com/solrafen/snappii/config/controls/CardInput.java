/*
 * Configures a card-payment list control from JSON. After the base list parse, it reads a header
 * and placeholder plus the ids of the child controls for card number, expiry month and year,
 * security code, cardholder name and the remember-card toggle. It then walks the child controls,
 * binds each matched one to a fixed data field name, and gives some of them an enabling formula.
 * The billing address id is never read from JSON; it is taken from an address child found during
 * that walk.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class CardInput extends AbstractListInput implements HasPaymentField {
    /**
     * Each text setting defaults to "", so a key missing from the JSON leaves it empty; an empty
     * control id then matches only a child whose own id is also "".
     */
    private String placeholder = "";
    private String header = "";
    private String cardNumberCtrlId = "";
    private String expMonthCtrlId = "";
    private String expYearCtrlId = "";
    private String cvcCtrlId = "";
    private String cardholderNameCtrlId = "";
    private String rememberCardCtrlId = "";
    /**
     * Filled in by setControlsDatasourceFields from an AddressInput child that matched none of the
     * configured ids; stays "" when there is none.
     */
    private String billingAddressCtrlId = "";

    public CardInput(Control button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        // The JSON keys differ from the field names: "placeHolder" feeds placeholder, "title"
        // feeds header, "expirationMonthCtrlId" and "expirationYearCtrlId" feed the expiry ids,
        // and "codeCtrlId" feeds the security code id.
        if (json.has("placeHolder")) {
            setPlaceholder(json.get("placeHolder").getAsString());
        }

        if (json.has("title")) {
            setHeader(json.get("title").getAsString());
        }

        if (json.has("cardNumberCtrlId")) {
            setCardNumberCtrlId(json.get("cardNumberCtrlId").getAsString());
        }

        if (json.has("expirationMonthCtrlId")) {
            setExpMonthCtrlId(json.get("expirationMonthCtrlId").getAsString());
        }

        if (json.has("expirationYearCtrlId")) {
            setExpYearCtrlId(json.get("expirationYearCtrlId").getAsString());
        }

        if (json.has("codeCtrlId")) {
            setCvcCtrlId(json.get("codeCtrlId").getAsString());
        }

        if (json.has("cardholderNameCtrlId")) {
            setCardholderNameCtrlId(json.get("cardholderNameCtrlId").getAsString());
        }

        if (json.has("rememberCardCtrlId")) {
            setRememberCardCtrlId(json.get("rememberCardCtrlId").getAsString());
        }

        // Must run after every id above is read, because the child walk matches controls against
        // those ids.
        setControlsDatasourceFields();
    }

    /**
     * For each child, only the first matching branch applies, in the order number, month, year,
     * code, name, remember-card, address. A matched child is cast to TextInput, or to BooleanInput
     * for remember-card, so a control of another type there throws ClassCastException. A child
     * must return a non-null id, since equals is called on it. The same Formula instance is shared
     * by the number, code and remember-card controls.
     */
    private void setControlsDatasourceFields() {
        // number, CVC and "remember card" stay editable only while no stored card id is present
        Formula enablingFormula = new Formula("IS_EMPTY(<current.StripeId>)", false);
        for (Control control: getControls()) {
            String controlId = control.getControlId();
            if (controlId.equals(getCardNumberCtrlId())) {
                ((TextInput)control).setFieldId(FieldId.fromString("Number"));
                ((TextInput)control).setEnablingFormula(enablingFormula);
            } else if (controlId.equals(getExpMonthCtrlId())) {
                ((TextInput)control).setFieldId(FieldId.fromString("ExpMonth"));
            } else if (controlId.equals(getExpYearCtrlId())) {
                ((TextInput)control).setFieldId(FieldId.fromString("ExpYear"));
            } else if (controlId.equals(getCvcCtrlId())) {
                ((TextInput)control).setFieldId(FieldId.fromString("CvcCode"));
                ((TextInput)control).setEnablingFormula(enablingFormula);
            } else if (controlId.equals(getCardholderNameCtrlId())) {
                ((TextInput)control).setFieldId(FieldId.fromString("CardholderName"));
            } else if (controlId.equals(getRememberCardCtrlId())) {
                ((BooleanInput)control).setEnablingFormula(enablingFormula);
            } else if (control instanceof AddressInput) {
                ((AddressInput)control).setFieldId(FieldId.fromString("AddressLine1"));
                // With several unmatched AddressInput children, each overwrites this value, so the
                // last one in getControls order is kept.
                setBillingAddressCtrlId(control.getControlId());
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "detailTemplateView";
    }

    @Override
    public String getPaymentFieldType() {
        return "cardNumber";
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * CardInput(b).setHeader(h).setPlaceholder(p).
     */
    public CardInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getHeader() {
        return header;
    }

    public CardInput setHeader(String header) {
        this.header = header;
        return this;
    }

    public String getCardNumberCtrlId() {
        return cardNumberCtrlId;
    }

    public CardInput setCardNumberCtrlId(String cardNumberCtrlId) {
        this.cardNumberCtrlId = cardNumberCtrlId;
        return this;
    }

    public String getExpMonthCtrlId() {
        return expMonthCtrlId;
    }

    public CardInput setExpMonthCtrlId(String expMonthCtrlId) {
        this.expMonthCtrlId = expMonthCtrlId;
        return this;
    }

    public String getExpYearCtrlId() {
        return expYearCtrlId;
    }

    public CardInput setExpYearCtrlId(String expYearCtrlId) {
        this.expYearCtrlId = expYearCtrlId;
        return this;
    }

    public String getCvcCtrlId() {
        return cvcCtrlId;
    }

    public CardInput setCvcCtrlId(String cvcCtrlId) {
        this.cvcCtrlId = cvcCtrlId;
        return this;
    }

    public String getCardholderNameCtrlId() {
        return cardholderNameCtrlId;
    }

    public CardInput setCardholderNameCtrlId(String cardholderNameCtrlId) {
        this.cardholderNameCtrlId = cardholderNameCtrlId;
        return this;
    }

    public String getRememberCardCtrlId() {
        return rememberCardCtrlId;
    }

    public CardInput setRememberCardCtrlId(String rememberCardCtrlId) {
        this.rememberCardCtrlId = rememberCardCtrlId;
        return this;
    }

    public String getBillingAddressCtrlId() {
        return billingAddressCtrlId;
    }

    public CardInput setBillingAddressCtrlId(String billingAddressCtrlId) {
        this.billingAddressCtrlId = billingAddressCtrlId;
        return this;
    }
}
