/*
 * Builds a vertical LinearLayout with an icon over a title. The constructor styles it from the
 * control's theme and from the app config and theme, then shows the control's title (or its label)
 * and its image URL. setValue can replace the title with the value's text and the icon with an
 * image value's path. A click is passed to the SButtonListener only while the view is enabled.
 * Activity results are not handled here but handed to whatever WaitActivityResult was registered,
 * and a linked label is shown or hidden along with the button.
 */
package com.solrafen.snappii.ui.view;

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
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.HasLinkedLabel;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of a button control: its icon above its title, on the button theme's background. A
 * click goes to the SButtonListener, which runs the button's action; an action that starts an
 * activity registers itself with {@link #setWaitActivityResult} to get the result.
 */
public class SCustomButtonView<V extends SValue, C extends Control> extends LinearLayout
        implements SView<V>, SClickable, HasLinkedLabel, WaitActivityResult, View.OnClickListener {

    /**
     * The control is fixed at construction; the control id is always read from it, so setControlId
     * has no effect.
     */
    private final C control;
    private final ImageView iconView;
    private final TextView textView;
    private SnappiiFrame frame;
    private V value;
    private SButtonListener sButtonListener;
    /**
     * The linked label takes part only in setVisible, and only when it is a View.
     */
    private SView linkedLabel;
    /**
     * Stays null until an action registers itself; while it is null, onActivityResult returns
     * false.
     */
    private WaitActivityResult waitActivityResult;

    public SCustomButtonView(Context context, C control) {
        super(context);
        this.control = control;
        this.frame = control.getFrame();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setVisibility(GONE);
        // A height of 0 with weight 1 makes the icon fill whatever height the text leaves free.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (control.getTheme() != null) {
            ViewUtils.setBackgroundDrawable(this, control.getTheme().getBackgroundDrawable());
            // The theme's horizontal padding is used on the left and right, and its vertical
            // padding on the top and bottom.
            setPadding(control.getTheme().getTextPaddingHorizontal(), control.getTheme().getTextPaddingVertical(),
                    control.getTheme().getTextPaddingHorizontal(), control.getTheme().getTextPaddingVertical());
        }
        // In the layout editor the app config and theme lookups are skipped.
        if (!isInEditMode()) {
            Config config = SnappiiApplication.getConfig();
            if (config != null) {
                // Text size is the config's initial size times its horizontal scale, in pixels;
                // for example, 20 × 1.5 gives 30 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
            }
            textView.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
            if (SnappiiApplication.getAppTheme() != null) {
                textView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            } else {
                textView.setTextColor(Color.BLACK);
            }
        }
        // A blank title falls back to the control's label.
        setText(StringUtils.defaultIfBlank(control.getTitle(), control.getLabel()));
        setIcon(control.getImageUrl());
        setClickable(true);
        setOnClickListener(this);
    }

    public C getControl() {
        return control;
    }

    public void setText(String text) {
        textView.setText(text);
        // An empty text hides the TextView, which lets the weighted icon take the full height.
        textView.setVisibility(StringUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Shows the image at the URL (or hides the icon for an empty URL).
     */
    public void setIcon(String iconUrl) {
        if (StringUtils.isBlank(iconUrl)) {
            iconView.setImageDrawable(null);
            iconView.setVisibility(GONE);
        } else {
            iconView.setVisibility(VISIBLE);
            if (!isInEditMode() && ImageLoader.getInstance().isInited()) {
                // Spaces in the URL become %20. If ImageLoader is not initialized, the icon is
                // made visible but nothing is loaded into it.
                ImageLoader.getInstance().displayImage(iconUrl.replace(" ", "%20"), iconView);
            }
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
        // The linked label follows the button's visibility in both directions.
        if (linkedLabel instanceof View) {
            ViewUtils.setVisible((View) linkedLabel, visible);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is dimmed to 40% opacity; onClick also checks isEnabled, so it ignores
        // clicks.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public V getValue() {
        return value;
    }

    /**
     * Shows the value's text as the title and, for an image value, its image as the icon; an
     * empty value shows the control's own title and image.
     */
    @Override
    public void setValue(V value) {
        this.value = value;
        // A null value is stored, but the title and icon keep what they showed before.
        if (value == null) {
            return;
        }
        // For an empty value, or one whose text is empty, the control's title (or label) is shown;
        // for example, an empty value on a control titled "Scan" shows "Scan".
        String text = value.isEmpty() ? null : value.getTextValue();
        setText(StringUtils.isNotEmpty(text) ? text : StringUtils.defaultIfBlank(control.getTitle(), control.getLabel()));
        // Only an image value with a non-blank path replaces the icon; any other value leaves the
        // current icon in place.
        if (value instanceof SImageValue && StringUtils.isNotBlank(((SImageValue) value).getPath())) {
            setIcon(((SImageValue) value).getPath());
        }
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
        // A button has no value the user edits.
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener's boolean return is ignored here.
        if (sButtonListener != null && isEnabled()) {
            sButtonListener.onSButtonClick(this);
        }
    }

    public SView getLinkedLabel() {
        return linkedLabel;
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        this.linkedLabel = linkedLabel;
    }

    public WaitActivityResult getWaitActivityResult() {
        return waitActivityResult;
    }

    public void setWaitActivityResult(WaitActivityResult waitActivityResult) {
        this.waitActivityResult = waitActivityResult;
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns false when no waiter is registered; otherwise it returns the waiter's own
        // answer.
        return waitActivityResult != null && waitActivityResult.onActivityResult(bundle);
    }
}
