/*
 * Gives each cell overlay state the parts of the overlay to show. Only NONE hides the overlay
 * itself; the two other states show it.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

/**
 * What the overlay of a list cell shows: nothing, the selection check box, or the edit and delete
 * buttons.
 */
public enum CellViewState {
    NONE(false, false, false, false),
    /**
     * Selection shows only the check box, on top of the overlay.
     */
    SELECTION(true, true, false, false),
    /**
     * Edit mode shows the edit and delete buttons on the overlay but no check box.
     */
    EDIT(false, true, true, true);

    private final boolean showSelectionControl;
    private final boolean showOverlay;
    private final boolean showEditControl;
    private final boolean showDeleteControl;

    CellViewState(boolean showSelectionControl, boolean showOverlay, boolean showEditControl, boolean showDeleteControl) {
        this.showSelectionControl = showSelectionControl;
        this.showOverlay = showOverlay;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }
}
