package com.solrafen.snappii.ui.view;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

/**
 * Drawable states of the app's own views. A required input that is still empty is drawn in the
 * "required" state (attribute defined in res/values/attrs_form.xml).
 */
public final class CustomViewStates {
    /**
     * Drawable state sets are int arrays; this one holds the single required state.
     */
    public static final int[] REQUIRED_STATE_SET = {R.attr.form_state_required};

    private CustomViewStates() {
    }
}
