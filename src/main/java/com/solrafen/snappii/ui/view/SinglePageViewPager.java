/*
 * Shows the first page of a pager adapter straight in a given container, as a pager with only page
 * 0. Setting an adapter builds that page with the call sequence a ViewPager uses and then tells
 * the listener that page 0 was selected.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page of a one-page form, placed straight into the form view (no swiping, no indicator).
 */
public class SinglePageViewPager implements IViewPager {
    private final ViewGroup container;
    private PagerAdapter adapter;
    private View pageView;
    private ViewPager.OnPageChangeListener listener;

    public SinglePageViewPager(ViewGroup container) {
        this.container = container;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int page) {
        // There is only page 0.
    }

    @Override
    public View getPageView(int page) {
        return page == 0 ? pageView : null;
    }

    /**
     * Builds page 0 of the adapter into the container.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The old adapter destroys its page before it is replaced, and pageView is cleared so that
        // getPageView(0) never returns a page of an adapter that is no longer set.
        if (this.adapter != null && pageView != null) {
            this.adapter.destroyItem(container, 0, pageView);
            pageView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            // The page is built in the same order a ViewPager uses: startUpdate, instantiateItem,
            // setPrimaryItem, finishUpdate.
            adapter.startUpdate(container);
            Object item = adapter.instantiateItem(container, 0);
            adapter.setPrimaryItem(container, 0, item);
            adapter.finishUpdate(container);
            // An adapter whose instantiateItem returns an object that is not a View leaves no page
            // view, so getPageView(0) returns null.
            pageView = item instanceof View ? (View) item : null;
            // A listener set before the adapter hears of page 0 here; a listener set later does
            // not.
            if (listener != null) {
                listener.onPageSelected(0);
            }
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }
}
