package com.solrafen.snappii.ui.view.form;

import java.io.Serializable;

/**
 * What a form does when it is opened (see FormView.performBehaviour) and when the user leaves it.
 */
public class FormBehaviourConfig implements Serializable {
    /** Leaving with back saves the form and then runs formSave. */
    public boolean needSaveByBack;
    /** Submit right after the pages are created. */
    public boolean needSubmitAfterLoad;
    /** Load the saved draft from the device. */
    public boolean needLoad;
    /** Refresh the controls that select and calculate buttons refresh. */
    public boolean needRefreshManualControls;
    /** Recalculate default values after the pages are created. */
    public boolean needCalcDefault;
    /** Apply formResult after the pages are created. */
    public boolean needProcessResult;
    /** Remember the values as they are after opening, for a reset by the user. */
    public boolean needSaveInitialState;
    public FormResult formResult;
}
