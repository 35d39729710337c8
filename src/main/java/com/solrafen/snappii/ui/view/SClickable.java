package com.solrafen.snappii.ui.view;

/**
 * A form view whose clicks go to an SButtonListener.
 */
public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
