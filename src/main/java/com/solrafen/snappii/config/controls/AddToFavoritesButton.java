package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.utils.FavoritesUtils;

/**
 * Adds the shown record to the user's favourites, or removes it. JSON keys: "dataSourceId" (the
 * favourites data source), "favoritesMode" ("reference" stores a reference to the record instead
 * of a copy), "removeTitle", "removeImageUrl" (title and icon while the record is a favourite).
 */
public class AddToFavoritesButton extends SnappiiButton {

    /**
     * 0 when the JSON has no "dataSourceId".
     */
    private int dataSourceId;
    /**
     * Null unless "favoritesMode" is "reference".
     */
    private FavoritesUtils.FavoritesMode favoritesMode;
    private String removeTitle = "";
    private String removeImageUrl = "";

    public AddToFavoritesButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("dataSourceId")) {
            dataSourceId = json.get("dataSourceId").getAsInt();
        }
        // Compared ignoring case, so "Reference" also matches; any other string, or no key, leaves
        // the mode null, which means copying the record.
        if (json.has("favoritesMode") && "reference".equalsIgnoreCase(json.get("favoritesMode").getAsString())) {
            favoritesMode = FavoritesUtils.FavoritesMode.REFERENCE;
        }
        if (json.has("removeTitle")) {
            removeTitle = json.get("removeTitle").getAsString();
        }
        if (json.has("removeImageUrl")) {
            // Used only while the record is a favourite; empty when the key is absent.
            removeImageUrl = json.get("removeImageUrl").getAsString();
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * REFERENCE, or null for copying the record.
     */
    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }
}
