/*
 * Shows a business's reviews in a list, with an average rating bar and an add-review button.
 * Setting a business value reloads the reviews. Loading walks the server's pages, parses each
 * response and merges them into one result. The add button checks for a signed-in user: without
 * one it shows a one-button alert, and with one it opens a dialog fragment whose callback reloads
 * the list after a review is added.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ReviewArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddReviewFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;

import java.util.ArrayList;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {
    public static final String TAG = ReviewListView.class.getSimpleName();
    /**
     * These views are bound once in the constructor from the inflated layout.
     */
    ListView reviewListView;
    RatingBar averageRatingBar;
    TextView averageRatingLabel;
    Button addReviewButton;
    private SnappiiFrame frame;
    private String controlId;
    private SBusinessValue value;
    private NewSnappiiRequestor requestor;

    /**
     * The config control is fetched by the fixed id "review-list" and cast to ReviewListControl,
     * so the config must hold a control of that type under that id. Its id and frame are copied
     * onto the new view.
     */
    public static SView createView(Context context, NewSnappiiRequestor requestor) {
        ReviewListView view = new ReviewListView(context);
        final ReviewListControl reviewListControl = (ReviewListControl) SnappiiApplication.getConfig().getControlById("review-list");
        view.setControlId(reviewListControl.getControlId());
        view.setFrame(reviewListControl.getFrame());
        view.setRequestor(requestor);

        return view;
    }

    public ReviewListView(Context context) {
        super(context);
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below resolve within it. The list shows the empty view whenever its
        // adapter has no rows.
        LayoutInflater.from(context).inflate(R.layout.review_layout, this);
        reviewListView = (ListView) findViewById(R.id.review_list);
        reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));
        averageRatingBar = (RatingBar) findViewById(R.id.review_avg_rating);
        averageRatingLabel = (TextView) findViewById(R.id.review_avg_rating_txt);
        averageRatingLabel.setText(Utils.getLocalString("reviewAvgRating","Average rating:"));
        addReviewButton = (Button) findViewById(R.id.btn_add_review);
        addReviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
                // A null user and the shared EMPTY_USER marker both count as signed out; the
                // marker is compared by reference.
                if (userLoginInfo == null || userLoginInfo == UserLoginInfo.EMPTY_USER) {
                    // The user isn't signed in.  Show a warning.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                    alertDialogBuilder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                } else {
                    // This branch reads value without a null check, so a value with a business
                    // must already be set. The view's context must also be an Activity, because of
                    // the fragment manager cast below.
                    AddReviewFragment addReviewFragment = new AddReviewFragment();
                    addReviewFragment.setRequestor(requestor);
                    addReviewFragment.setBusiness(value.getBusiness());
                    addReviewFragment.setCallback(new Runnable() {

                        @Override
                        public void run() {
                            refreshReviewList();
                        }
                    });

                    addReviewFragment.show(((Activity) getContext()).getFragmentManager(), "add_review_fragment");
                }
            }
        });
    }

    @Override
    public SnappiiFrame getFrame() {
        return this.frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SBusinessValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessValue value) {
        this.value = value;
        // Every set reloads the reviews at once, and loading makes its network requests on the
        // calling thread.
        refreshReviewList();
    }

    /**
     * loadReviews returns null when the business has no address or the fetch throws; the list
     * then shows no reviews, as it does while no business is set.
     */
    private void refreshReviewList() {
        BusinessReviews reviews = value == null || value.getBusiness() == null ? null : loadReviews(value.getBusiness());
        if (reviews == null) {
            reviews = new BusinessReviews();
        }
        // A fresh adapter replaces the old one on each refresh rather than updating it in place.
        reviewListView.setAdapter(new ReviewArrayAdapter(getContext(), reviews.getReviews()));
        averageRatingBar.setRating((float) reviews.getAverageRating());
    }

    /**
     * Fetches through the shared requestor instance one page at a time, starting at page 0. Each
     * page's reviews are appended until their count reaches the reported total, and the average
     * and total come from the last page read. With a total of 25 and pages of 10, it reads pages
     * 0, 1 and 2 and stops at 25 reviews. Only the first address's coordinates are sent.
     */
    public static BusinessReviews loadReviews(Business business) {
        BusinessReviews result = null;
        // A business with no addresses returns null without making any request.
        if (!business.getAddresses().isEmpty()) {
            try {
                Address address = business.getAddresses().get(0);
                int pageNumber = 0;

                result = new BusinessReviews();
                result.setReviews(new ArrayList<>());
                do {
                    String response = NewSnappiiRequestor.getSharedInstance().getReviews(business.getName(), address.getLatitude(), address.getLongitude(), pageNumber);
                    BusinessReviews page = JsonResponseParser.parseReviews(response);
                    result.setAverageRating(page.getAverageRating());
                    result.setTotalReviews(page.getTotalReviews());
                    result.getReviews().addAll(page.getReviews());
                    pageNumber++;
                    // An empty page ends the list even when the total promises more.
                    if (page.getReviews().isEmpty()) {
                        break;
                    }
                } while (result.getTotalReviews() > result.getReviews().size());
            } catch (Exception e) {
                // If a fetch or parse throws after the first request has started, the reviews
                // gathered so far are returned rather than null.
                Log.e(TAG, "on load", e);
            }
        }
        return result;
    }

    @Override
    public String getControlId() {
        return this.controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;

    }

    /**
     * The listener is ignored, so this view never reports value changes.
     */
    @Override
    public void setSViewListener(SViewListener l) {
    }

    @Override
    public void setVisible(boolean b) {
        ViewUtils.setVisible(this, b);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

}
