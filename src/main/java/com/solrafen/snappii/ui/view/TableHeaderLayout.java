package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header row of a table input list: tapping it adds a row. It shows a red required marker while
 * the table is required and has no rows, and is dimmed while disabled.
 */
public class TableHeaderLayout extends LinearLayout {

    private final TextView requiredMarker;

    public TableHeaderLayout(Context context) {
        this(context, null);
    }

    public TableHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Clickable, so the whole row takes taps and shows pressed state.
        setClickable(true);
        requiredMarker = new TextView(context);
        requiredMarker.setText("*");
        requiredMarker.setTextColor(Color.RED);
        // Hidden by default. GONE also gives up its width.
        requiredMarker.setVisibility(GONE);
        addView(requiredMarker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRequired(boolean required) {
        requiredMarker.setVisibility(required ? VISIBLE : GONE);
    }

    public boolean isRequired() {
        // The required state lives only in the marker's visibility.
        return requiredMarker.getVisibility() == VISIBLE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha dims the whole row, children included.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
