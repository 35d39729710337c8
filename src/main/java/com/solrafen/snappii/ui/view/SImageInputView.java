package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
 * The view of an image (drawing, signature or photo) input: its picture, or the control's
 * background image and title while it has none. Its actions (drawing on the picture) start an
 * activity that returns the new picture: the drawing screen returns its file in "image_uri" with
 * the brush colour and stroke width used, which the next drawing starts with; a photo app returns
 * the picture's URI, copied into the app's pictures folder.
 */
public class SImageInputView extends SCaptureInputView<SImageValue> {
    /**
     * Stroke width used until a drawing returns its own.
     */
    private static final int DEFAULT_BRUSH_SIZE = 10;

    private int brushSize = DEFAULT_BRUSH_SIZE;
    private int brushColor = Color.BLACK;

    public SImageInputView(Context context, DrawingInput control) {
        super(context, control);
    }

    @Override
    protected SImageValue takeResult(SBundle bundle) {
        Intent data = bundle.getData();
        if (data == null) {
            return null;
        }
        // An "image_uri" extra means the result came from the drawing screen. Without it, the
        // result is a photo app's URI.
        String path = data.getStringExtra("image_uri");
        if (StringUtils.isEmpty(path)) {
            // The photo is copied into the "pictures" folder with a "jpg" extension.
            File file = FileUtils.resolveContent(getContext(), "pictures", "jpg", data.getData());
            path = file != null ? file.getPath() : null;
        } else {
            // The width arrives as a float and is truncated, e.g. 12.7 → 12. A missing extra keeps
            // the current width and colour.
            brushSize = (int) data.getFloatExtra("stroke_width", brushSize);
            brushColor = data.getIntExtra("brush_color", brushColor);
            if (path.startsWith("file://")) {
                path = Uri.parse(path).getPath();
            }
        }
        // If neither route gave a path, there is no value.
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        SImageValue value = new SImageValue(getControlId());
        value.setPath(path);
        return value;
    }

    @Override
    protected String getValueText(SImageValue value) {
        // An image value is shown only as its picture, with no text.
        return null;
    }

    @Override
    protected String getPicture(SImageValue value) {
        // An empty value, or a blank path, shows the control's background image.
        if (value.isEmpty() || StringUtils.isBlank(value.getPath())) {
            return ((DrawingInput) control).getBackgroundImageUrl();
        }
        return value.getPath();
    }

    /** The width of the picture drawn: the control's width in pixels, or -1 when it has no frame. */
    public int getSrcWidth() {
        // The float width is truncated, e.g. 320.6 → 320.
        return getFrame() != null ? (int) getFrame().getWidth() : -1;
    }

    /** The height of the picture drawn: the control's height in pixels, or -1 when it has no frame. */
    public int getSrcHeight() {
        return getFrame() != null ? (int) getFrame().getHeight() : -1;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public int getBrushColor() {
        return brushColor;
    }
}
