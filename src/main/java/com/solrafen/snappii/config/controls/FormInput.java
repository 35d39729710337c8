package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

/**
 * Base of the inputs that hold a value of their own (location, media, drawing, code, file,
 * tables, address and card lists). Reads "isRequired" (1), "enableAutoFill" (0 turns filling from
 * a data source record off) and "saveInputHistory" (1).
 */
public abstract class FormInput extends SnappiiButton {

    private boolean required;
    /**
     * Auto-fill stays on unless the config sends "enableAutoFill" with a value other than 1.
     */
    private boolean enableAutoFill = true;
    private boolean saveInputHistory;

    public FormInput() {
    }

    public FormInput(Control button) {
        super(button);
    }

    public void parseFromJson(JsonObject json, Config config) {
        if (json.has("isRequired")) {
            required = json.get("isRequired").getAsInt() == 1;
        }
        if (json.has("enableAutoFill")) {
            enableAutoFill = json.get("enableAutoFill").getAsInt() == 1;
        }
        if (json.has("saveInputHistory")) {
            saveInputHistory = json.get("saveInputHistory").getAsInt() == 1;
        }
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }

    /**
     * This lets callers turn auto-fill off after parsing. A later parseFromJson resets it only
     * when the key is present.
     */
    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }

    public boolean isSaveInputHistory() {
        return saveInputHistory;
    }
}
