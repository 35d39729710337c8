/*
 * Drives the app under Robolectric through SystemDriver, which finds views by control id, types
 * and taps. After each step the test polls runUntil until the expected screen or account state
 * appears, and fails once the time runs out. The account state is read from SnappiiApplication's
 * user info, which equals EMPTY_USER after the refused sign-up and after logout.
 * AppLauncher.startStandIns runs once before the class and stopStandIns once after it, so every
 * request in the test goes to what they start. The last step checks the server side through
 * NewSnappiiRequestor directly instead of the screens.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.SystemDriver;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up (a too-short password refused), log out, log in and remove the account, through the app's login forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginUtilsTest {
    private static final String EMAIL = "ann@example.com";
    /**
     * Eight characters, so it passes the length rule that refuses the seven-character "short12"
     * below.
     */
    private static final String PASSWORD = "secret123";

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void signUpLogOutLogInAndRemoveAccount() throws Exception {
        final SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000));

        // the action bar's login item opens the default login form, which leads to sign-up
        system.front.findViewById(R.id.menu_login).performClick();
        assertTrue(system.runUntil(() -> system.view("login_to_signup") != null, 20000));
        system.view("login_to_signup").performClick();
        assertTrue(system.runUntil(() -> system.view("signup_password") != null, 20000));
        system.type("signup_name", "Ann");
        system.type("signup_email", EMAIL);
        system.type("signup_password", "short12");
        // A condition that never holds makes runUntil just run the app for the given time, letting
        // the last typed field settle before submitting; its false result is ignored.
        system.runUntil(() -> false, 1000);
        submit(system, "Sign up");

        // a password under 8 characters is refused with the login rules' message
        assertTrue("refused", system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        // The refusal is a platform AlertDialog, so its shadow exposes the title and message for
        // comparison with the app's string resources.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(refusal.getContext().getString(R.string.formSubmissionErrorTitle), shadowOf(refusal).getTitle().toString());
        assertEquals(refusal.getContext().getString(R.string.passwordLengthMessage), shadowOf(refusal).getMessage().toString());
        // Closing the dialog leaves the sign-up unfinished: nobody may be logged in at this point.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(UserLoginInfo.EMPTY_USER, user());

        system.type("signup_password", PASSWORD);
        system.runUntil(() -> false, 1000);
        submit(system, "Sign up");
        // A successful sign-up also logs the user in, so the email appears in the user info
        // without a separate login step.
        assertTrue("signed up and logged in", system.runUntil(() -> EMAIL.equals(user().getEmail()), 30000));
        assertEquals("Ann", user().getName());

        // log out: the credentials are cleared and the app reloads from the splash screen
        assertTrue(system.runUntil(() -> system.front.findViewById(R.id.menu_logout) != null, 30000));
        system.front.findViewById(R.id.menu_logout).performClick();
        // Both conditions are needed: the cleared user shows the credentials went, and the login
        // menu item shows the app came back after the reload.
        assertTrue("logged out", system.runUntil(() -> UserLoginInfo.EMPTY_USER.equals(user())
                && system.front.findViewById(R.id.menu_login) != null, 30000));
        // the splash screens of both loads (never paused here) each start the main screen
        system.runUntil(() -> false, 3000);

        // log in with the new account through the login form
        system.front.findViewById(R.id.menu_login).performClick();
        assertTrue(system.runUntil(() -> system.view("login_password") != null, 20000));
        system.type("login_email", EMAIL);
        system.type("login_password", PASSWORD);
        system.runUntil(() -> false, 1000);
        submit(system, "Log in");
        assertTrue("logged in", system.runUntil(() -> EMAIL.equals(user().getEmail()), 30000));

        // remove the account: the server no longer knows the user
        assertTrue(NewSnappiiRequestor.getSharedInstance().removeUser(null).contains("Success"));
        // A direct login with the same credentials, outside the forms, with app database id 1001
        // and device id d.
        UserLoginCommand login = new UserLoginCommand.Builder(EMAIL, PASSWORD).setAppDbId("1001").setDeviceId("d").build();
        SyncCallResult result = NewSnappiiRequestor.getSharedInstance().doUserLogin(login, null);
        // The failure comes back inside the result's exception field rather than being thrown; the
        // test expects Snappii code 30 there.
        assertEquals(Integer.valueOf(30), ((SnappiiApiException) result.exception).getSnappiiCode());
    }

    /** Taps the form's submit button (the toolbar title may carry the same text). */
    private static void submit(SystemDriver system, String label) {
        // Searches from the window's decor view, so the whole window is covered, not only the
        // activity's content view.
        submit(system.front.getWindow().getDecorView(), label);
    }

    /**
     * Walks the whole view tree depth first and clicks each Button whose text equals the label.
     * Unlike FormScreen.find, it keeps going after a match.
     */
    private static void submit(View view, String label) {
        // Only Button instances match, so a toolbar title with the same text is passed over; the
        // full text must equal the label.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                submit(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    /**
     * Fails the test at once if there is no user info object, so callers can read its fields
     * directly; logged out means EMPTY_USER, not null.
     */
    private static UserLoginInfo user() {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        assertNotNull(info);
        return info;
    }
}
