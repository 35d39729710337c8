/*
 * Shows a computed value as read-only text inside the SEditTextView base, using the controlId and
 * frame fields it inherits from that base. createView sets the control id and then calls init,
 * which locks the edit text against input and styles the view from the CalculatedField that the
 * app config holds under that id. setValue stores the SValue and shows its text, or an empty
 * string for a null or empty value. Frame, visibility and control id are read and written straight
 * through to the inherited fields and ViewUtils.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Read-only field showing the value the formulas manager computed for a calculated field.
 */
public class SCalculatedFieldView extends SEditTextView implements SView<SValue> {
    /**
     * Never null: setSViewListener swaps a null listener for DUMMY.
     */
    protected SViewListener sViewListener = SViewListener.DUMMY;
    private SValue value;

    public SCalculatedFieldView(Context context) {
        super(context);
    }

    public static SView createView(Context context, CalculatedField field) {
        SCalculatedFieldView view = new SCalculatedFieldView(context);
        // init looks the control up by controlId, so the id has to be set before init runs.
        view.setControlId(field.getControlId());
        view.init();
        return view;
    }

    /**
     * Makes the field read-only and styles it from its control (set the control id first).
     */
    protected void init() {
        // Together these steps take away focus, key handling, the cursor and the soft keyboard, so
        // the user cannot type into the field; setSingleLine(false) lets a long result wrap.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setKeyListener(null);
        editText.setCursorVisible(false);
        editText.setInputType(InputType.TYPE_NULL);
        editText.setSingleLine(false);

        Config config = SnappiiApplication.getConfig();
        // With no config or an unknown id, control stays null, and the frame and styling keep
        // whatever they had.
        Control control = config != null ? config.getControlById(controlId) : null;
        if (control != null) {
            frame = control.getFrame();
        }
        if (control instanceof CalculatedField) {
            CalculatedField field = (CalculatedField) control;
            setShowBackground(field.isShowFrame());
            setHint(field.getPlaceHolder());
            // A size of 0 or less keeps the default text size; the size is applied in pixels.
            if (field.getFontSize() > 0) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) field.getFontSize());
            }
            if (field.getFontColor() != null) {
                setTextColor(field.getFontColor());
            }
            // Horizontal alignment is combined with vertical centering; for example, RIGHT gives
            // END | CENTER_VERTICAL.
            setGravity(gravityOf(field.getAlignment()) | Gravity.CENTER_VERTICAL);
            // This only hides the view; a visible control does not force the view to be shown.
            if (!field.isVisible()) {
                ViewUtils.setVisible(this, false);
            }
        }
    }

    /**
     * Every alignment other than RIGHT or CENTER, null included, maps to START.
     */
    private static int gravityOf(CalculatedField.Alignment alignment) {
        if (alignment == CalculatedField.Alignment.RIGHT) {
            return Gravity.END;
        }
        if (alignment == CalculatedField.Alignment.CENTER) {
            return Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.START;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // A null value is still stored, so getValue returns null afterwards.
        if (value == null || value.isEmpty()) {
            setText("");
        } else {
            // defaultString turns a null text value into an empty string.
            setText(StringUtils.defaultString(value.getTextValue()));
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
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
