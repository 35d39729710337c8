package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Instructions;

import org.apache.commons.lang3.StringUtils;

/**
 * The instructions text of an input, shown below it: as a hint normally, and in red while the
 * input's value is wrong or missing.
 */
public class InstructionsPresenter {
    private static final int ERROR_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final int HINT_COLOR = Color.GRAY;

    private final TextView view;
    private final String text;

    public InstructionsPresenter(Context context, Instructions instructions) {
        // A null Instructions or a null text gives an empty text, and the view then stays hidden
        // in both states.
        text = instructions != null ? StringUtils.defaultString(instructions.getText()) : "";
        view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setText(text);
    }

    public View getView() {
        return view;
    }

    public void showError() {
        view.setTextColor(ERROR_COLOR);
        // With empty text the view stays GONE even in error, so no blank line takes up space under
        // the input.
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void hideError() {
        view.setTextColor(HINT_COLOR);
        // This applies the same visibility rule as showError; only the colour differs.
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
