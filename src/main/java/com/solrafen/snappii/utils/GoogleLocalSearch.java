/*
 * Builds request URLs for the Places service and turns its JSON replies into Business objects.
 * Each URL builder starts from placesUrl and passes its Uri.Builder through withKey, which adds
 * the key parameter last. Each reply reader first goes through results (or, for details, reads
 * result), then writes an XML document with attribute and appendAddress and hands it to parse.
 * Places JSON is therefore never mapped onto Business directly. A failed status and an unreadable
 * XML document both surface as IllegalStateException.
 */
package com.solrafen.snappii.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * URLs of the Google Places web service (nearby search, text search, place details) and readers of
 * its JSON replies. The service root is the system property snappii.googlePlacesUrl when set;
 * the API key is the app's com.google.android.geo.API_KEY meta-data when it has one.
 * Businesses are built through Business.getBusinessesFromXml, the form the backend lists them in.
 */
public class GoogleLocalSearch {
    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place";
    private static final int NEARBY_RADIUS_METERS = 5000;

    /** Turns a search reply into businesses. */
    public interface SearchResultParser {
        List<Business> parse(String searchResult) throws UnsupportedEncodingException;
    }

    /**
     * Locale.US keeps the decimal point whatever the device locale. %f prints six decimals, so
     * (48.1, 11.5) becomes location=48.100000,11.500000.
     */
    public static String getNearByUrl(double latitude, double longitude, String category) {
        return withKey(Uri.parse(placesUrl() + "/nearbysearch/json").buildUpon()
                .appendQueryParameter("location", String.format(Locale.US, "%f,%f", latitude, longitude))
                .appendQueryParameter("radius", String.valueOf(NEARBY_RADIUS_METERS))
                .appendQueryParameter("keyword", category));
    }

    /** @param encodedQuery the search text, already URL-encoded */
    public static String getWebSearchUrl(String encodedQuery) {
        // encodedQuery copies the text as given, with no encoding, so callers must pass it
        // encoded; withKey then appends &key=... after it.
        Uri.Builder builder = Uri.parse(placesUrl() + "/textsearch/json").buildUpon()
                .encodedQuery("query=" + encodedQuery);
        return withKey(builder);
    }

    public static String getPlaceDetailsUrl(String reference) {
        return withKey(Uri.parse(placesUrl() + "/details/json").buildUpon()
                .appendQueryParameter("reference", reference));
    }

    /** The businesses of a nearby search reply. */
    public static List<Business> getBusinessesList(String searchResult) throws UnsupportedEncodingException {
        // Nearby replies carry the address under vicinity and text search replies under
        // formatted_address, which is the only difference between the two readers.
        return businesses(results(searchResult), "vicinity");
    }

    /** The businesses of a text search reply. */
    public static List<Business> getResultsByGoogleSearch(String searchResult) {
        return businesses(results(searchResult), "formatted_address");
    }

    /** The business with the address of a place details reply (the given one when it has none). */
    public static Business addInfoToBusiness(Business business, String detailsResult) {
        // Throws when the reply is not a JSON object. A reply without a result object returns the
        // business unchanged.
        JsonObject root = new JsonParser().parse(detailsResult).getAsJsonObject();
        JsonObject result = root.has("result") ? root.getAsJsonObject("result") : null;
        if (result == null) {
            return business;
        }
        // The name falls back to the business's own when details carry none; the reference is
        // always copied from the business.
        StringBuilder xml = new StringBuilder("<businesses><business")
                .append(attribute("name", string(result, "name", business.getName())))
                .append(attribute("googleReference", business.getGoogleReference())).append('>');
        // The details address is written before the business's existing addresses, which are
        // copied with their text and coordinates.
        appendAddress(xml, result, "formatted_address");
        for (Address address : business.getAddresses()) {
            xml.append("<address").append(attribute("text", address.getText()))
                    .append(attribute("latitude", String.valueOf(address.getLatitude())))
                    .append(attribute("longitude", String.valueOf(address.getLongitude()))).append("/>");
        }
        List<Business> parsed = parse(xml.append("</business></businesses>").toString());
        return parsed.isEmpty() ? business : parsed.get(0);
    }

    private static JsonArray results(String reply) {
        JsonObject root = new JsonParser().parse(reply).getAsJsonObject();
        String status = string(root, "status", "OK");
        // A missing status counts as OK, and ZERO_RESULTS is accepted as well. Any other status,
        // e.g. REQUEST_DENIED, throws with the reply's error_message appended.
        if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
            throw new IllegalStateException("Places search failed: " + status + " " + string(root, "error_message", ""));
        }
        // A reply without results gives an empty array, so no business is built.
        return root.has("results") ? root.getAsJsonArray("results") : new JsonArray();
    }

    private static List<Business> businesses(JsonArray results, String addressKey) {
        StringBuilder xml = new StringBuilder("<businesses>");
        // Every element must be a JSON object, or getAsJsonObject throws.
        for (JsonElement element : results) {
            JsonObject place = element.getAsJsonObject();
            // reference is preferred, place_id is the fallback, and "" is used when neither is a
            // primitive.
            xml.append("<business").append(attribute("name", string(place, "name", "")))
                    .append(attribute("googleReference", string(place, "reference", string(place, "place_id", ""))))
                    .append('>');
            appendAddress(xml, place, addressKey);
            xml.append("</business>");
        }
        return parse(xml.append("</businesses>").toString());
    }

    private static void appendAddress(StringBuilder xml, JsonObject place, String addressKey) {
        JsonObject location = place.has("geometry") && place.getAsJsonObject("geometry").has("location")
                ? place.getAsJsonObject("geometry").getAsJsonObject("location") : null;
        // No address element is written when the place has neither address text nor a location.
        // Otherwise the text defaults to "" and a missing lat or lng defaults to "0".
        if (place.has(addressKey) || location != null) {
            xml.append("<address").append(attribute("text", string(place, addressKey, "")));
            if (location != null) {
                xml.append(attribute("latitude", string(location, "lat", "0")))
                        .append(attribute("longitude", string(location, "lng", "0")));
            }
            xml.append("/>");
        }
    }

    private static List<Business> parse(String xml) {
        try {
            return Business.getBusinessesFromXml(xml).getBusinesses();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read places", e);
        }
    }

    private static String attribute(String name, String value) {
        // & is escaped first, so the &lt; and &quot; produced afterwards are not escaped again.
        // For example, A & "B" becomes A &amp; &quot;B&quot;.
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return " " + name + "=\"" + escaped + "\"";
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        // Objects, arrays and JSON null yield the fallback. Numbers come back as text, so lat 48.1
        // gives "48.1".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static String placesUrl() {
        // When set, the property replaces the whole root, including the /place segment.
        String url = System.getProperty("snappii.googlePlacesUrl");
        return url != null ? url : PLACES_URL;
    }

    private static String withKey(Uri.Builder builder) {
        String key = apiKey();
        if (key != null && !key.isEmpty()) {
            builder.appendQueryParameter("key", key);
        }
        return builder.build().toString();
    }

    private static String apiKey() {
        SnappiiApplication app = SnappiiApplication.getInstance();
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A NameNotFoundException for the app's own package and absent meta-data both give
            // null, and URLs are then built without a key.
            return metaData != null ? metaData.getString("com.google.android.geo.API_KEY") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
