/*
 * Holds settings for a location input: parameter names for latitude, longitude, address and map
 * image, an include-map-image flag, a boolean default flag, and separate field ids for location,
 * address and map image. No JSON is parsed here; every value comes in through setters. getFieldId
 * returns the location field id, so callers that see only HasFieldId get that id and not the
 * address or image ids.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class LocationInput extends FormInput implements HasFieldId {
    /**
     * Parameter names start as "" rather than null, so a name that was never set reads as empty.
     */
    private String latitudeParameterName = "";
    private String longitudeParameterName = "";
    private String addressParameterName= "";
    private String mapImageParameterName = "";
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Unlike the string defaults of other inputs, the default here is only a boolean flag, false
     * until setDefaultValue is called.
     */
    private boolean defaultValue;
    private boolean includeMapImage;

    /**
     * All three field ids start as FieldId.EMPTY, so getFieldId returns EMPTY until
     * setLocationFieldId is called.
     */
    private FieldId locationFieldId = FieldId.EMPTY;
    private FieldId addressFieldId = FieldId.EMPTY;
    private FieldId mapImageFieldId = FieldId.EMPTY;

    public LocationInput() {
        super();
    }

    public LocationInput(SnappiiButton button) {
        super(button);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId fieldId) {
        this.locationFieldId = fieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(FieldId addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }

    public void setMapImageFieldId(FieldId mapImageFieldId) {
        this.mapImageFieldId = mapImageFieldId;
    }

    public void setLatitudeParameterName(String latitudeParameterName) {
        this.latitudeParameterName = latitudeParameterName;
    }

    public String getLatitudeParameterName() {
        return latitudeParameterName;
    }

    public void setLongitudeParameterName(String longitudeParameterName) {
        this.longitudeParameterName = longitudeParameterName;
    }

    public String getLongitudeParameterName() {
        return longitudeParameterName;
    }

    public void setAddressParameterName(String addressParameterName) {
        this.addressParameterName = addressParameterName;
    }

    public String getAddressParameterName() {
        return addressParameterName;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setMapImageParameterName(String mapImageParameterName) {
        this.mapImageParameterName = mapImageParameterName;
    }

    public String getMapImageParameterName() {
        return mapImageParameterName;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public FieldId getFieldId() {
        return getLocationFieldId();
    }
}
