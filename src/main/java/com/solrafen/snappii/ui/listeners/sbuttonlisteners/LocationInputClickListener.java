/*
 * Handles a tap on a location input: it hides the keyboard, asks the current LocationProvider
 * strategy to check location access, and offers a picker only after that check completes. An empty
 * input goes straight to LocationInActivity. A filled input first shows a dialog to choose a new
 * location or clear the value. The picker is started for a result, with a request code from
 * ActivityResultBus built from an SBundle that holds the control id and a result type tag. The
 * context must be an Activity, because it is cast to one both for the check and for starting the
 * picker.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;

import java.util.LinkedHashMap;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;

public class LocationInputClickListener implements Executor {
    public static final String TAG = LocationInputClickListener.class.getSimpleName();

    private final Context context;
    private final LocationInput locationInput;
    private final SLocationInputView inputView;

    public LocationInputClickListener(Context context, LocationInput locationInput,
            SLocationInputView inputView) {
        this.context = context;
        this.locationInput = locationInput;
        this.inputView = inputView;
    }


    public void execute() {
        Utils.hideKeyboard(context, inputView);
        // The picker opens only in doOnCompleted. If the location check ends with an error
        // instead, nothing is shown and the error is only logged.
        LocationProvider.getStrategy().checkLocation((Activity) context).doOnCompleted(new Action0() {
            @Override
            public void call() {
                // Emptiness is read when the check completes, not at tap time, so it reflects the
                // view at that moment.
                if (inputView.isEmpty()) {
                    selectLocation();
                } else {
                    editLocation();
                }
            }
        }).subscribe(Actions.empty(), new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Log.e(TAG, "Location check failed", e);
            }
        });
    }

    private void selectLocation() {
        SBundle sBundle = new SBundle(locationInput.getControlId());
        Intent intent = getIntentChooseLocation(sBundle);
        sendIntent(intent, sBundle);
    }

    private void editLocation() {
        // LinkedHashMap keeps insertion order, so the label array matches the dialog's item order,
        // and each localized label maps to a fixed action key. If the two labels were equal, they
        // would collapse into one entry and the dialog would show one item.
        final Map<String, String> actionList = new LinkedHashMap<>();
        actionList.put(Utils.getLocalString("getLocation", "Choose location"), "chooseLocation");
        actionList.put(Utils.getLocalString("clearButton"), "clearButton");

        final String[] items = actionList.keySet().toArray(new String[actionList.size()]);

        try {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row index; for example, 1 picks the second label, which
                    // resolves to "clearButton".
                    String item = actionList.get(items[which]);
                    onActionClick(item);
                }
            };

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setItems(items, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                        }
                    }).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Keys other than the two handled here fall through the switch and do nothing.
     */
    private void onActionClick(String action) {
        switch (action) {
            case "chooseLocation":
                selectLocation();
                break;
            case "clearButton":
                clear();
                break;
        }
    }

    private Intent getIntentChooseLocation(SBundle sBundle) {
        Intent intent = new Intent(context, LocationInActivity.class);

        // A non-null current value is sent as longitude and latitude extras, so the picker
        // receives the existing point; an empty input sends neither.
        SLocationValue value = inputView.getValue();

        if (value != null) {
            intent.putExtra("longitude", value.getLongitude());
            intent.putExtra("latitude", value.getLatitude());
        }
        // -1 is treated as no map type, so the extra is left out.
        if (inputView.getMapType() != -1) {
            intent.putExtra("mapType", inputView.getMapType());
        }
        // The tag is written before sendIntent generates the request code, so the bundle already
        // carries it when it is handed to ActivityResultBus.
        sBundle.getBundle().putString("activityResultType", "chooseLocation");

        return intent;
    }

    private void clear() {
        inputView.onClearInput();
    }

    private void sendIntent(Intent intent, SBundle sBundle) {
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }


}
