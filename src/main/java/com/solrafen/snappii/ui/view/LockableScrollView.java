package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * Scroll view of a form page. A child that takes gestures itself (a drawing, a map) locks it
 * through requestDisallowInterceptTouchEvent.
 */
public class LockableScrollView extends NestedScrollView {

    public LockableScrollView(Context context) {
        super(context);
        // Content shorter than the screen is stretched to the viewport height. Both constructors
        // set this, so inflated views get it too.
        setFillViewport(true);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
    }
}
