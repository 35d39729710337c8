package com.solrafen.snappii.config.controls;

/**
 * The plain list of data source records ("AdvancedList" in the config).
 */
public class AdvancedList extends AdvancedListControl {

    public AdvancedList(Control button) {
        super(button);
    }
}
