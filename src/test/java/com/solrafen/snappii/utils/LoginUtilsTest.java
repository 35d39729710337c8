package com.solrafen.snappii.utils;

import static com.solrafen.snappii.AppSteps.editText;
import static com.solrafen.snappii.AppSteps.find;
import static com.solrafen.snappii.AppSteps.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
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

/** J39 sign up, J37 log out, J36 log in and J39 remove account, through the app's login forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginUtilsTest {
    private static final String EMAIL = "ann@example.com";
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
        org.robolectric.shadows.ShadowLog.stream = System.out; // TEMP
        final Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 600000);
        final View root = main.getWindow().getDecorView();

        // the action bar's login item opens the default login form, which leads to sign-up
        main.findViewById(R.id.menu_login).performClick();
        assertTrue(runUntil(() -> find(root, "login_to_signup") != null, 20000));
        find(root, "login_to_signup").performClick();
        assertTrue(runUntil(() -> find(root, "signup_password") != null, 20000));
        editText(find(root, "signup_name")).setText("Ann");
        editText(find(root, "signup_email")).setText(EMAIL);
        editText(find(root, "signup_password")).setText(PASSWORD);
        runUntil(() -> false, 1000);
        submit(root, "Sign up");
        assertTrue("signed up and logged in", runUntil(() -> EMAIL.equals(user().getEmail()), 30000));
        assertEquals("Ann", user().getName());

        // log out: the credentials are cleared
        assertTrue(runUntil(() -> main.findViewById(R.id.menu_logout) != null, 10000));
        main.findViewById(R.id.menu_logout).performClick();
        assertTrue("logged out", runUntil(() -> UserLoginInfo.EMPTY_USER.equals(user()), 10000));

        // log in with the new account through the login form
        main.findViewById(R.id.menu_login).performClick();
        assertTrue(runUntil(() -> find(root, "login_password") != null, 20000));
        editText(find(root, "login_email")).setText(EMAIL);
        editText(find(root, "login_password")).setText(PASSWORD);
        runUntil(() -> false, 1000);
        submit(root, "Log in");
        assertTrue("logged in", runUntil(() -> EMAIL.equals(user().getEmail()), 30000));

        // remove the account: the server no longer knows the user
        assertTrue(NewSnappiiRequestor.getSharedInstance().removeUser(null).contains("Success"));
        UserLoginCommand login = new UserLoginCommand.Builder(EMAIL, PASSWORD).setAppDbId("1001").setDeviceId("d").build();
        SyncCallResult result = NewSnappiiRequestor.getSharedInstance().doUserLogin(login, null);
        assertEquals(Integer.valueOf(30), ((SnappiiApiException) result.exception).getSnappiiCode());
    }

    /** Taps the form's submit button (the toolbar title may carry the same text). */
    private static void submit(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                submit(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    private static UserLoginInfo user() {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        assertNotNull(info);
        return info;
    }
}
