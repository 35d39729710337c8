/*
 * Presents an address as a tappable, non-editable text field. A tap asks the presenter to open
 * address input, and the presenter holds the actual address value. The presenter is bound to the
 * view in the constructor, and all reads and writes go through it. Each write notifies the
 * SViewListener when that listener wants updates. createView applies the control's font, size,
 * hint and required flag.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAddressInputValue;

import org.apache.commons.lang3.StringUtils;

public class SAddressInputView extends SEditTextView implements OnClickListener, SCanBeCleared, SView<SAddressInputValue> {

    private final String TAG = SAddressInputView.class.getSimpleName();

    private AddressInputPresenter presenter;
    private UserInputListener userInputListener;
    /**
     * The DUMMY default lets setValue call the listener without a null check until a real listener
     * is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    public SAddressInputView(Context context, AddressInputPresenter presenterAddressInput) {
        super(context);
        // The presenter receives this view immediately, so the presenter passed in must be
        // non-null.
        this.presenter = presenterAddressInput;
        this.presenter.setView(this);
    }

    public static SAddressInputView createView(Context context, AddressInput control, AddressInputPresenter presenterAddressInput) {
        // The configured base text size is multiplied by the horizontal scale and applied in raw
        // pixels: a base of 14 with a scale of 1.5 gives 21 px.
        float fontSize = (float) (SnappiiApplication.getConfig().getInitTextSize() * SnappiiApplication.getConfig().getScaleX());
        final SAddressInputView view = new SAddressInputView(context, presenterAddressInput);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));

        view.setControlId(control.getControlId());
        view.setRequired(control.isRequired());
        view.setFrame(control.getFrame());
        view.setOnClickListener(view);
        view.setSingleLine();
        // Because the field cannot take focus, it never receives typed input; the value changes
        // only through the presenter after a tap.
        view.setFocusable(false);
        if (StringUtils.isNotBlank(control.getPlaceholder())) {
            view.setHint(control.getPlaceholder());
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if (presenter != null) {
            presenter.listInputClick();
        }
    }

    @Override
    public void clear() {
        // A new value carrying only the control id replaces the current one, and like any set, it
        // notifies the listener.
        SAddressInputValue value = new SAddressInputValue(controlId);
        this.setValue(value);
    }

    @Override
    public SnappiiFrame getFrame() {
        // frame and controlId are fields inherited from the parent text view class.
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SAddressInputValue getValue() {
        // Returns null when no presenter is bound.
        return presenter != null ? presenter.getValue() : null;
    }

    @Override
    public void setValue(SAddressInputValue value) {
        if (presenter != null) {
            presenter.setValue(value);
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
    public void setSViewListener(SViewListener l) {
        sViewListener = l;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean b) {
        ViewUtils.setVisible(this, b);
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

}
