package com.solrafen.snappii.values;

/**
 * A place: its coordinates, its address (the description) and the path of a map picture of it.
 * Submit and data-source writes send the coordinates as "latitude,longitude".
 */
public class SLocationValue extends SValue {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private String description;
    private String path;

    public SLocationValue() {
    }

    /**
     * Going through the setters marks the location as not empty.
     */
    public SLocationValue(double latitude, double longitude, String description) {
        setLatitude(latitude);
        setLongitude(longitude);
        this.description = description;
    }

    /** A location with no coordinates. */
    public static SLocationValue createEmpty() {
        SLocationValue value = new SLocationValue();
        value.setEmpty(true);
        return value;
    }

    public double getLatitude() {
        return latitude;
    }

    /** Sets the latitude; a location with coordinates is not empty. */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
        // Any set coordinate, even 0, makes the value non-empty, because 0 is a real place.
        setEmpty(false);
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        setEmpty(false);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The address when there is one, otherwise the coordinates. */
    @Override
    public String getTextValue() {
        if (description != null && !description.trim().isEmpty()) {
            return description;
        }
        // Falls back to the coordinates, or to "" when the location is empty.
        return toString();
    }

    /** Text (e.g. from a formula or a data-source field) sets the address; emptiness follows the coordinates. */
    @Override
    public void setTextValue(String textValue) {
        this.description = textValue;
    }

    @Override
    public String toString() {
        // Uses Java's text for doubles, so latitude 51.5 and longitude -0.12 give "51.5,-0.12".
        return isEmpty() ? "" : latitude + "," + longitude;
    }

}
