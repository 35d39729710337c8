package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Base of the inputs that can take part in a login or sign-up form (text, date, choice list and
 * calculated field). Reads "isRequired" (1), "loginField" (which user field the input holds, e.g.
 * "email", "password", "name"), "parameterName" and "enableAutoFill" (0 turns filling from a data
 * source record off).
 */
public abstract class LoginSignUpInput extends SnappiiButton {

    private boolean required;
    private String loginField = "";
    private String parameterName = "";
    private boolean enableAutoFill = true;

    public LoginSignUpInput() {
    }

    public LoginSignUpInput(SnappiiButton button) {
        super(button);
    }

    public LoginSignUpInput(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("isRequired")) {
            required = json.get("isRequired").getAsInt() == 1;
        }
        if (json.has("loginField")) {
            loginField = json.get("loginField").getAsString();
        }
        if (json.has("parameterName")) {
            parameterName = json.get("parameterName").getAsString();
        }
        if (json.has("enableAutoFill")) {
            enableAutoFill = json.get("enableAutoFill").getAsInt() == 1;
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getLoginField() {
        return loginField;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }
}
