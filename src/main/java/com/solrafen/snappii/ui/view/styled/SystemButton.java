package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.StylingUtils;

/**
 * A button of the app's own screens (not of a configured control), in the app's font and
 * foreground colour.
 */
public class SystemButton extends Button {

    public SystemButton(Context context) {
        this(context, null);
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode() && SnappiiApplication.getConfig() != null) {
            setTypeface(StylingUtils.getAppTypeFace());
            if (SnappiiApplication.getAppTheme() != null) {
                setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            }
        }
    }
}
