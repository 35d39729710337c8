/*
 * Concrete presenter that supplies the main menu resource and keeps all of
 * BaseActionBarPresenter's styling and menu behaviour unchanged.
 */
package com.solrafen.snappii.application;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

public class DefaultActionBarPresenter extends BaseActionBarPresenter {

    private static final String TAG = DefaultActionBarPresenter.class.getSimpleName();

    @Override
    public int getMenu() {
        return R.menu.main_menu;
    }
}
