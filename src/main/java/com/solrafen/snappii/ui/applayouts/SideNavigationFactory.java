package com.solrafen.snappii.ui.applayouts;

import com.solrafen.snappii.application.SnappiiAppModule;

/**
 * Navigation by a menu that slides in from the side.
 */
public class SideNavigationFactory implements NavigationFactory {
    private final SnappiiAppModule appModule;

    public SideNavigationFactory(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolderImpl rootViewHolder) {
        return new SideNavigationPresenter(appModule, rootViewHolder);
    }
}
