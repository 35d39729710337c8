/*
 * Converts NavigationSettings to and from JSON for Gson. write emits the navigation type, a 1 or 0
 * for the user-info flag and the header image URL; read parses the whole value into a tree first
 * and accepts a number or a name for the type and a number, string or boolean for the flag.
 */
package com.solrafen.snappii.config.typeadapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.NavigationSettings;

import java.io.IOException;

/**
 * Reads {"navigationType": 0 | 1 | "bottomTabs" | "sideNavigation", "showUserInfo": 1,
 * "headerImageUrl": "..."}; absent keys give bottom tabs, no user info and no header image.
 */
public class NavigationSettingsTypeAdapter extends TypeAdapter<NavigationSettings> {

    @Override
    public void write(JsonWriter out, NavigationSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("navigationType").value(value.getNavigationType());
        out.name("showUserInfo").value(value.isShowSideNavigationUserInfo() ? 1 : 0);
        out.name("headerImageUrl").value(value.getHeaderImageUrl());
        out.endObject();
    }

    @Override
    public NavigationSettings read(JsonReader in) throws IOException {
        JsonElement element = JsonParser.parseReader(in);
        // A JSON null, array or primitive yields null rather than a settings object.
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject json = element.getAsJsonObject();
        NavigationSettings settings = new NavigationSettings();
        // Set before the key is inspected, so an absent, null or unrecognised type, "bottomTabs"
        // among them, ends as bottom tabs.
        settings.setNavigationType(NavigationSettings.BOTTOM_TAB);
        if (json.has("navigationType") && !json.get("navigationType").isJsonNull()) {
            JsonElement type = json.get("navigationType");
            String text = type.getAsString();
            // A number is compared through its text, so it matches when that text equals the
            // SIDE_NAVIGATION constant's; "sideNavigation" matches in any letter case.
            if ("sideNavigation".equalsIgnoreCase(text) || String.valueOf(NavigationSettings.SIDE_NAVIGATION).equals(text)) {
                settings.setNavigationType(NavigationSettings.SIDE_NAVIGATION);
            }
        }
        if (json.has("showUserInfo") && !json.get("showUserInfo").isJsonNull()) {
            String text = json.get("showUserInfo").getAsString();
            // True for 1, "1" or true in any case; any other primitive gives false, and an object
            // or array here makes getAsString throw.
            settings.setShowUserInfo("1".equals(text) || "true".equalsIgnoreCase(text));
        }
        if (json.has("headerImageUrl") && !json.get("headerImageUrl").isJsonNull()) {
            settings.setHeaderImageUrl(json.get("headerImageUrl").getAsString());
        }
        return settings;
    }
}
