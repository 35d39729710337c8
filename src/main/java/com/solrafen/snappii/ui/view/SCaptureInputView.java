package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * The common part of the inputs that take their value from the device or another app (audio,
 * video, document, image, location): a button-like view with an optional picture above a text.
 * A click goes to the SButtonListener, which runs the input's action (its click listener); the
 * activity that action starts answers through the ActivityResultBus, and a result for this control
 * with RESULT_OK is handed to {@link #takeResult}. A value the user captured or cleared is told to
 * the SViewListener and the UserInputListener.
 */
public abstract class SCaptureInputView<T extends SValue> extends LinearLayout
        implements SView<T>, SClickable, SCanBeCleared, SCanBeChanged, WaitActivityResult, View.OnClickListener {

    protected final FormInput control;
    protected final TextView textView;
    protected final ImageView imageView;
    private String controlId;
    private SnappiiFrame frame;
    private T value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private SButtonListener sButtonListener;

    protected SCaptureInputView(Context context, FormInput control) {
        super(context);
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(GONE);
        // Height 0 with weight 1 lets the picture take whatever space the text below leaves.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (control.getTheme() != null) {
            ViewUtils.setBackgroundDrawable(this, control.getTheme().getBackgroundDrawable());
            setPadding(control.getTheme().getTextPaddingHorizontal(), control.getTheme().getTextPaddingVertical(),
                    control.getTheme().getTextPaddingHorizontal(), control.getTheme().getTextPaddingVertical());
        }
        // In the layout editor preview the config, theme and image loader are skipped.
        if (!isInEditMode()) {
            Config config = SnappiiApplication.getConfig();
            if (config != null) {
                // Scaled by the config, for example an initial size of 16 with scaleX 1.5 gives 24
                // px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
                textView.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
            }
            // Black is used unless both the config and the app theme are available.
            textView.setTextColor(config != null && SnappiiApplication.getAppTheme() != null
                    ? SnappiiApplication.getAppTheme().getForegroundColor() : Color.BLACK);
        }
        setClickable(true);
        setOnClickListener(this);
        // This runs the overridable getTitleText, getValueText and getPicture while the subclass
        // constructor has not yet run, so overrides must not depend on subclass fields.
        show(createEmptyValue());
    }

    /**
     * The factory must return a T for this control, or the cast fails where the value is used; the
     * value is flagged empty so isEmpty() reports true.
     */
    @SuppressWarnings("unchecked")
    protected T createEmptyValue() {
        T empty = (T) SValueFactory.createControlValue(control, null);
        empty.setEmpty(true);
        return empty;
    }

    /**
     * Takes an answered result of this control's activity (RESULT_OK, with its data).
     *
     * @return the value the result gives, or null when it gives none
     */
    protected abstract T takeResult(SBundle bundle);

    /**
     * The text shown for a value that is not empty.
     */
    protected abstract String getValueText(T value);

    /**
     * The picture shown for the value (a path or URL), or null for none.
     */
    protected String getPicture(T value) {
        return null;
    }

    /**
     * The control's title: what an empty input shows.
     */
    protected String getTitleText() {
        return StringUtils.defaultIfBlank(control.getTitle(), control.getLabel());
    }

    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    /**
     * The user captured or cleared a value: it is shown and told to the listeners.
     */
    protected void changed(T newValue) {
        show(newValue);
        sViewListener.onValueChanged(this);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    private void show(T newValue) {
        // A null value becomes an empty one, so after construction value is never null.
        value = newValue != null ? newValue : createEmptyValue();
        // A control id already on the value is kept; onActivityResult sets it before this runs.
        if (value.getControlId() == null) {
            value.setControlId(controlId);
        }
        String text = isEmpty() ? getTitleText() : getValueText(value);
        textView.setText(text);
        // Text is hidden when there is none to show, leaving the picture the whole space.
        textView.setVisibility(StringUtils.isEmpty(text) ? GONE : VISIBLE);
        showPicture(getPicture(value));
    }

    private void showPicture(String picture) {
        if (StringUtils.isBlank(picture)) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(GONE);
            return;
        }
        imageView.setVisibility(VISIBLE);
        String uri = picture.startsWith("/") ? "file://" + picture : picture.replace(" ", "%20");
        // Before the image loader is initialised the picture view stays visible but empty.
        if (!isInEditMode() && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(uri, imageView);
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // False lets the ActivityResultBus offer the result to other views.
        if (bundle == null || !controlId.equals(bundle.getControlId())) {
            return false;
        }
        // A cancelled result, or one takeResult turns into null, leaves the value alone but is
        // still consumed by returning true.
        if (bundle.getResultCode() == Activity.RESULT_OK) {
            T result = takeResult(bundle);
            if (result != null) {
                result.setControlId(controlId);
                changed(result);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // A disabled view is still clickable, so the check here is what stops the click.
        if (sButtonListener != null && isEnabled()) {
            sButtonListener.onSButtonClick(this);
        }
    }

    @Override
    public void clear() {
        changed(createEmptyValue());
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * Shows the value; the SViewListener hears of it when it wants to receive changes.
     */
    @Override
    public void setValue(T value) {
        show(value);
        // Programmatic sets are not user input, so the UserInputListener is never told and the
        // SViewListener only when it asks for changes.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled view is drawn at 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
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

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonListener = listener;
    }
}
