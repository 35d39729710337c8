package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * Told when the value of a form view changes.
 */
public interface SViewListener {

    /** A listener that wants nothing; views start with it so they never need a null check. */
    SViewListener DUMMY = new SViewListener() {
        @Override
        public boolean wantReceive() {
            return false;
        }

        @Override
        public void onValueChanged(SView view) {
        }
    };

    /**
     * False means the view need not call onValueChanged. DUMMY always answers false.
     */
    boolean wantReceive();

    void onValueChanged(SView view);

}
