/*
 * Holds one canvas's size, scaling, name and tab count read from JSON. parse fills every field
 * except navigationSettings, which must be assigned separately through its setter.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;

public class CanvasSettings {
    /**
     * The fields are boxed, so getWidth and getScaling throw a NullPointerException on an instance
     * that neither parse nor the setters have filled.
     */
    private Integer id;
    private Double height;
    private Double width;
    private Double scaling;
    private String name;
    private Integer tabCount;
    private NavigationSettings navigationSettings;

    /**
     * All six keys are required: a missing one makes get return null and the chained getAs call
     * throw, so no partly filled object is returned.
     */
    public static CanvasSettings parse(JsonObject canvasSettingsJsonObject) {
        CanvasSettings canvasSettings = new CanvasSettings();
        canvasSettings.setId(canvasSettingsJsonObject.get("id").getAsInt());
        canvasSettings.setHeight(canvasSettingsJsonObject.get("height").getAsDouble());
        canvasSettings.setWidth(canvasSettingsJsonObject.get("width").getAsDouble());
        canvasSettings.setScaling(canvasSettingsJsonObject.get("scaling").getAsDouble());
        canvasSettings.setName(canvasSettingsJsonObject.get("name").getAsString());
        canvasSettings.setTabCount(canvasSettingsJsonObject.get("tabCount").getAsInt());
        return canvasSettings;
    }

    public CanvasSettings() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    public void setScaling(double scaling) {
        this.scaling = scaling;
    }

    public double getScaling() {
        return scaling;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    public NavigationSettings getNavigationSettings() {
        return navigationSettings;
    }

    public void setNavigationSettings(NavigationSettings navigationSettings) {
        this.navigationSettings = navigationSettings;
    }
}
