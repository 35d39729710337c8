/*
 * A frame view that inflates a layout holding a sub-container with a remove button and a cancel
 * button, and passes taps on those buttons to a registered Callback. Setters restyle the container
 * background, the divider between the buttons, and each button's text and text colors. A dismiss
 * background color is also kept here, but only for callers to store and read back.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.utils.ViewUtils;

public class ActionView extends FrameLayout implements View.OnClickListener {
    private Callback callback;

    private LinearLayout subContainerView;
    private Button removeButton;
    private Button cancelButton;
    private int dismissViewBackgroundColor;

    public ActionView(Context context) {
        super(context);

        init();
    }

    private void init() {
        // Attaching to this view puts the layout's children directly inside the FrameLayout, so
        // the findViewById lookups below can find them; this must run before those lookups.
        LayoutInflater.from(getContext()).inflate(R.layout.action_view, this, true);
        subContainerView = (LinearLayout) findViewById(R.id.sub_container);
        removeButton = (Button) findViewById(R.id.btn_remove);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        removeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setActionViewBackgroundColor(int color) {
        ViewUtils.setBackgroundDrawable(subContainerView, new ColorDrawable(color));
    }

    public void setDismissViewBackgroundColor(int color) {
        this.dismissViewBackgroundColor = color;
    }

    public int getDismissViewBackgroundColor() {
        return dismissViewBackgroundColor;
    }

    public void setActionDividerColor(int color) {
        // The divider is loaded from resources on each call, and it only replaces the container's
        // divider if loading returns a drawable.
        Drawable divider = getResources().getDrawable(R.drawable.divider_vertical_1);
        if (divider != null) {
            // MULTIPLY scales each color channel of the divider by the given color, so a white
            // divider ends up exactly the given color.
            divider.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            subContainerView.setDividerDrawable(divider);
        }
    }

    public void setTextRemove(String text, ColorStateList colors) {
        removeButton.setText(text);
        removeButton.setTextColor(colors);
    }

    public void setTextCancel(String text, ColorStateList colors) {
        cancelButton.setText(text);
        cancelButton.setTextColor(colors);
    }

    @Override
    public void onClick(View v) {
        // A tap that arrives before setCallback, or after it was set to null, is ignored.
        if (callback != null) {
            switch (v.getId()) {
                case R.id.btn_remove:
                    callback.onRemove();
                    break;
                case R.id.btn_cancel:
                    callback.onCancel();
                    break;
            }
        }
    }

    /**
     * Listener for the two buttons: onRemove for the remove button, onCancel for the cancel
     * button.
     */
    public interface Callback {
        public void onRemove();

        public void onCancel();
    }
}
