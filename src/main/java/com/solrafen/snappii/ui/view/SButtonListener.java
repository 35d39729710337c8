package com.solrafen.snappii.ui.view;

/**
 * Told when a clickable form view (button, table header, choice list) is clicked.
 */
public interface SButtonListener {
    /**
     * @return true when the click was handled
     */
    boolean onSButtonClick(SView view);
}
