package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.values.SLocationValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of a location input: its title until a location is chosen, then the location's address
 * (or coordinates). The location picker returns "latitude", "longitude", "address", the map
 * picture of the place in "file" (kept when the input includes a map image) and the map type the
 * user left the map in, which the next pick opens with.
 */
public class SLocationInputView extends SCaptureInputView<SLocationValue> {

    /**
     * Stays -1 until a pick returns a map type. After that, each pick keeps the last one returned.
     */
    private int mapType = -1;

    public SLocationInputView(Context context, LocationInput control) {
        super(context, control);
    }

    @Override
    protected SLocationValue takeResult(SBundle bundle) {
        Bundle extras = bundle.getData() != null ? bundle.getData().getExtras() : null;
        // Both coordinates are required; without either, there is no value. A missing address
        // becomes null.
        if (extras == null || !extras.containsKey("latitude") || !extras.containsKey("longitude")) {
            return null;
        }
        // A result without "mapType" keeps the previous type.
        mapType = extras.getInt("mapType", mapType);
        SLocationValue value = new SLocationValue(extras.getDouble("latitude"), extras.getDouble("longitude"),
                extras.getString("address"));
        // The map picture's path is stored only for inputs that include a map image.
        if (((LocationInput) control).isIncludeMapImage()) {
            value.setPath(extras.getString("file"));
        }
        return value;
    }

    @Override
    protected String getValueText(SLocationValue value) {
        // A blank address falls back to the value's toString.
        return StringUtils.defaultIfBlank(value.getTextValue(), value.toString());
    }

    /** The map type the picker opens with, or -1 for its default. */
    public int getMapType() {
        return mapType;
    }

    /**
     * Clears the input; same as clear().
     */
    public void onClearInput() {
        clear();
    }
}
