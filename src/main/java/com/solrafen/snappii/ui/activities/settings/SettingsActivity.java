/*
 * Builds the settings screen entirely in code, with no layout file. The activity puts a
 * FrameLayout with id settings_container on screen, adds SettingsFragment to it on first creation,
 * and registers the receiver that places opened forms in that same container. The fragment
 * rebuilds its whole list in fill(), which reads AppPrefs and the current user. fill() runs when
 * the view is created, after an address is deleted, after logout, and on each user change posted
 * on the EventBus while the fragment is started.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.broadcastreceiver.SettingsBroadcastReceiver;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The settings screen opened from the action-bar menu: the user's preferences kept in AppPrefs
 * (use of the current location, distance unit, saved addresses) and the account (log in or sign
 * up through the app's login form, update the user, log out). The login form is opened by the
 * ACTION_OPEN_FORM local broadcast with its "controlId", which SettingsBroadcastReceiver turns
 * into the form's fragment in this screen.
 */
public class SettingsActivity extends Activity {

    /** Local broadcast asking the settings screen to show the form of the "controlId" extra. */
    public static final String ACTION_OPEN_FORM = "com.solrafen.snappii.SETTINGS_OPEN_FORM";

    /**
     * The array order is the button order. Each value is stored as is by setDistanceUnit, matched
     * case-insensitively against the stored unit, and used as a suffix for the label key, so
     * "Miles" looks up "distanceUnitMiles".
     */
    static final String[] DISTANCE_UNITS = {"Kilometers", "Miles"};

