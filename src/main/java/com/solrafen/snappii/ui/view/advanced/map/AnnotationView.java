/*
 * Builds the popup shown for a selected map pin inside the frame it is given. The constructor lays
 * the annotation controls into an absolute-layout cell through LayoutBuilder and keeps each
 * created view by control id. It then adds a small triangle view as the pointer, leaves the frame
 * hidden and pads it for a pointer on top. setOrientation redraws the triangle and moves the
 * padding to the pin's side. setValues fills the kept views from a record and copies the values
 * into the form value.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The popup of the selected map pin: the annotation cell's controls laid out in the popup frame,
 * filled from the pin's record, with a pointer on the side of the pin.
 */
class AnnotationView {

    private static final String TAG = AnnotationView.class.getSimpleName();
    /** Popup below the pin, pointer on top. */
    static final int ORIENTATION_DOWN = 1;
    /** Popup above the pin, pointer at the bottom. */
    static final int ORIENTATION_UP = 2;

    /**
     * The contents are cast to FrameLayout, so the caller must pass one.
     */
    private final FrameLayout view;
    private final View pointer;
    private final int pointerWidth;
    private final int pointerHeight;
    private final List<Control> controls;
    /**
     * Views by control id, filled by the build listener. A control without a created view has no
     * entry and is skipped by setValues.
     */
    private final Map<String, SView> views = new HashMap<>();

    AnnotationView(View contents, List<Control> controls, SViewFactory viewFactory, int width, int height) {
        this.view = (FrameLayout) contents;
        this.controls = controls;
        float density = contents.getResources().getDisplayMetrics().density;
        pointerWidth = Math.round(16 * density);
        // 16 dp by 8 dp; at density 2.0 the pointer is 32 by 16 px.
        pointerHeight = Math.round(8 * density);

        ExpandableAbsoluteLayout cell = new ExpandableAbsoluteLayout(contents.getContext());
        LayoutBuilder.buildLayout(controls, cell, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
            @Override
            public void onBuildStarted() {
            }

            @Override
            public boolean onPreCreated(Control control) {
                return true;
            }

            @Override
            public void onViewCreated(Control control, SView sView) {
                views.put(control.getControlId(), sView);
            }

            @Override
            public void onBuildFinished() {
            }
        });
        // A width or height of zero or less makes the cell wrap its content on that axis.
        FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(
                width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        view.addView(cell, cellParams);

        pointer = new View(contents.getContext());
        // Added after the cell, so the pointer draws on top of it.
        view.addView(pointer, new FrameLayout.LayoutParams(pointerWidth, pointerHeight));
        view.setVisibility(View.GONE);
        setOrientation(ORIENTATION_DOWN);
    }

    public View getView() {
        return view;
    }

    /**
     * Puts the pointer and the room for it on the pin's side: on top for ORIENTATION_DOWN, at the
     * bottom for ORIENTATION_UP.
     */
    public void setOrientation(int orientation) {
        // Any value other than ORIENTATION_UP counts as down.
        boolean down = orientation != ORIENTATION_UP;
        Path path = new Path();
        if (down) {
            // Apex at the top centre and base along the bottom edge, so the pointer aims up at the
            // pin.
            path.moveTo(0, pointerHeight);
            path.lineTo(pointerWidth / 2f, 0);
            path.lineTo(pointerWidth, pointerHeight);
        } else {
            path.moveTo(0, 0);
            path.lineTo(pointerWidth / 2f, pointerHeight);
            path.lineTo(pointerWidth, 0);
        }
        path.close();
        // The shape's standard size equals the pointer's size, so the path is drawn unscaled in
        // its view.
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, pointerWidth, pointerHeight));
        shape.getPaint().setColor(Color.DKGRAY);
        pointer.setBackgroundDrawable(shape);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pointer.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | (down ? Gravity.TOP : Gravity.BOTTOM);
        pointer.setLayoutParams(params);
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        // The smaller of top and bottom padding serves as the base, so switching sides moves
        // pointerHeight instead of adding it twice. With 10 and 10 padding and pointerHeight 16,
        // down gives top 26 and bottom 10; switching to up gives 10 and 26.
        int base = Math.min(view.getPaddingTop(), view.getPaddingBottom());
        view.setPadding(left, down ? base + pointerHeight : base, right, down ? base : base + pointerHeight);
    }

    /**
     * Shows the record of the form value (its data-source item) in the cell's controls; the values
     * are also added to the form value.
     */
    public void setValues(SFormValue formValue) {
        DatasourceItem item = formValue.getDatasourceItem();
        for (Control control : controls) {
            SView sView = views.get(control.getControlId());
            if (sView == null) {
                continue;
            }
            // A null value is logged and skipped, which leaves that view showing whatever it held
            // before.
            SValue value = SValueFactory.createControlValue(control, item);
            if (value == null) {
                Log.w(TAG, "No value for " + control.getControlId());
                continue;
            }
            sView.setValue(value);
            formValue.addControlValue(value);
        }
    }
}
