package com.solrafen.snappii.ui.view.PDFForms;

import java.io.Serializable;

/**
 * The field action the user started last, so that an activity result can be given to it. The
 * action itself is not saved with the state: after a restore it is found again from its index
 * (currentActionIndex in the field's actions, or -2 and currentActionSubIndex in its default
 * actions) and the 1-based page number.
 */
public class CurrentActionState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is transient: it is null after a restore and must be found again from the indices
     * below.
     */
    public transient MenuAction currentAction;
    public int currentActionIndex = -1;
    public int currentActionSubIndex = -1;
    /**
     * This counts from 1, unlike pager positions.
     */
    public int pageNumber = 1;
}
