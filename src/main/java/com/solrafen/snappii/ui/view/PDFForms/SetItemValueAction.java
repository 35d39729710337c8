package com.solrafen.snappii.ui.view.PDFForms;

/**
 * A field action that produces a value for the field and hands it to its FieldValueListener
 * (the page, which sets the field, or the text dialog, which inserts it into the text).
 */
public abstract class SetItemValueAction extends ItemMenuAction {

    public interface FieldValueListener {
        void setFieldValue(PdfField field, String value);
    }

    /**
     * Only one listener at a time; setting another replaces it.
     */
    private FieldValueListener fieldValueListener;

    public SetItemValueAction(String title, PdfField field) {
        super(title, field);
    }

    public void setFieldValueListener(FieldValueListener fieldValueListener) {
        this.fieldValueListener = fieldValueListener;
    }

    /**
     * Without a listener the value is dropped. The field passed is always this action's own.
     */
    protected void notifyValueChanged(String value) {
        if (fieldValueListener != null) {
            fieldValueListener.setFieldValue(getField(), value);
        }
    }
}
