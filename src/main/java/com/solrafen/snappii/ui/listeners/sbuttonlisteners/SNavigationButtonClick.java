/*
 * Carries out a navigation button by deciding what to open for its referenced control.
 * getControlIdToOpen first swaps advanced controls, PDF form controls and full-screen browser
 * buttons for the control that directly holds them in the tab tree. A target that keeps its own id
 * and is not a container is an anchor and is scrolled to inside the current form. Any other target
 * is pushed on the FormManager as a form, and the current form is saved first when a paged target
 * and a parent form both exist.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SNavigationButtonClick implements Executor {
    private static final String TAG = SNavigationButtonClick.class.getSimpleName();
    private Context context;
    private NavigationButton navigationButton;
    private FormView parentFormView;

    public SNavigationButtonClick(Context context, NavigationButton navigationButton, FormView parentFormView) {
        this.context = context;
        this.navigationButton = navigationButton;
        this.parentFormView = parentFormView;
    }

    public void execute() {
        Config config = SnappiiApplication.getConfig();

        final String referControlId = navigationButton.getReferControlId();
        final String controlIdToOpen = getControlIdToOpen(referControlId);


        // An empty id means the referenced control was not in config, so the tap does nothing.
        if (!StringUtils.isEmpty(controlIdToOpen)) {
            Control button = config.getControlById(controlIdToOpen);
            if (button == null) {
                Toast.makeText(context, "Control not found", Toast.LENGTH_LONG).show();
                return;
            }

            boolean anchorMode = false;

            // For example, a button referring to a plain FormInput keeps that id and, since a
            // FormInput is never a container, becomes an anchor. A reference to an advanced
            // control inside form F resolves to F, the ids differ, and F is opened instead.
            if (controlIdToOpen.equals(referControlId) && !isContainer(button)) {
                anchorMode = true;
            }

            if (anchorMode) {
                if (parentFormView != null) {
                    // With insideForms set to true, the search steps into pages and detail views.
                    // The id returned belongs to the control directly holding the target, so a
                    // target nested in a group inside the form yields the group's id and the check
                    // below leaves the tap without effect.
                    String parentId = findControlParent(parentFormView.getControl(), controlIdToOpen, true);

                    if (parentFormView.getControlId().equals(parentId)) {
                        parentFormView.navigateToControl(controlIdToOpen);
                    }
                }
            } else {
                // The parent form's data is saved first, and the new form is pushed only from the
                // save callback.
                if (!button.getPages().isEmpty() && parentFormView != null) {
                    parentFormView.saveFormData(new Executor() {
                        @Override
                        public void execute() {
                            SFormValue value = new SFormValue(controlIdToOpen);
                            value.setDatasourceItem(DatasourceItem.createEmpty());
                            SnappiiApplication.getFormManager().pushForm(value, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
                        }
                    }, false);
                } else {

                    SFormValue value;

                    // A paged target opens as its own form. Otherwise the form is keyed by the
                    // navigation button's id, and the target control is attached to the button
                    // before the push.
                    if (!button.getPages().isEmpty()) {
                        value = new SFormValue(controlIdToOpen);
                    } else {
                        value = new SFormValue(navigationButton.getControlId());
                    }
                    value.setDatasourceItem(DatasourceItem.createEmpty());
                    navigationButton.setControl(button);
                    SnappiiApplication.getFormManager().pushForm(value, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);

                }
            }

        }
    }

    /**
     * FormInput controls never count as containers. Other controls count when they have child
     * controls, carry the container flag or have at least one page.
     */
    private boolean isContainer(Control button) {
        List<List<Control>> pages = button.getPages();
        if (button instanceof FormInput) {
            return false;
        }
        return (button.getControls() != null && !button.getControls().isEmpty()) || button.isControlContainer() || pages != null && !pages.isEmpty();
    }

    /**
     * Depth-first search that returns the id of the control whose children include childId, or
     * null. Pages are consulted only when root has no child controls and insideForms is set; an
     * AdvancedControl is then replaced by its detail view control, whose id becomes the one
     * returned. A missing detail view logs and ends only that branch, so siblings are still
     * searched.
     */
    private String findControlParent(Control root, String childId, boolean insideForms) {
        List<Control> childs = root.getControls();

        if ((childs == null || childs.isEmpty()) && insideForms) {
            if (root instanceof AdvancedControl && StringUtils.isNotEmpty(((AdvancedControl) root).getDetailViewControlId())) {
                String detailViewControlId = ((AdvancedControl) root).getDetailViewControlId();
                root = SnappiiApplication.getConfig().getControlById(detailViewControlId);
                if (root == null) {
                    Log.e(TAG, "Can not find controlId - " + detailViewControlId);
                    return null;
                }
            }
            if (root.getPages() != null && !root.getPages().isEmpty()) {
                childs = new ArrayList<>();
                for (List<Control> page : root.getPages()) {
                    childs.addAll(page);
                }
            }
        }

        if (childs != null && !childs.isEmpty()) {
            for (Control child : childs) {
                if (child.getControlId().equals(childId)) {
                    return root.getControlId();
                } else {
                    String parentId = findControlParent(child, childId, insideForms);
                    if (parentId != null) {
                        return parentId;
                    }
                }
            }
        }

        return null;
    }

    private String getControlIdToOpen(String requestedControlId) {
        Config config = SnappiiApplication.getConfig();
        Control control = config.getControlById(requestedControlId);
        String controlIdToOpen;
        if (control == null) {
            Log.e(TAG, "Trying navigate to control with id " + requestedControlId + ". Control is not found in config");
            controlIdToOpen = StringUtils.EMPTY;
        } else if (control instanceof AdvancedControl || PdfFormControl.isPdfFormControl(control) || isFullscreenBrowserButton(control)) {  //PDF forms are shown only in parent forms
            // With insideForms set to false, the search walks only child control lists, never
            // pages or detail views. If no parent is found, the control opens under its own id.
            controlIdToOpen = findControlParent(requestedControlId, false);
            if (controlIdToOpen == null) {
                controlIdToOpen = requestedControlId;
            }
        } else {
            controlIdToOpen = requestedControlId;
        }
        return controlIdToOpen;
    }

    private boolean isFullscreenBrowserButton(Control control) {
        return control instanceof BrowserButton && ControlType.FULL_SCREEN.equals(control.getControlType());
    }

    /**
     * Tabs are searched in config order, and the first match wins.
     */
    private String findControlParent(String requestedControlId, boolean insideForms) {
        Config config = SnappiiApplication.getConfig();
        List<Control> tabs = config.getTabs();
        String parentId;
        for (Control tab : tabs) {
            parentId = findControlParent(tab, requestedControlId, insideForms);
            if (parentId != null) {
                return parentId;
            }
        }
        return null;
    }


}
