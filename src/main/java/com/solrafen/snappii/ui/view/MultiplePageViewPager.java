package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The swiping pager of a form with several pages (layout form_view, with a page indicator).
 */
public class MultiplePageViewPager extends ViewPager implements IViewPager {

    public MultiplePageViewPager(Context context) {
        super(context);
    }

    public MultiplePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCurrentPage() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentPage(int page) {
        setCurrentItem(page);
    }

    /**
     * The page view built for the position (FormPageAdapter tags each page with its position).
     */
    @Override
    public View getPageView(int page) {
        // ViewPager keeps only the pages near the current one as children, so a page far away
        // gives null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The tag is compared by value, so an untagged child, or one tagged with a
            // non-Integer, never matches.
            if (Integer.valueOf(page).equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }
}
