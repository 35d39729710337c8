/*
 * Fills a PDF field from a location picked in LocationInActivity. run() first asks the
 * LocationProvider strategy to check location on the Activity, and launches the picker once that
 * check completes or fails. The picker is started with an SBundle registered with
 * ActivityResultBus, so the result comes back tagged "map" with the field id. setExternalValue
 * turns the returned SLocationValue into a string by type: coordinate text, a link built from the
 * map image path, the address description, or a map image sized to the field and saved to a file.
 * A TEXT_LOCATION field replaces all of these with a JSON object.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SLocationValue;

import rx.Subscriber;

/**
 * SetValueFromActivityAction that run location activity and set it's data to PDF controls.
 * Can set map image, address, coordinate values, or image link.
 */

class SetMapValueAction extends SetValueFromActivityAction {
    /**
     * Render modes for the constructor; MAP_IMAGE and any unknown value show the map image icon.
     */
    public static final int MAP_COORDINATES = 1;
    public static final int MAP_IMAGE_LINK = 2;
    public static final int MAP_ADDRESS = 3;
    public static final int MAP_IMAGE = 4;

    private int type;

    public SetMapValueAction(Context context, String parentControlId, String title, final PdfField field, int type) {
        super(context, title, field, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        int icon = R.drawable.map_image;
        switch (type) {
            case MAP_COORDINATES:
                icon = R.drawable.map_coordinates;
                break;
            case MAP_IMAGE_LINK:
                icon = R.drawable.map_link;
                break;
            case MAP_ADDRESS:
                icon = R.drawable.map_text_address;
                break;
            default:
                break;
        }
        return icon;
    }

    @Override
    public void setExternalValue(Object value) {
        SLocationValue locationValue = (SLocationValue) value;
        // Defaults to empty, which is what an unknown type or a failed link conversion reports.
        String actionValue = "";

        switch (type) {
            case MAP_COORDINATES:
                // Coordinates are the text of SLocationValue.toString, the same text stored as the
                // location entry in the TEXT_LOCATION JSON below.
                actionValue = locationValue.toString();
                break;
            case MAP_IMAGE_LINK:
                try {
                    // Only the path component of the parsed map image URI goes to
                    // coverNotUploadedLink; on exception the error is logged and the value stays
                    // empty.
                    actionValue = PdfViewer.coverNotUploadedLink(Uri.parse(locationValue.getPath()).getPath());
                } catch (Exception e) {
                    Log.e(PdfViewer.TAG, e.getMessage(), e);
                }
                break;
            case MAP_ADDRESS:
                actionValue = locationValue.getDescription();
                break;

            case MAP_IMAGE:
                // loadImageSync blocks the calling thread until the image is decoded at the
                // field's width and height. The bitmap is then saved under the path component of
                // the original URI, and the string returned becomes the value.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(locationValue.getPath(), new ImageSize(getField().width, getField().height));
                actionValue = PdfViewer.saveBitmapToFile(bitmap, Uri.parse(locationValue.getPath()).getPath());
                break;
            default:
                break;
        }

        // Checked after the switch, so a TEXT_LOCATION field always discards the per-type value
        // and reports JSON such as
        // {"value":"<description>","additionalValues":{"location":"<coordinates>","map_image":"<path>"}}.
        if (getField().itemType == FieldType.TEXT_LOCATION) {
            JsonObject jsonValue = new JsonObject();
            JsonObject jsonAdditional = new JsonObject();

            jsonAdditional.addProperty("location", locationValue.toString());
            jsonAdditional.addProperty("map_image", locationValue.getPath());

            jsonValue.addProperty("value", locationValue.getDescription());
            jsonValue.add("additionalValues", jsonAdditional);

            actionValue = jsonValue.toString();
        }

        notifyValueChanged(actionValue);
    }

    @Override
    public void run() {
        super.run();
        startLocationActivity();
    }

    private void startLocationActivity() {
        // Casts the context to Activity, so the action needs an Activity context. The emitted
        // boolean is ignored and the picker opens whether the check completes or errors.
        LocationProvider.getStrategy().checkLocation((Activity) getContext()).subscribe(new Subscriber<Boolean>() {
                                                                      @Override
                                                                      public void onCompleted() {
                                                                          startIntent();
                                                                      }

                                                                      @Override
                                                                      public void onError(Throwable e) {
                                                                          startIntent();
                                                                      }

                                                                      @Override
                                                                      public void onNext(Boolean aBoolean) {
                                                                      }
                                                                  }
        );
    }

    private void startIntent() {
        SBundle sBundle = new SBundle(getParentControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        // fieldId is sent both as an intent extra for the picker and in the bundle tied to the
        // request code.
        Intent i = new Intent(getContext(), LocationInActivity.class);
        i.putExtra("fieldId", getField().fieldId);
        sBundle.getBundle().putString("activityResultType", "map");
        sBundle.getBundle().putInt("fieldId", getField().fieldId);
        getActivityStarter().startActivityForResult(i, requestCode);
    }
}
