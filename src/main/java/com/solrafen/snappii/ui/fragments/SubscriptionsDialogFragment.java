/*
 * Asks the user to buy a monthly or yearly subscription once free submissions run out, and hands
 * the choice to whatever listens on the default EventBus. The id of the control that opened the
 * dialog travels in a Bundle built by wrapControlIdParam. onCreate reads it from saved state or
 * arguments, and onSaveInstanceState writes it back so it survives recreation. Each button shows
 * only when PurchaseHelper gives it a label. A click posts a StartPurchaseEvent with the
 * configured product id, the "subs" type and the control id, then closes the dialog.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionsDialogFragment extends DialogFragment {

    /**
     * Id of the control the purchase belongs to; stays null when neither saved state nor arguments
     * carry it.
     */
    private String controlId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked before arguments, so a recreated dialog keeps the id it saved.
        if (savedInstanceState != null) {
            initControlIdFromBundle(savedInstanceState);
        } else {
            initControlIdFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_dialog, container);
        Button monthlySubscriptionButton = (Button) view.findViewById(R.id.monthlySubscription);
        Button yearlySubscriptionButton = (Button) view.findViewById(R.id.yearlySubscription);
        TextView messageTextView = (TextView) view.findViewById(R.id.subscriptionDescription);

        String purchaseDialogMessage = PurchaseHelper.getPurchaseDialogMessage();
        String purchaseDialogYearButtonLabel = PurchaseHelper.getPurchaseDialogYearButtonLabel();
        String purchaseDialogMonthButtonLabel = PurchaseHelper.getPurchaseDialogMonthButtonLabel();
        // An empty or null label hides the matching button, so the dialog can offer one plan,
        // both, or neither.
        if (StringUtils.isNotEmpty(purchaseDialogMonthButtonLabel)) {
            monthlySubscriptionButton.setText(purchaseDialogMonthButtonLabel);
        } else {
            monthlySubscriptionButton.setVisibility(View.GONE);
        }
        if (StringUtils.isNotEmpty(purchaseDialogYearButtonLabel)) {
            yearlySubscriptionButton.setText(purchaseDialogYearButtonLabel);
        } else {
            yearlySubscriptionButton.setVisibility(View.GONE);
        }

        getDialog().setTitle("Free submissions limit expired");
        messageTextView.setText(purchaseDialogMessage);

        // Product ids are read once when the view is built and captured by the click handlers
        // below.
        final PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        final String yearlySubscriptionProductId = purchaseConfig.getYearlySubscription();
        final String monthlySubscriptionProductId = purchaseConfig.getMonthlySubscription();
        monthlySubscriptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(monthlySubscriptionProductId, "subs", getControlId()));
                dismiss();
            }
        });

        yearlySubscriptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(yearlySubscriptionProductId, "subs", getControlId()));
                dismiss();
            }
        });

        return view;
    }
    /**
     * A null bundle falls back to the arguments; when both are missing, controlId keeps its
     * current value.
     */
    private void initControlIdFromBundle(Bundle bundle){
        if (bundle != null) {
            controlId =  bundle.getString(ARG_CONTROL_ID);
        } else if (getArguments()!=null) {
            controlId =  getArguments().getString(ARG_CONTROL_ID);
        }
    }

    private String getControlId() {
        return controlId;
    }

    /**
     * The id goes into outState before the superclass saves, under the same key that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        putControlIdToBundle(getControlId(), outState);
        super.onSaveInstanceState(outState);
    }

    private final static String ARG_CONTROL_ID = "controlId";

    private static void putControlIdToBundle(String controlId, Bundle outState) {
        outState.putString(ARG_CONTROL_ID, controlId);
    }

    /**
     * Builds a Bundle holding the id under the key that initControlIdFromBundle reads, for use as
     * this fragment's arguments.
     */
    public static Bundle wrapControlIdParam(String controlId){
        Bundle bundle = new Bundle();
        putControlIdToBundle(controlId, bundle);
        return bundle;
    }
}
