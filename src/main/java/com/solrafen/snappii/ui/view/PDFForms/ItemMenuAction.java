package com.solrafen.snappii.ui.view.PDFForms;

/**
 * A menu action on one field of the form.
 */
public abstract class ItemMenuAction extends MenuAction {

    private final PdfField itemOptions;

    public ItemMenuAction(String title, PdfField itemOptions) {
        super(title);
        this.itemOptions = itemOptions;
    }

    public PdfField getItemOptions() {
        return itemOptions;
    }
}
