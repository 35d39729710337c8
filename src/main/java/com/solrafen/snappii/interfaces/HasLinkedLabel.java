package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * A view that shows its state through a label view placed beside it.
 */
public interface HasLinkedLabel {

    /**
     * Gives the view the SView label it shows its state through.
     */
    void setLinkedLabel(SView label);

}
