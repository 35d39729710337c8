package com.solrafen.snappii.ui.applayouts;

import com.solrafen.snappii.application.SnappiiAppModule;

/**
 * Navigation by tabs in a bar below the screen.
 */
public class BottomNavigationFactory implements NavigationFactory {
    private final SnappiiAppModule appModule;

    public BottomNavigationFactory(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolderImpl rootViewHolder) {
        return new BottomNavigationPresenter(appModule, rootViewHolder);
    }
}