    /**
     * Stays null when onCreate returns early after the config check, which is why onDestroy tests
     * it before unregistering.
     */
    private SettingsBroadcastReceiver receiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config check ends the screen, nothing below runs: no content, no fragment and
        // no receiver.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        setTitle(Utils.getLocalString("settingsButton", "Settings"));
        final FrameLayout container = new FrameLayout(this);
        // The list fragment and the forms placed by the receiver both target this id, so the
        // container needs it before any transaction runs.
        container.setId(R.id.settings_container);
        setContentView(container);
        // After a recreation the fragment manager restores the existing list fragment, and adding
        // another here would stack a second list on top of it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_container, new SettingsFragment(), "settingsFragment")
                    .commit();
        }
        // a form shown here puts its own title on the action bar; back on the list, the list's title returns
        getFragmentManager().addOnBackStackChangedListener(() -> {
            // getActionBar() can be null under a theme without an action bar, so the title is
            // restored only when one exists.
            if (getFragmentManager().getBackStackEntryCount() == 0 && getActionBar() != null) {
                getActionBar().setTitle(getTitle());
            }
        });
        // The receiver gets the container id so the forms it opens replace or cover the list in
        // the same frame.
        receiver = new SettingsBroadcastReceiver(this, R.id.settings_container);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_OPEN_FORM));
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An entry on the back stack, such as a shown form, is popped first so Back returns to the
        // list. Only with an empty stack does the activity handle Back itself.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /** The list of settings. */
    public static class SettingsFragment extends Fragment {
        /**
         * Created in onCreateView and null before that. fill() and the event handler rely on it.
         */
        private LinearLayout list;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final ScrollView scroll = new ScrollView(getActivity());
            list = new LinearLayout(getActivity());
            list.setOrientation(LinearLayout.VERTICAL);
            final int padding = dp(16);
            list.setPadding(padding, padding, padding, padding);
            scroll.addView(list);
            // fill() needs list to exist, so it runs only after list is created and before the
            // view is returned.
            fill();
            return scroll;
        }

        @Override
        public void onStart() {
            super.onStart();
            // UserInfoChanged is received only between onStart and onStop.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /** The account part changes with the user. */
        public void onEventMainThread(final BusMessages.UserInfoChanged event) {
            // An event that arrives before the view exists is ignored, since there is no list to
            // fill yet.
            if (list != null) {
                fill();
            }
        }

        private void fill() {
            // Each call rebuilds every row from scratch with new listeners, so the list always
            // shows the current prefs and user.
            list.removeAllViews();
            final AppPrefs prefs = PreferenceManager.getAppPrefs();

            addHeader(Utils.getLocalString("locationSettingsTitle", "Location"));
            final CheckBox useLocation = new CheckBox(getActivity());
            useLocation.setText(Utils.getLocalString("useCurrentLocationLabel", "Use current location"));
            // The initial state is set before the listener is attached, so showing the saved value
            // does not write it back to the prefs.
            useLocation.setChecked(prefs.getUseCurrentLocation());
            useLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    PreferenceManager.getAppPrefs().setUseCurrentLocation(isChecked);
                }
            });
            list.addView(useLocation);

            addLabel(Utils.getLocalString("distanceUnitLabel", "Distance unit"));
            final RadioGroup units = new RadioGroup(getActivity());
            units.setOrientation(RadioGroup.HORIZONTAL);
            final String current = prefs.getDistanceUnit();
            for (final String unit : DISTANCE_UNITS) {
                final RadioButton button = new RadioButton(getActivity());
                // RadioGroup tracks its checked button by view id, so each generated button needs
                // its own id to keep only one checked.
                button.setId(View.generateViewId());
                button.setText(Utils.getLocalString("distanceUnit" + unit, unit));
                units.addView(button);
                // When the stored unit matches neither value, for example when it is null, no
                // button starts checked. As with the check box, setChecked runs before the
                // listener is attached.
                if (unit.equalsIgnoreCase(current)) {
                    button.setChecked(true);
                }
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        // Switching buttons also fires this listener with false on the button
                        // losing its check. Only the newly checked button writes its unit.
                        if (isChecked) {
                            PreferenceManager.getAppPrefs().setDistanceUnit(unit);
                        }
                    }
                });
            }
            list.addView(units);

            final List<Address> addresses = prefs.getAddresses();
            // The "Saved addresses" header appears only when at least one address is saved.
            if (!addresses.isEmpty()) {
                addHeader(Utils.getLocalString("savedAddressesTitle", "Saved addresses"));
                for (final Address address : addresses) {
                    addAddressRow(address);
                }
            }

            addAccount();
        }

        private void addAddressRow(final Address address) {
            final LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            final TextView text = new TextView(getActivity());
            final StringBuilder sb = new StringBuilder();
            // getMaxAddressLineIndex() is -1 for an address without lines, so the loop is skipped.
            // Null lines are skipped, and the separator goes only between present lines: "1 Main
            // St", null, "Springfield" gives "1 Main St, Springfield".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i) != null) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(address.getAddressLine(i));
                }
            }
            // With no address lines, the row falls back to the feature name.
            text.setText(sb.length() > 0 ? sb.toString() : address.getFeatureName());
            // A zero width with weight 1 lets the text take all the space the delete button, kept
            // at its natural size, leaves free.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final Button delete = new Button(getActivity());
            delete.setText(Utils.getLocalString("deleteButton", "Delete"));
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PreferenceManager.getAppPrefs().deleteAddress(address);
                    // The list is rebuilt so the row disappears. Deleting the last address also
                    // removes the header.
                    fill();
                }
            });
            row.addView(delete);
            list.addView(row);
        }

        private void addAccount() {
            final Config config = SnappiiApplication.getConfig();
            final UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
            // Anonymous users and the empty user count as logged out and get the login button
            // instead.
            final boolean loggedIn = user != null && !UserLoginInfo.EMPTY_USER.equals(user) && !user.isAnonymous();
            addHeader(Utils.getLocalString("accountSettingsTitle", "Account"));
            if (loggedIn) {
                // A null name becomes an empty string, and the email in parentheses is added only
                // when it is not blank.
                addLabel(StringUtils.defaultString(user.getName()) + (StringUtils.isNotBlank(user.getEmail())
                        ? " (" + user.getEmail() + ")" : ""));
                addButton(Utils.getLocalString("updateUserButton", "Update user"), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new UpdateUserFragment().show(getFragmentManager(), "update_user_fragment");
                    }
                });
                addButton(Utils.getLocalString("logoutButton", "Logout"), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        LoginUtils.logout();
                        // The list is redrawn at once so the login button replaces the account
                        // buttons.
                        fill();
                    }
                });
            } else if (config != null && StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                final String label = LoginUtils.isSignUpEnabled()
                        ? Utils.getLocalString("loginSignUpButton", "Login / Sign up")
                        : Utils.getLocalString("loginButton", "Login");
                addButton(label, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The activity's receiver picks this broadcast up and shows the login form
                        // in the settings container.
                        final Intent intent = new Intent(ACTION_OPEN_FORM);
                        intent.putExtra("controlId", config.getDefaultLoginFormId());
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                });
            }
        }

        private void addHeader(final String text) {
            final TextView header = new TextView(getActivity());
            header.setText(text);
            header.setTextSize(18f);
            // Top and bottom padding are in dp, so the spacing looks the same on every screen
            // density.
            header.setPadding(0, dp(16), 0, dp(4));
            list.addView(header);
        }

        private void addLabel(final String text) {
            final TextView label = new TextView(getActivity());
            label.setText(text);
            label.setPadding(0, dp(8), 0, dp(4));
            list.addView(label);
        }

        private void addButton(final String text, final View.OnClickListener listener) {
            final Button button = new Button(getActivity());
            button.setText(text);
            button.setOnClickListener(listener);
            list.addView(button);
        }

        private int dp(final int value) {
            // Converts dp to pixels with the screen density, rounded to the nearest pixel. At
            // density 2.75, dp(16) is 16 × 2.75 = 44 pixels.
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
