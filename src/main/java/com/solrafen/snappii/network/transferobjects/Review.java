/*
 * Holds one review of a business, with its date and rating kept as text and its author as a User.
 */
package com.solrafen.snappii.network.transferobjects;

import java.io.Serializable;

/**
 * One user review of a business.
 */
public class Review implements Serializable {

    /**
     * Fixed so serialized reviews stay readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String date;
    private String rating;
    private String text;
    private User user;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
