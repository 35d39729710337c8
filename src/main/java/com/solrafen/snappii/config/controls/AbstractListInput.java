package com.solrafen.snappii.config.controls;

/**
 * An input whose value is picked from a list the user keeps (saved addresses, saved cards); its
 * child controls form the add/edit form of one list entry.
 */
public abstract class AbstractListInput extends AbstractItemsSetInput {

    /**
     * Adds no fields or behaviour beyond the superclass constructor.
     */
    public AbstractListInput(Control button) {
        super(button);
    }
}
