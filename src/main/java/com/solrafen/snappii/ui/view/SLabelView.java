/*
 * Shows a label with the control's styling: its pixel font size when positive, its colour and
 * custom font, and its horizontal and vertical alignment turned into gravity. setValue shows the
 * value's text when the value is non-null, not empty and has text; in every other case it shows
 * the control's own text again. The id comes from the control, and listener calls are ignored
 * because the label has nothing to edit.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of a Label control: its text, or the text of its value (a data source field or a
 * value set by a button) when that is not empty.
 */
public class SLabelView extends EllipsizingTextView implements SView<SValue> {
    private final Label control;
    private SnappiiFrame frame;
    private SValue value;

    public SLabelView(Context context, Label control) {
        super(context);
        this.control = control;
        this.frame = control.getFrame();
        // A font size of zero or less keeps the default text size.
        if (control.getFontSize() > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        setTextColor(control.getColor());
        setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
        // The two gravities are combined with OR: "center" and "bottom" give CENTER_HORIZONTAL |
        // BOTTOM.
        setGravity(horizontalGravity(control.getTextAlignment()) | verticalGravity(control.getVerticalAlign()));
        setText(control.getText());
    }

    /**
     * Matches ignoring case. Any other string, null included, aligns to START. END and START
     * follow layout direction, so in a right-to-left layout "right" puts the text at the left.
     */
    private static int horizontalGravity(String alignment) {
        if ("right".equalsIgnoreCase(alignment)) {
            return Gravity.END;
        }
        if ("center".equalsIgnoreCase(alignment)) {
            return Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.START;
    }

    /**
     * Matches ignoring case. Any other string, null included, centres the text vertically.
     */
    private static int verticalGravity(String alignment) {
        if ("top".equalsIgnoreCase(alignment)) {
            return Gravity.TOP;
        }
        if ("bottom".equalsIgnoreCase(alignment)) {
            return Gravity.BOTTOM;
        }
        return Gravity.CENTER_VERTICAL;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // An empty-flagged value shows the control's text even if its text is not empty.
        if (value != null && !value.isEmpty() && StringUtils.isNotEmpty(value.getTextValue())) {
            setText(value.getTextValue());
        } else {
            setText(control.getText());
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // The id is the control's.
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // A label has no value the user edits.
    }
}
