/*
 * A RelativeLayout used as a list cell overlay that adds a custom highlight drawable state and can
 * move its checkbox to the left or right edge. setHighlight stores the flag and refreshes the
 * drawable state, which makes onCreateDrawableState merge state_highlight so state-list drawables
 * on this view can react to it. setCheckboxPosition rewrites the checkbox's alignment rules.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

public class OverlayItemView extends RelativeLayout {

    /**
     * The single extra state merged when highlighted.
     */
    private static final int[] STATE_HIGHLIGHT         = { R.attr.state_highlight };

    private boolean isHighlight = false;

    /**
     * Found and cached on the first setCheckboxPosition call.
     */
    private View    checkbox;

    public OverlayItemView(Context context) {
        this(context, null);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the highlight state that may be merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isHighlight) {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHT);
        }

        return drawableState;
    }

    public void setHighlight(boolean isHighlight) {
        this.isHighlight = isHighlight;
        refreshDrawableState();
    }


    /**
     * Position 1 puts the checkbox on the right and any other value on the left. Both edge rules
     * are cleared with 0 before the chosen one is added, so a reused view never keeps both.
     * Nothing happens without a checkbox child or RelativeLayout params.
     */
    public void setCheckboxPosition(int checkboxPosition) {
        if (checkbox == null) {
            checkbox = findViewById(R.id.checkbox);
        }

        if (checkbox != null) {
            ViewGroup.LayoutParams lp = checkbox.getLayoutParams();
            if (lp != null && lp instanceof RelativeLayout.LayoutParams) {
                // Position 1 places the checkbox on the right side.
                boolean isRight = (checkboxPosition == 1);
                ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                ((RelativeLayout.LayoutParams) lp).addRule(isRight ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
                // Start and end rules exist only from API 17; for position 1 the checkbox then
                // gets both ALIGN_PARENT_RIGHT and ALIGN_PARENT_END.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                    ((RelativeLayout.LayoutParams) lp).addRule(isRight ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
                }
                // Setting the params again requests a new layout with the changed rules.
                checkbox.setLayoutParams(lp);
            }
        }

    }

}
