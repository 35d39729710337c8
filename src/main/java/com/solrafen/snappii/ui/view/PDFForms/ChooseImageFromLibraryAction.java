package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.content.Intent;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;

/**
 * Picks an image from the device's gallery for the field: the image itself (IMAGE_TYPE) or a link
 * to it that is uploaded on submit (LINK_TYPE).
 */
public class ChooseImageFromLibraryAction extends SetValueFromActivityAction {
    public static final int LINK_TYPE = 0;
    public static final int IMAGE_TYPE = 1;

    private final int type;

    public ChooseImageFromLibraryAction(Context context, String parentControlId, String title, PdfField field, int type) {
        super(context, title, field, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        return type == LINK_TYPE ? R.drawable.photo_link : R.drawable.image_from_gallery;
    }

    /** Takes the path of the chosen image, as a local file. */
    @Override
    public void setExternalValue(Object value) {
        // A non-String value throws ClassCastException; null passes through as null.
        String path = (String) value;
        // A link is wrapped by coverNotUploadedLink so that it can be uploaded on submit. An image
        // keeps the bare path.
        notifyValueChanged(type == LINK_TYPE ? PdfViewer.coverNotUploadedLink(path) : path);
    }

    @Override
    public void run() {
        super.run();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Only images that can be opened as a stream are offered.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        SBundle sBundle = new SBundle(getParentControlId());
        // The bundle stays with the request code, so the result can find this field's action again
        // through its type and fieldId.
        sBundle.getBundle().putString("activityResultType", "chooseFromLibrary");
        sBundle.getBundle().putInt("fieldId", getField().fieldId);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // The chooser is shown even when a default gallery app is set.
        getActivityStarter().startActivityForResult(Intent.createChooser(intent, ""), requestCode);
    }
}
