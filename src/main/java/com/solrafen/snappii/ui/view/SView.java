package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

/**
 * The view of one control in a form: it knows its control id and frame, shows and edits a value
 * of type T, and reports changes to its SViewListener. Implementations are Android views, so
 * setEnabled/isEnabled come from View.
 */
public interface SView<T extends SValue> {
    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    boolean isVisible();

    void setVisible(boolean visible);

    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    /**
     * Views that report changes replace a null listener with a do-nothing one. Views without user
     * edits ignore it.
     */
    void setSViewListener(SViewListener listener);

    /**
     * Inherited from android.view.View in every implementation. Declared here so code holding an
     * SView can reach them.
     */
    void setEnabled(boolean enabled);

    boolean isEnabled();
}
