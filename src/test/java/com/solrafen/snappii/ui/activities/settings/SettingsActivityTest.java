package com.solrafen.snappii.ui.activities.settings;

import static com.solrafen.snappii.AppSteps.editText;
import static com.solrafen.snappii.AppSteps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.preferences.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen: preferences, an update of the profile, and from its login form a forgotten password and a login,
 * after which the form closes on the settings, under their own title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsActivityTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void preferencesProfileUpdateAndForgotPassword() throws Exception {
        // The seeded user's password is the current password the profile update must give.
        AppLauncher.backend.getProcessor().seed("{\"users\":[{\"email\":\"bo@example.com\",\"password\":\"secret123\",\"name\":\"Bo\"}]}");
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));
        UserLoginInfo user = new UserLoginInfo();
        user.setId(1);
        user.setName("Bo");
        user.setEmail("bo@example.com");
        // Sets the user as logged in directly instead of going through the login form.
        SnappiiApplication.getInstance().setUserInfo(user);

        // With a condition that is never true, runUntil just runs the app for the given time.
        system.runUntil(() -> false, 3000);
        // system.front is the activity in front; the settings item belongs to the main screen's
        // menu.
        system.front.findViewById(R.id.menu_settings).performClick();
        assertTrue("settings", system.runUntil(() -> system.front instanceof SettingsActivity, 20000));
        assertTrue("account", system.runUntil(() -> view(system, "Update user") != null, 20000));

        // preferences: current location and distance unit
        boolean useLocation = PreferenceManager.getAppPrefs().getUseCurrentLocation();
        view(system, "Use current location").performClick();
        // Clicking the row flips the stored preference.
        assertEquals(!useLocation, PreferenceManager.getAppPrefs().getUseCurrentLocation());
        view(system, "Miles").performClick();
        assertEquals("Miles", PreferenceManager.getAppPrefs().getDistanceUnit());

        // update user: the new name and password are saved and the user logged in with them
        view(system, "Update user").performClick();
        // The dialog fragment can exist before its view does, so both are waited for.
        assertTrue(system.runUntil(() -> dialog(system) != null && dialog(system).getView() != null, 10000));
        View form = dialog(system).getView();
        ((TextView) form.findViewById(R.id.txt_signup_username)).setText("Bo Brown");
        ((TextView) form.findViewById(R.id.txt_current_password)).setText("secret123");
        ((TextView) form.findViewById(R.id.txt_signup_password)).setText("newsecret1");
        ((TextView) form.findViewById(R.id.txt_signup_verify_password)).setText("newsecret1");
        // The current password must match the seeded one, and the new one is typed twice.
        form.findViewById(R.id.btn_save).performClick();
        // The new name shows in the app's user info once the backend accepts the update.
        assertTrue("profile updated", system.runUntil(() -> "Bo Brown".equals(SnappiiApplication.getInstance().getUserInfo().getName()), 20000));

        // log out there; the login form opens in the settings screen, and its button sends a new password
        view(system, "Logout").performClick();
        assertTrue(system.runUntil(() -> view(system, "Login / Sign up") != null, 10000));
        view(system, "Login / Sign up").performClick();
        assertTrue(system.runUntil(() -> view(system, "login_email") != null, 20000));
        // forgot password: a blank e-mail is refused with a prompt, a known one gets its password mailed
        system.runUntil(() -> false, 1000);
        view(system, "login_forgot").performClick();
        system.runUntil(() -> false, 1000);
        // A blank e-mail only prompts, and no mail is sent.
        assertEquals("Please enter your email address to get your password.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLauncher.backend.getProcessor().getOutbox().isEmpty());
        editText(view(system, "login_email")).setText("bo@example.com");
        system.runUntil(() -> false, 1000);
        view(system, "login_forgot").performClick();
        assertTrue("password mail sent", system.runUntil(() -> !AppLauncher.backend.getProcessor().getOutbox().isEmpty(), 20000));
        // The first mail in the outbox goes to the given address.
        assertEquals("bo@example.com", AppLauncher.backend.getProcessor().getOutbox().get(0).get("to").getAsString());

        // logged in there with the mailed password, the login form closes on the settings, which name the user under their own title
        editText(view(system, "login_password")).setText(AppLauncher.backend.getProcessor().getOutbox().get(0).get("text").getAsString());
        // The mailed text in full is used as the password.
        system.runUntil(() -> false, 1000);
        // "Log in" is searched under the content view only, not the whole window.
        find(system.front.findViewById(android.R.id.content), "Log in").performClick();
        assertTrue("settings list", system.runUntil(() -> view(system, "Bo Brown (bo@example.com)") != null
                && view(system, "login_email") == null, 10000));
        // After the login form closes, the title is Settings again.
        assertEquals("Settings", String.valueOf(system.front.getActionBar().getTitle()));
    }

    /**
     * Finds a view by its text or its id name anywhere in the front activity's window.
     */
    private static View view(SystemDriver system, String textOrId) {
        return find(system.front.getWindow().getDecorView(), textOrId);
    }

    private static DialogFragment dialog(SystemDriver system) {
        return (DialogFragment) system.front.getFragmentManager().findFragmentByTag("update_user_fragment");
    }
}
