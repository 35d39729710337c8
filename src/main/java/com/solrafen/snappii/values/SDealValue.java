package com.solrafen.snappii.values;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * A deal (notification) the backend offers the app's users: its title (the text), description,
 * picture, link and date.
 */
public class SDealValue extends SValue {

    private static final long serialVersionUID = 1L;
    private static final String TAG = SDealValue.class.getSimpleName();

    private String id;
    private String description;
    private String imageUrl;
    private String url;
    private String date;

    public SDealValue() {
    }

    /**
     * Reads the deals of a getDeals reply: {@code {"deals":{"deal":[{...}]}}}, {@code {"deals":[...]}}
     * or a bare array, where each deal has "id", "title", "description", "imageUrl", "url" and
     * "date" (all optional). A single deal may come as an object instead of an array. An unreadable
     * reply gives no deals.
     */
    public static List<SDealValue> getDealsFromJson(String json) {
        List<SDealValue> deals = new ArrayList<SDealValue>();
        if (json == null || json.trim().isEmpty()) {
            return deals;
        }
        try {
            // nextValue accepts an object or an array at the top, so the bare-array form needs no
            // wrapper.
            Object root = new JSONTokener(json).nextValue();
            Object list = root;
            if (root instanceof JSONObject) {
                list = ((JSONObject) root).opt("deals");
                // Unwraps the nested "deal" form. A "deals" object without "deal" is read as one
                // deal itself.
                if (list instanceof JSONObject && ((JSONObject) list).has("deal")) {
                    list = ((JSONObject) list).opt("deal");
                }
            }
            if (list instanceof JSONObject) {
                deals.add(fromJson((JSONObject) list));
            } else if (list instanceof JSONArray) {
                JSONArray array = (JSONArray) list;
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped rather than turned into blank
                    // deals.
                    JSONObject deal = array.optJSONObject(i);
                    if (deal != null) {
                        deals.add(fromJson(deal));
                    }
                }
            }
        } catch (JSONException e) {
            // Only the parse can throw here, since the lookups use opt. A bad reply therefore
            // leaves the list empty.
            Log.e(TAG, "Cannot read deals: " + e.getMessage(), e);
        }
        return deals;
    }

    /**
     * Missing fields stay null, except the title, which defaults to "".
     */
    private static SDealValue fromJson(JSONObject json) {
        SDealValue deal = new SDealValue();
        deal.id = json.optString("id", null);
        deal.setTextValue(json.optString("title", ""));
        deal.description = json.optString("description", null);
        deal.imageUrl = json.optString("imageUrl", null);
        deal.url = json.optString("url", null);
        deal.date = json.optString("date", null);
        return deal;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return getTextValue();
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }

}
