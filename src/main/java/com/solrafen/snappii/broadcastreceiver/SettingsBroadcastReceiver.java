/*
 * Opens a login/signup form in a fixed container when a broadcast names a control that the app
 * configuration resolves to a LoginControl. The container id comes from the constructor, and the
 * activity is held weakly and checked before each transaction. The replacement goes onto the back
 * stack, so back restores the previous settings fragment.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;

import java.lang.ref.WeakReference;

public class SettingsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SettingsBroadcastReceiver.class.getName();
    /**
     * Set once at construction and used as the target of every transaction this receiver makes.
     */
    private int containerId;
    private WeakReference<Activity> fragmentActivityRef;

    public SettingsBroadcastReceiver(Activity fragmentActivity, int containerId) {
        super();
        this.containerId = containerId;
        fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("controlId");
        // A null lookup result fails instanceof, so unknown ids and non-login controls are
        // ignored.
        if(SnappiiApplication.getConfig().getControlById(id) instanceof LoginControl) {

            Fragment fragment = CustomLoginSignupFormFragment.create(id);
            if(fragmentActivityRef.get()!=null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if(!fragmentActivity.isFinishing()) {
                    try {
                        FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();

                        // the back stack entry is named after the fragment being replaced, if any
                        Fragment currentFragment = fragmentManager.findFragmentByTag("settingsFragment");
                        String backStackTag;
                        if(currentFragment!=null){
                            backStackTag = currentFragment.getClass().getName();
                        }else{
                            // If no fragment is tagged "settingsFragment" yet, the entry takes the
                            // new fragment's class name instead.
                            backStackTag = fragment.getClass().getName();
                        }

                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);

                        // Recording the transaction on the back stack lets the back key undo this
                        // replacement.
                        ft.addToBackStack(backStackTag);
                        ft.replace(containerId, fragment, "settingsFragment");
                        ft.commit();

                    } catch (Exception e) {
                        // Errors are logged and swallowed, leaving the current fragment in place.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
