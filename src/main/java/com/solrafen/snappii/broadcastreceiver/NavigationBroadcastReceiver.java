/*
 * Receives a broadcast that describes a form navigation step and swaps a new FormFragment into the
 * container the intent names. It copies the control id, the from/to navigation actions, the
 * direction and optional result and start bundles from the intent extras into the fragment's
 * arguments. It then posts a sticky FormStackChanged event and replaces the container's fragment,
 * choosing the slide animation by direction. The activity is held weakly, and nothing is replaced
 * once it has been collected or is finishing.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class NavigationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = FormFragment.class.getName();
    /**
     * Weak so a registered receiver does not keep the activity alive; it is re-checked on every
     * broadcast.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public NavigationBroadcastReceiver(Activity fragmentActivity) {
        super();
        fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int containerId = intent.getIntExtra("containerId", 0);
        // An intent without "containerId" falls back to 0, and the whole broadcast is then
        // ignored.
        if(containerId != 0) {
            String id = intent.getStringExtra("controlId");
            // A missing direction defaults to 0, which selects the default animation below.
            int navigationDirection = intent.getIntExtra("navigationDirection", 0);
            FormManager.NavigationAction actionFrom = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_from");
            FormManager.NavigationAction actionTo = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_to");
            Fragment fragment = new FormFragment();

            Bundle args = new Bundle();
            args.putString("controlId", id);
            args.putSerializable("action_from", actionFrom);
            args.putSerializable("action_to", actionTo);
            args.putInt("navigationDirection", navigationDirection);

            // The returned start extras are copied only together with a result value; without
            // "resultValue" they are dropped even if present.
            if (intent.hasExtra("resultValue")) {
                SFormValue formResult = (SFormValue)intent.getSerializableExtra("resultValue");
                args.putSerializable("formResult", formResult);

                //adding extras from start
                if(intent.hasExtra("return_start_extras")){
                    Bundle extras = intent.getBundleExtra("return_start_extras");
                    args.putBundle("returned_start_arguments", extras);
                }
            }

            //adding extras passed at start
            if(intent.hasExtra("start_extras")){
                Bundle extras = intent.getBundleExtra("start_extras");
                args.putBundle("start_arguments", extras);
            }

            fragment.setArguments(args);
            if(fragmentActivityRef.get()!=null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if(!fragmentActivity.isFinishing()) {

                    // The sticky event is posted before the transaction is built, so it is sent
                    // even if the commit below throws.
                    EventBus.getDefault().postSticky(new BusMessages.FormStackChanged());
                    try {
                        FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // For example, -1 slides the new form in from the left, while 1, 0 or any
                        // other value slides it in from the right.
                        switch (navigationDirection) {
                            case -1:
                                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                                break;
                            case 1:
                                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                                break;
                            default:
                                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        }
                        // The old fragment is replaced without being added to the back stack, so
                        // back does not return to it through this transaction.
                        ft.replace(containerId, fragment, "mainFragment");

                        ft.commit();
                    } catch (Exception e) {
                        // Any failure while building or committing is only logged, and the
                        // container keeps its current fragment.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
