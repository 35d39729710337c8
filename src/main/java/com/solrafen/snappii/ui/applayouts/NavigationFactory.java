package com.solrafen.snappii.ui.applayouts;

/**
 * Makes the navigation of the main screen (bottom tabs or side menu) around its layout.
 */
public interface NavigationFactory {
    NavigationPresenter createPresenter(RootViewHolderImpl rootViewHolder);
}
