package com.solrafen.snappii.config.controls;

/**
 * Ties a data source field of a selected row to a form input, and optionally to a field of the
 * data source the selection is submitted to.
 */
public class TableSelectionDataMapping extends DataMapping {

    /**
     * All ids stay null until set. Unlike the JSON-read mappings, nothing defaults them to the
     * empty string.
     */
    private String fieldId;
    private String inputFieldId;
    /**
     * False until setSubmit is called.
     */
    private boolean submit;
    private String submitFieldId;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getInputFieldId() {
        return inputFieldId;
    }

    public void setInputFieldId(String inputFieldId) {
        this.inputFieldId = inputFieldId;
    }

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public String getSubmitFieldId() {
        return submitFieldId;
    }

    public void setSubmitFieldId(String submitFieldId) {
        this.submitFieldId = submitFieldId;
    }
}
