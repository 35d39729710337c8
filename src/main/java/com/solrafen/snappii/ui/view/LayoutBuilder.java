package com.solrafen.snappii.ui.view;

import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.HasLinkedLabel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Lays out the controls of a page (or of a list cell): each control gets its view from the
 * SViewFactory, placed at its frame scaled from designer units to pixels by the config's scale
 * factors. A frame of -1 x -1, or the one control of a form that wraps it on a screen of its own, fills
 * the layout. Invisible controls get no view.
 */
public final class LayoutBuilder {

    public interface LayoutBuilderListener {
        void onBuildStarted();

        /**
         * @return false to leave the control out
         */
        boolean onPreCreated(Control control);

        void onViewCreated(Control control, SView view);

        void onBuildFinished();
    }

    private LayoutBuilder() {
    }

    /**
     * @param item       the data source item the page shows, or null
     * @param inCell     the views are parts of a list cell: the cell takes the focus and clicks
     *                   that are not their own
     */
    public static void buildLayout(List<Control> controls, ExpandableAbsoluteLayout layout, DatasourceItem item,
                                   boolean inCell, SViewFactory factory, LayoutBuilderListener listener) {
        listener.onBuildStarted();
        Config config = SnappiiApplication.getConfig();
        // Without a config, frames are used unscaled: one designer unit per pixel.
        double scaleX = config != null ? config.getScaleX() : 1d;
        double scaleY = config != null ? config.getScaleY() : 1d;
        // This is keyed by control id, in creation order. A later control with the same id
        // replaces the earlier one here, though both views stay in the layout.
        Map<String, SView> views = new LinkedHashMap<>();
        for (Control control : controls) {
            // Invisible controls are dropped before the listener sees them, so onPreCreated is
            // never called for them.
            if (control.getControlType() == ControlType.INVISIBLE || !listener.onPreCreated(control)) {
                continue;
            }
            SView view = factory.createView(control, item);
            // A null view from the factory just leaves the control out, and the listener hears
            // nothing of it.
            if (view == null) {
                continue;
            }
            View androidView = (View) view;
            if (inCell) {
                // Views in a list cell are made unfocusable so the cell itself takes the focus.
                androidView.setFocusable(false);
            }
            // When the factory is wrapped, every control's params fill the layout, whatever its
            // frame.
            layout.addView(androidView, layoutParams(control, factory.isWrapped(), scaleX, scaleY));
            views.put(control.getControlId(), view);
            listener.onViewCreated(control, view);
        }
        // A button linked to a label shows its state in that label.
        for (Control control : controls) {
            // Linking runs only after all views exist, because a label may come after its button
            // in the list. A label that was left out or had no view leaves the button unlinked.
            SView view = views.get(control.getControlId());
            if (view instanceof HasLinkedLabel && StringUtils.isNotBlank(control.getLinkedControlId())) {
                SView label = views.get(control.getLinkedControlId());
                if (label != null) {
                    ((HasLinkedLabel) view).setLinkedLabel(label);
                }
            }
        }
        listener.onBuildFinished();
    }

    static ExpandableAbsoluteLayout.LayoutParams layoutParams(Control control, boolean fill, double scaleX, double scaleY) {
        SnappiiFrame frame = control.getFrame();
        // Only a frame with both sides negative fills the layout at 0,0. A single negative side
        // fills just that axis, below.
        if (fill || frame == null || (frame.getWidth() < 0 && frame.getHeight() < 0)) {
            return new ExpandableAbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        }
        // Example: a width of 100 at scaleX 1.5 gives 150 px; Math.round rounds a .5 up.
        int width = frame.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(frame.getWidth() * scaleX);
        int height = frame.getHeight() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(frame.getHeight() * scaleY);
        // Example: left 10 and top 20 at scales 2 and 1.5 place the view at x 20, y 30.
        ExpandableAbsoluteLayout.LayoutParams params = new ExpandableAbsoluteLayout.LayoutParams(width, height,
                (int) Math.round(frame.getLeft() * scaleX), (int) Math.round(frame.getTop() * scaleY));
        // This is set only for framed controls; filling controls keep the default.
        params.autoMoveIfHidden = control.isAutoMoveIfHidden();
        return params;
    }
}
