/*
 * Reads the app-wide theme out of a parsed config JSON object. parseFromJson fills the three
 * colors inherited from AppThemeLite and the list, search-bar and font fields here, then hands
 * button and navigation styling to ButtonTheme and NavigationTheme. The getters only return what
 * the last parseFromJson call stored, so it must run before they are read; until then ints read as
 * 0 and objects as null.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AppTheme extends AppThemeLite {

    /**
     * Falls back to the literal "Default" when the theme has no globalFont key.
     */
    private String globalFont;
    private int listBackgroundColor;
    private int listAltBackgroundColor;
    private int listHeaderColor;
    private int listTextColor;
    private int searchBackgroundColor;
    /**
     * Null when the theme JSON has no buttonTheme object, so callers must check before use.
     */
    private ButtonTheme buttonTheme;
    private NavigationTheme navigationTheme;
    private String logoIcon = "";

    public void parseFromJson(JsonObject jsonConfig, Config config){

        // The theme and viewTheme objects and every color path below are required: a missing key
        // makes get return null and the chained call throw a NullPointerException, which stops the
        // parse part-way.
        JsonObject themeJSObj    = jsonConfig.get("theme").getAsJsonObject();
        JsonObject viewTheme     = themeJSObj.get("viewTheme").getAsJsonObject();

        JsonElement jsonGlobalFont = themeJSObj.get("globalFont");
        if(jsonGlobalFont != null) {
            globalFont = jsonGlobalFont.getAsString();
        } else {
            globalFont = "Default";
        }

        JsonObject background = viewTheme.get("backgroundColor").getAsJsonObject();
        backgroundColor = Config.jsonToColor(background);

        JsonObject searchBarTheme = themeJSObj.get("searchBarTheme").getAsJsonObject();
        JsonObject searchBarColor = searchBarTheme.get("tintColor").getAsJsonObject();
        searchBackgroundColor = Config.jsonToColor(searchBarColor);

        JsonObject navbarTheme = themeJSObj.get("navBarTheme").getAsJsonObject();
        JsonObject navbarColor = navbarTheme.get("tintColor").getAsJsonObject();
        navBarColor = Config.jsonToColor(navbarColor);

        JsonObject tableTheme = themeJSObj.get("tableTheme").getAsJsonObject();
        JsonObject textColor = tableTheme.get("sectionTextColor").getAsJsonObject();
        // The table's section text color becomes the inherited foregroundColor, while the cell's
        // textColor and detailTextColor below feed listHeaderColor and listTextColor.
        foregroundColor = Config.jsonToColor(textColor);

        JsonObject cellTheme = tableTheme.get("cellTheme").getAsJsonObject();
        JsonObject listBackground = cellTheme.get("backgroundColor").getAsJsonObject();
        listBackgroundColor = Config.jsonToColor(listBackground);

        JsonObject listAltBg = cellTheme.get("altBackgroundColor").getAsJsonObject();
        listAltBackgroundColor = Config.jsonToColor(listAltBg);

        JsonObject listHeader = cellTheme.get("textColor").getAsJsonObject();
        listHeaderColor = Config.jsonToColor(listHeader);

        JsonObject listText = cellTheme.get("detailTextColor").getAsJsonObject();
        listTextColor = Config.jsonToColor(listText);

        buttonTheme = ButtonTheme.parseFromJson(themeJSObj, config);

        navigationTheme = NavigationTheme.fromJson(themeJSObj);

        // icon is read from the top level of the config, not from the theme object, and logoIcon
        // keeps its empty default when the key is absent.
        JsonElement logoIconEl = jsonConfig.get("icon");
        if (logoIconEl != null) {
            logoIcon = logoIconEl.getAsString();
        }

    }

    public String getGlobalFont() {
        return globalFont;
    }

    public int getListBackgroundColor() {
        return listBackgroundColor;
    }

    public int getListAltBackgroundColor() {
        return listAltBackgroundColor;
    }

    public int getListHeaderColor() {
        return listHeaderColor;
    }

    public int getListTextColor() {
        return listTextColor;
    }

    public int getSearchBackgroundColor() {
        return searchBackgroundColor;
    }

    public ButtonTheme getButtonTheme() {
        return buttonTheme;
    }

    public NavigationTheme getNavigationTheme() {
        return navigationTheme;
    }
}
