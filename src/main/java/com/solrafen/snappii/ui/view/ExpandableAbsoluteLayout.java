package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at its own position and size (its {@link LayoutParams}), as controls are
 * placed on a designed page. The layout is as tall as its lowest child, so a scroll view around
 * it scrolls the page. A child taller than its place (WRAP_CONTENT or a height it set) pushes the
 * children below it down; a hidden child that moves up its followers
 * ({@link LayoutParams#autoMoveIfHidden}) pulls the children below it up.
 */
public class ExpandableAbsoluteLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        /** The designed height, used when the height is WRAP_CONTENT. */
        public int frameHeight;
        public boolean autoMoveIfHidden;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) give frameHeight 0, and shift ignores a
            // child with frameHeight 0: it neither pushes nor pulls others.
            this.frameHeight = Math.max(height, 0);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            // Converted params keep only width and height; x and y are 0.
            frameHeight = Math.max(source.height, 0);
        }
    }

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // -1 marks an unbounded side, as inside a scroll view, where MATCH_PARENT children wrap
        // instead.
        int parentWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = params(child);
            // The space left is measured from the child's position: width 1080, x 200 gives a
            // MATCH_PARENT child exactly 880.
            child.measure(childSpec(lp.width, parentWidth < 0 ? -1 : Math.max(0, parentWidth - lp.x)),
                    childSpec(lp.height, parentHeight < 0 ? -1 : Math.max(0, parentHeight - lp.y)));
        }
        // A second pass is needed because shift reads other children's measured heights, which are
        // only known once all are measured.
        int maxRight = 0;
        int maxBottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = params(child);
            maxRight = Math.max(maxRight, lp.x + child.getMeasuredWidth());
            maxBottom = Math.max(maxBottom, lp.y + shift(child) + child.getMeasuredHeight());
        }
        maxRight += getPaddingLeft() + getPaddingRight();
        maxBottom += getPaddingTop() + getPaddingBottom();
        // Unless the height is EXACTLY, the content height is used even past an AT_MOST bound, so
        // the layout can be taller than its parent.
        setMeasuredDimension(resolveSize(Math.max(maxRight, getSuggestedMinimumWidth()), widthMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                        : Math.max(maxBottom, getSuggestedMinimumHeight()));
    }

    private static int childSpec(int size, int available) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        // WRAP_CONTENT, and MATCH_PARENT without a bound, fall through to UNSPECIFIED, so the
        // child takes its natural size.
        if (size == ViewGroup.LayoutParams.MATCH_PARENT && available >= 0) {
            // Fills the rest of the layout; in an unbounded layout (a scroll view) it wraps.
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /**
     * How far a child moves down (or up) because children above it grew or were hidden.
     */
    private int shift(View child) {
        LayoutParams lp = params(child);
        int shift = 0;
        // Looks at every child for each child, so a pass costs n² steps.
        for (int i = 0; i < getChildCount(); i++) {
            View other = getChildAt(i);
            if (other == child) {
                continue;
            }
            LayoutParams olp = params(other);
            int otherBottom = olp.y + olp.frameHeight;
            // Only children with a designed height that end at or above this child's top count. A
            // at y 0, frame 100, measured 160 moves B at y 120 down 60, to 180.
            if (olp.frameHeight <= 0 || otherBottom > lp.y) {
                continue;
            }
            // Only GONE counts as hidden. An INVISIBLE child still grows and pushes.
            if (other.getVisibility() == GONE) {
                if (olp.autoMoveIfHidden) {
                    // A hidden child at y 200 with frame 50 pulls a child at y 300 up to 250.
                    shift -= olp.frameHeight;
                }
            } else if (olp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                // Growth only: a child measured shorter than its frame pulls nothing up.
                shift += Math.max(0, other.getMeasuredHeight() - olp.frameHeight);
            }
        }
        return shift;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = params(child);
            int left = getPaddingLeft() + lp.x;
            // Clamped so a child pulled up by hidden children never goes above the top padding.
            int top = getPaddingTop() + Math.max(0, lp.y + shift(child));
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private static LayoutParams params(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Foreign params are converted on every call and never stored, so such a child always sits
        // at x 0, y 0.
        return lp instanceof LayoutParams ? (LayoutParams) lp : new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes addView convert other params through generateLayoutParams(p).
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children from XML get only width and height from the attributes; x and y are 0.
        return new LayoutParams(super.generateLayoutParams(attrs));
    }
}
