package com.solrafen.snappii.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Location helpers: address lookup through the platform Geocoder, the default location and the
 * map image URL of a location value.
 */
public class LocationUtils {
    private static final String TAG = LocationUtils.class.getName();

    /** Provider name of the location used while none has been found. */
    public static final String DEFAULT_PROVIDER = "default";

    private LocationUtils() {
    }

    /**
     * The URL of a map image centred on the point. The URL pattern is the setting
     * R.string.utils_mapImageUrl (a format taking latitude, longitude and the control id), or the
     * system property "snappii.mapImageUrl" when set.
     */
    public static String getMapImageUrl(final double latitude, final double longitude, final String controlId) {
        // The system property takes precedence over the resource.
        String pattern = System.getProperty("snappii.mapImageUrl");
        final Context context = SnappiiApplication.getContext();
        if (pattern == null && context != null) {
            pattern = context.getString(R.string.utils_mapImageUrl);
        }
        if (pattern == null) {
            return null;
        }
        // The arguments are latitude, longitude and control id, in that order. Locale.US keeps a
        // decimal point, and a null control id is passed as "".
        return String.format(Locale.US, pattern, latitude, longitude, controlId != null ? controlId : "");
    }

    /** The address lines of the point joined by ", ", or "" when the geocoder knows none. */
    public static String getAddressStringByLocation(final double latitude, final double longitude) {
        final Address address = getAddress(latitude, longitude);
        if (address == null) {
            return "";
        }
        final List<String> lines = new ArrayList<>();
        // The bound is inclusive. With no lines, getMaxAddressLineIndex is -1, so the loop does
        // not run and the result is "".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            final String line = address.getAddressLine(i);
            if (line != null) {
                lines.add(line);
            }
        }
        return android.text.TextUtils.join(", ", lines);
    }

    /** The geocoder's address of the location, or null when it has none (or there is no location). */
    public static Address getAddressByLocation(final Location location) {
        if (location == null) {
            return null;
        }
        return getAddress(location.getLatitude(), location.getLongitude());
    }

    /** The location used before any has been found: (0, 0) from the "default" provider. */
    public static Location getDefaultLocation() {
        // (0, 0) is a real point, so callers tell this location apart by its provider,
        // DEFAULT_PROVIDER, not by its coordinates.
        final Location location = new Location(DEFAULT_PROVIDER);
        location.setLatitude(0d);
        location.setLongitude(0d);
        return location;
    }

    private static Address getAddress(final double latitude, final double longitude) {
        final Context context = SnappiiApplication.getContext();
        // Geocoder.isPresent is false when the device has no geocoding backend.
        if (context == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // getFromLocation can block on a network lookup. Only the first match is asked for.
            final List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        } catch (final IOException | RuntimeException e) {
            Log.w(TAG, "Address lookup failed", e);
            return null;
        }
    }
}
