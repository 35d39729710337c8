package com.solrafen.snappii.ui.view;

/**
 * A view that started an activity and takes its result.
 */
public interface WaitActivityResult {
    /**
     * @return true when the result was meant for this view
     */
    boolean onActivityResult(SBundle bundle);
}
