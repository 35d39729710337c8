package com.solrafen.snappii.ui.activities;

/**
 * The outcome of one submit action: whether it worked, the text it returned (a message, html, url
 * or error text), how that text is to be shown and which action type gave it.
 */
public class ActionResult {

    private boolean success;
    private String result;
    private String responseType;
    private String actionType;

    /**
     * Subclasses use this and fill the fields through the setters.
     */
    public ActionResult() {
    }

    /**
     * Note the order: both types come first, then success and the text, e.g. new
     * ActionResult(type, responseType, false, "Invalid card number").
     */
    public ActionResult(String actionType, String responseType, boolean success, String result) {
        this.actionType = actionType;
        this.responseType = responseType;
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }
}
