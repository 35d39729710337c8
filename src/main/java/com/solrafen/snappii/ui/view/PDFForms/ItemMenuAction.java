package com.solrafen.snappii.ui.view.PDFForms;

/**
 * A menu action on one field of the form.
 */
public abstract class ItemMenuAction extends MenuAction {

    /**
     * The field the action works on, fixed at creation.
     */
    private final PdfField field;

    public ItemMenuAction(String title, PdfField field) {
        super(title);
        this.field = field;
    }

    public PdfField getField() {
        return field;
    }
}
