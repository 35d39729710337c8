package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The pages of a form: either a swiping ViewPager or a single page placed straight in the form.
 */
public interface IViewPager {
    /**
     * Pages are positions counted from 0, as in ViewPager.
     */
    int getCurrentPage();

    void setCurrentPage(int page);

    /**
     * @return the view built for the page, or null when it does not exist now
     */
    View getPageView(int page);

    /**
     * Same contract as ViewPager's own setter.
     */
    void setAdapter(PagerAdapter adapter);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
