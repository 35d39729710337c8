package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Base of the inputs that can take part in a login or sign-up form (text, date, choice list and
 * calculated field). Reads the keys of a form input, "loginField" (which user field the input
 * holds, e.g. "email", "password", "name") and "parameterName".
 */
public abstract class LoginSignUpInput extends FormInput {

    private String loginField = "";
    private String parameterName = "";

    /**
     * Leaves loginField and parameterName as empty strings.
     */
    public LoginSignUpInput() {
    }

    public LoginSignUpInput(SnappiiButton button) {
        super(button);
    }

    public LoginSignUpInput(SnappiiButton button, JsonObject json) {
        super(button);
        // FormInput's own keys; a subclass's parse of the same name runs in its constructor.
        super.parseFromJson(json, null);
        // Absent keys leave the empty string, never null.
        if (json.has("loginField")) {
            loginField = json.get("loginField").getAsString();
        }
        if (json.has("parameterName")) {
            parameterName = json.get("parameterName").getAsString();
        }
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
}
