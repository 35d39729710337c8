/*
 * Opens DrawActivity to draw or edit an image for a PDF field and reports the path it gets back as
 * the field's new value. LINK_TYPE passes that path through PdfViewer.coverNotUploadedLink before
 * notifying, while IMAGE_TYPE reports it as is and, unless full-screen, gives the activity the
 * field's size. The request code comes from ActivityResultBus, generated from a bundle that tags
 * the control, the result type and the field id.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.content.Intent;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.view.SBundle;

import org.apache.commons.lang3.StringUtils;

class DrawImageAction extends SetValueFromActivityAction {
    public static final int LINK_TYPE = 0;
    public static final int IMAGE_TYPE = 1;

    private int type;
    private boolean isFullScreen = false;

    public DrawImageAction(Context context, String controlId, String title, PdfField field, int type, boolean isFullScreen) {
        super(context, title, field, controlId);
        this.type = type;
        this.isFullScreen = isFullScreen;
    }

    public DrawImageAction(Context context, String controlId, String title, PdfField field, int type) {
        this(context, controlId, title, field, type, false);
    }

    /**
     * LINK_TYPE gets the link icon; any other type gets the signature icon.
     */
    @Override
    public int getIcon() {
        int icon = R.drawable.signature;
        switch (type) {
            case LINK_TYPE:
                icon = R.drawable.signature_or_drawing_link;
                break;
        }
        return icon;
    }

    @Override
    public void setExternalValue(Object file) {
        // The value must be a String path; any other type throws ClassCastException on this cast.
        String filePath = (String) file;
        if (type == LINK_TYPE) {
            filePath = PdfViewer.coverNotUploadedLink(filePath);
        }
        notifyValueChanged(filePath);
    }


    @Override
    public void run() {
        super.run();
        final PdfField field = getField();
        Intent intent = new Intent(getContext(), DrawActivity.class);
        // Size hints are sent only for an embedded image, so full-screen drawings and links are
        // drawn without the field's width and height.
        if (type == IMAGE_TYPE && !isFullScreen) {
            intent.putExtra("src_width", field.width);
            intent.putExtra("src_height", field.height);
        }
        intent.putExtra("control_id", getParentControlId());
        intent.putExtra("fieldId", field.fieldId);
        intent.putExtra("is_share_enabled", false);
        // to use transparent background when taking signature image
        intent.putExtra("transparent_drawing", true);

        // A non-blank value is sent as image_uri, so the activity opens the existing image for
        // editing.
        if (StringUtils.isNotBlank(field.value)) {
            // edit image
            intent.putExtra("image_uri", field.value);
        }
        SBundle bundle = new SBundle(getParentControlId());
        bundle.getBundle().putString("activityResultType", "drawPhotoOption");
        bundle.getBundle().putInt("fieldId", field.fieldId);
        // The request code is tied to this bundle, which holds the control id, the result type and
        // the field id.
        final int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        getActivityStarter().startActivityForResult(intent, requestCode);
    }
}
