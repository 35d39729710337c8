/*
 * Declares the read-only contract that configured controls expose. It covers type and type config,
 * layout frame, nested child controls and paged groups with titles, visual settings, enabling and
 * viewing formulas, allowed user types, and ids, including a linked control id and a table input
 * id. getControlView and its enum are marked deprecated.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.UserTypeSettings;

import java.util.List;

public interface Control {
    ControlType getControlType();

    String getControlTypeConfig();

    SnappiiFrame getFrame();

    List<Control> getControls();

    String getLabel();

    ButtonTheme getTheme();

    AdSettings getAdSettings();

    Control getWrappedControl();

    String getCustomFontStyle();

    String getCustomFontName();

    Formula getEnablingFormula();

    Formula getViewingFormula();

    UserTypeSettings getAllowedUserTypes();

    String getImageUrl();

    String getControlId();

    String getLinkedControlId();

    boolean isSharingEnabled();

    List<List<Control>> getPages();

    List<String> getPageTitles();

    String getTitle();

    String getName();

    String getTableInputId();

    @Deprecated
    ControlView getControlView();

    int getControlViewType();

    boolean isAutoMoveIfHidden();

    @Deprecated
    enum ControlView {
        TAB,
        BUTTON,
        DETAIL_VIEW
    }

    boolean isControlContainer();
}
