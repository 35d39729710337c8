package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * A dialog where the logged-in user rates a business and writes a review. The review is sent for
 * the business's first address; once the server took it the dialog closes and the callback runs.
 */
public class AddReviewFragment extends DialogFragment {

    private static final String TAG = AddReviewFragment.class.getSimpleName();

    private NewSnappiiRequestor requestor;
    private Business business;
    private Runnable callback;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add review"));
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        final RatingBar ratingBar = new RatingBar(getActivity());
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText text = new EditText(getActivity());
        text.setHint(Utils.getLocalString("reviewTextPlaceholder", "Your review"));
        text.setMinLines(3);
        layout.addView(text);

        final Button save = new Button(getActivity());
        save.setText(Utils.getLocalString("saveButton", "Save"));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingBar.getRating() <= 0 || StringUtils.isBlank(text.getText())) {
                    Toast.makeText(getActivity(), Utils.getLocalString("reviewNeededMessage", "Please rate and write your review."), Toast.LENGTH_LONG).show();
                    return;
                }
                save.setEnabled(false);
                sendReview(ratingBar.getRating(), text.getText().toString(), save);
            }
        });
        layout.addView(save);
        return layout;
    }

    private void sendReview(final float rating, final String text, final Button save) {
        if (business == null || business.getAddresses().isEmpty()) {
            Log.w(TAG, "No business address to review");
            save.setEnabled(true);
            return;
        }
        final Address address = business.getAddresses().get(0);
        final Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
        final NewSnappiiRequestor sender = requestor != null ? requestor : NewSnappiiRequestor.getSharedInstance();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String reply = sender.addReview(userId, rating, text, business.getName(),
                            address.getLatitude(), address.getLongitude());
                    return reply != null && JsonResponseParser.isAddReviewSuccess(reply);
                } catch (Exception e) {
                    Log.e(TAG, "Add review failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    dismissAllowingStateLoss();
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    save.setEnabled(true);
                    Toast.makeText(getActivity(), Utils.getLocalString("addReviewErrorMessage", "The review could not be added."), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
