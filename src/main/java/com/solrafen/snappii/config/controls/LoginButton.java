/*
 * A SnappiiButton that carries login settings: a consumer id and operation name, both null until
 * set, and a general-mode flag that starts true.
 */
package com.solrafen.snappii.config.controls;

public class LoginButton extends SnappiiButton {
    private String consumerId;
    private String operationName;
    private boolean generalMode = true;

    public LoginButton(SnappiiButton button) {
        super(button);
    }

    public boolean isGeneralMode() {
        return generalMode;
    }

    public void setGeneralMode(boolean generalMode) {
        this.generalMode = generalMode;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }
}
