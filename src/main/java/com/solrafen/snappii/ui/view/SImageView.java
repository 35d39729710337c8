/*
 * Shows a picture scaled to fit inside the view. At creation it shows the control's image URL.
 * After setValue it shows the path of a non-empty image value, or else the control's URL again.
 * Pictures are loaded through the shared Universal Image Loader. Nothing is loaded while that
 * loader is uninitialised. The view holds its value but never changes it or reports to a listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of an Image control: the picture at the value's path (a data source field), or else
 * at the control's image URL.
 */
public class SImageView extends ImageView implements SView<SValue> {
    private final Control control;
    private SnappiiFrame frame;
    private SValue value;

    public SImageView(Context context, Control control) {
        super(context);
        this.control = control;
        this.frame = control.getFrame();
        setScaleType(ScaleType.FIT_CENTER);
        // Bounds are not adjusted to the picture, so the view keeps its frame's size.
        setAdjustViewBounds(false);
        show(control.getImageUrl());
    }

    private void show(String url) {
        // A blank URL clears the picture. If the loader is not initialised, the previous picture
        // stays.
        if (StringUtils.isBlank(url)) {
            setImageDrawable(null);
        } else if (ImageLoader.getInstance().isInited()) {
            // Spaces are escaped before loading: "my pic.png" becomes "my%20pic.png".
            ImageLoader.getInstance().displayImage(url.replace(" ", "%20"), this);
        }
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The path comes only from a non-empty SImageValue. Any other value, or a blank path,
        // falls back to the control's URL.
        String path = value instanceof SImageValue && !value.isEmpty() ? ((SImageValue) value).getPath() : null;
        show(StringUtils.isNotBlank(path) ? path : control.getImageUrl());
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
        // An image has no value the user edits.
    }
}
