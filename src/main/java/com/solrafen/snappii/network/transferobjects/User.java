/*
 * Holds an author's id, name, e-mail and location name, all as text; XmlNodes.user fills it from a
 * user element and leaves a field null when its element is absent.
 */
package com.solrafen.snappii.network.transferobjects;

import java.io.Serializable;

/**
 * The author of a review, question or response, as the backend describes them.
 */
public class User implements Serializable {

    /**
     * Fixed so serialized users stay readable after recompiling; it also matters because
     * questions, responses and reviews serialize their User.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String email;
    private String locationName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

}
