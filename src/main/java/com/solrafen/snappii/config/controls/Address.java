/*
 * Immutable value holding an address text and its latitude and longitude, set once in the
 * constructor and then only read.
 */
package com.solrafen.snappii.config.controls;

/**
 * A postal address of a business with its coordinates.
 */
public class Address {

    private final String text;
    private final double latitude;
    private final double longitude;

    public Address(String text, double latitude, double longitude) {
        this.text = text;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getText() {
        return text;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
