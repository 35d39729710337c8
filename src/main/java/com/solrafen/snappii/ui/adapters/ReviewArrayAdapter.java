package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.network.transferobjects.Review;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.List;

/**
 * Rows of a business's reviews: the author and date, the rating in stars and the text.
 */
public class ReviewArrayAdapter extends ArrayAdapter<Review> {

    public ReviewArrayAdapter(Context context, List<Review> reviews) {
        super(context, 0, reviews);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row = convertView != null ? (RowViews) convertView.getTag() : null;
        if (row == null) {
            row = new RowViews(getContext());
            convertView = row.layout;
        }
        Review review = getItem(position);
        String author = review.getUser() != null ? review.getUser().getName() : "";
        String date = review.getDate() != null ? review.getDate() : "";
        row.header.setText(author + (date.isEmpty() ? "" : "  " + date));
        row.rating.setRating(NumberUtils.toFloat(review.getRating(), 0f));
        row.text.setText(review.getText());
        return convertView;
    }

    private static class RowViews {
        final LinearLayout layout;
        final TextView header;
        final RatingBar rating;
        final TextView text;

        RowViews(Context context) {
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            header = new TextView(context);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            rating = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
            rating.setNumStars(5);
            rating.setIsIndicator(true);
            text = new TextView(context);
            layout.addView(header);
            layout.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(text);
            layout.setTag(this);
        }
    }
}
