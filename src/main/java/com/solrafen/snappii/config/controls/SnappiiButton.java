/*
 * Holds the settings of one configurable control as plain mutable fields, exposed through the
 * Control getters and filled in one by one through setters. Child controls live in pages, a list
 * of lists. getControls flattens the pages, while setControls or setControl replace them with a
 * single page. setControl also marks the object as a container, and that flag makes
 * getWrappedControl return the lone child and forces isSharingEnabled to false. Setting the
 * control type to FULL_SCREEN replaces the frame, so a later setFrame call wins over it while an
 * earlier one is overwritten.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.solrafen.snappii.config.ButtonTheme;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SnappiiButton implements Control {

    private static final String TAG = SnappiiButton.class.getSimpleName();

    /**
     * Title, label and image URL start as empty strings, while the other object fields start as
     * null until a setter or the copy constructor fills them.
     */
    private String title = "";
    private String label = "";

    private String imageUrl = "";
    private SnappiiFrame frame;
    private String controlId;
    private String tableInputId;
    private String customFontName;
    private String customFontStyle;
    private String name;
    private UserTypeSettings allowedUserTypes;
    private ControlType controlType;
    private String controlTypeConfig;
    private AdSettings adSettings;
    private Formula viewingFormula;
    private Formula enablingFormula;
    private ButtonTheme buttonTheme;
    private boolean isSharingEnabled;
    private String linkedControlId;
    private int controlViewType;

    private ControlView controlView = ControlView.BUTTON;

    // wrapper support
    private boolean isControlContainer = false;
    private boolean isAutoMoveIfHidden = false;
    /**
     * Child controls are grouped by page. The field starts as an empty outer list, so getControls
     * returns an empty list before any setter runs.
     */
    private List<List<Control>> pages = new ArrayList<>();

    private List<String> pageTitles;

    public SnappiiButton() {
    }

    // copies all settings from another control
    public SnappiiButton(Control button) {
        this.frame = button.getFrame();
        this.title = button.getTitle();
        this.label = button.getLabel();
        this.imageUrl = button.getImageUrl();
        this.controlId = button.getControlId();
        this.tableInputId = button.getTableInputId();
        this.customFontName = button.getCustomFontName();
        this.customFontStyle = button.getCustomFontStyle();
        this.name = button.getName();
        this.allowedUserTypes = button.getAllowedUserTypes();
        this.controlType = button.getControlType();
        this.controlTypeConfig = button.getControlTypeConfig();
        this.adSettings = button.getAdSettings();
        this.controlView = button.getControlView();
        this.viewingFormula = button.getViewingFormula();
        this.enablingFormula = button.getEnablingFormula();
        this.controlId = button.getControlId();
        this.tableInputId = button.getTableInputId();
        this.buttonTheme = button.getTheme();
        this.isSharingEnabled = button.isSharingEnabled();
        this.isAutoMoveIfHidden = button.isAutoMoveIfHidden();
        this.linkedControlId = button.getLinkedControlId();
        this.controlViewType = button.getControlViewType();
        this.pages = button.getPages();
        this.pageTitles = button.getPageTitles();
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SnappiiFrame getFrame() {
        return this.frame;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getControlId() {
        // A missing id reads as an empty string, so callers comparing ids never see null from
        // here.
        return controlId != null
                ? controlId
                : "";
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * A null element or a blank string such as "   " gets a freshly generated id from Utils.guid,
     * so a control parsed this way ends up with an id even when the JSON has none.
     */
    public void setControlIdFromJson(JsonElement controlId) {
        if (controlId != null && StringUtils.isNotBlank(controlId.getAsString())) {
            this.controlId = controlId.getAsString();
        } else {
            this.controlId = Utils.guid();
        }
    }

    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    @Override
    public String getCustomFontName() {
        return customFontName;
    }

    @Override
    public String getCustomFontStyle() {
        return customFontStyle;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes;
    }

    public void setAllowedUserTypes(UserTypeSettings allowedUserTypes) {
        this.allowedUserTypes = allowedUserTypes;
    }

    @Override
    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
        // Only FULL_SCREEN touches the frame. It gets a new frame built with -1 for both
        // constructor values and placed at top 0, left 0; other types keep the current frame.
        if (ControlType.FULL_SCREEN.equals(controlType)) {
            SnappiiFrame snappiiFrame = new SnappiiFrame(-1d, -1d);
            snappiiFrame.setTop(0d);
            snappiiFrame.setLeft(0d);
            this.setFrame(snappiiFrame);
        }
    }

    @Override
    public List<Control> getControls() {
        // Concatenates all pages in order into a new list. For example, pages [[a, b], [c]] give
        // [a, b, c], and adding to or removing from the result leaves pages unchanged.
        return Lists.newArrayList(Iterables.concat(pages));
    }

    public void setControls(List<Control> controls) {
        // The given list becomes the single page itself, not a copy, and the container flag is
        // left as it was.
        List<List<Control>> newPages = new ArrayList<>();
        newPages.add(controls);
        this.pages = newPages;
    }

    public void setControl(Control control) {
        // Wraps exactly one child as the only page and marks the object as a container, which is
        // the only route by which getWrappedControl returns a control.
        List<Control> newControls = new ArrayList<>();
        newControls.add(control);
        setControls(newControls);
        isControlContainer = true;
    }

    @Override
    public List<List<Control>> getPages() {
        return this.pages;
    }

    public void setPages(List<List<Control>> pages) {
        // Replaces pages without touching the container flag, so a container given more than one
        // page or control makes getWrappedControl return null.
        this.pages = pages;
    }

    @Override
    public List<String> getPageTitles() {
        return pageTitles;
    }

    public void setPageTitles(List<String> pageTitles) {
        this.pageTitles = pageTitles;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": controlType=" + controlType + ", name='" + name + "'";
    }

    @Override
    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    @Override
    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    public void setControlTypeConfig(String controlTypeConfig) {
        this.controlTypeConfig = controlTypeConfig;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Kept alongside controlViewType; it defaults to BUTTON and is still copied by the copy
     * constructor.
     */
    @Deprecated
    @Override
    public ControlView getControlView() {
        return controlView;
    }

    @Deprecated
    public void setControlView(ControlView controlView) {
        this.controlView = controlView;
    }

    @Override
    public int getControlViewType() {
        return controlViewType;
    }

    public void setControlViewType(int controlViewType) {
        this.controlViewType = controlViewType;
    }

    @Override
    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    public void setEnablingFormula(Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

    @Override
    public Formula getViewingFormula() {
        return viewingFormula;
    }

    public void setViewingFormula(Formula viewingFormula) {
        this.viewingFormula = viewingFormula;
    }

    @Override
    public String getTableInputId() {
        return tableInputId;
    }

    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    public void setSharingEnabled(boolean isSharingEnabled) {
        this.isSharingEnabled = isSharingEnabled;
    }

    @Override
    public boolean isSharingEnabled() {
        // A container never reports sharing, whatever setSharingEnabled stored; the stored value
        // applies only to non-container controls.
        return !isControlContainer
                ? this.isSharingEnabled
                : false;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return this.isAutoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean isAutoMoveIfHidden) {
        this.isAutoMoveIfHidden = isAutoMoveIfHidden;
    }

    @Override
    public ButtonTheme getTheme() {
        return this.buttonTheme;
    }

    public void setTheme(ButtonTheme buttonTheme) {
        this.buttonTheme = buttonTheme;
    }

    @Override
    public boolean isControlContainer() {
        return this.isControlContainer;
    }

    @Override
    public Control getWrappedControl() {
        // Returns the child only for a container whose pages are exactly one page holding exactly
        // one control, as setControl leaves them. Any other shape, or a non-container, gives null.
        return isControlContainer
                ? (pages.size() == 1 && pages.get(0).size() == 1
                ? pages.get(0).get(0)
                : null)
                : null;
    }

    @Override
    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }

}
