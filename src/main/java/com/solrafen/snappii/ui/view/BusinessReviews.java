package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.network.transferobjects.Review;

import java.util.ArrayList;

/**
 * A business's reviews as loaded so far, with the total the server has and their average rating.
 */
public class BusinessReviews {

    /**
     * May be larger than the size of reviews, which holds only the reviews loaded so far.
     */
    private int totalReviews;
    private double averageRating;
    private ArrayList<Review> reviews = new ArrayList<>();

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    /**
     * The list itself, not a copy: changes to it change this object.
     */
    public ArrayList<Review> getReviews() {
        return reviews;
    }

    public void setReviews(ArrayList<Review> reviews) {
        this.reviews = reviews;
    }
}
