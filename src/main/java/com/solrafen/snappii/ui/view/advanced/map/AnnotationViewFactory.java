/*
 * Creates the popup of one advanced map control, scaling its designer annotation width and height
 * by the configuration's X and Y scale and rounding to pixels. Without a loaded configuration both
 * scales are 1, and missing annotation controls become an empty list.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.SViewFactory;

import java.util.Collections;
import java.util.List;

/**
 * Builds the annotation popup of a map control: its annotation cell controls at the cell size
 * (designer units scaled to pixels).
 */
class AnnotationViewFactory {

    private final Context context;
    private final AdvancedMapControl control;
    private final NewSnappiiRequestor requestor;

    AnnotationViewFactory(Context context, AdvancedMapControl control, NewSnappiiRequestor requestor) {
        this.context = context;
        this.control = control;
        this.requestor = requestor;
    }

    public AnnotationView create(View contents) {
        Config config = SnappiiApplication.getConfig();
        double scaleX = config != null ? config.getScaleX() : 1d;
        double scaleY = config != null ? config.getScaleY() : 1d;
        List<Control> controls = control.getAnnotationControls() != null
                ? control.getAnnotationControls() : Collections.<Control>emptyList();
        // A designer width of 200 with scaleX 1.5 gives a 300 px cell.
        return new AnnotationView(contents, controls, new SViewFactory(context, requestor),
                (int) Math.round(control.getAnnotationWidth() * scaleX),
                (int) Math.round(control.getAnnotationHeight() * scaleY));
    }
}
