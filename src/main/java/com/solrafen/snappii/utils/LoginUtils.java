/*
 * Static helpers for the signed-in user. loginUser and logout keep three copies of the user in
 * step: the application's in-memory user, the credentials provider's stored copy and a sticky
 * UserInfoChanged event on the default EventBus. The validation methods return a localized error
 * message, or an empty string on success, and check email first, then username, then password. The
 * last two methods write and read a UserLoginInfo through fixed SharedPreferences keys, so
 * renaming a key means changing it in both.
 */
package com.solrafen.snappii.utils;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.LogoutCommand;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoginUtils {
    public static final String TAG = LoginUtils.class.getSimpleName();

    private LoginUtils() {
    }

    public static void loginUser(UserLoginInfo loginInfo, String password) {
        // The application user is set first, so anything that reads it while handling the event
        // below already sees the new user.
        SnappiiApplication.getInstance().setUserInfo(loginInfo);
        UserCredentialsProvider userCredentialsProvider = SnappiiApplication.getInstance().getAppModule().getUserCredentialsProvider();
        userCredentialsProvider.storeUserInfo(loginInfo);

        // Because the event is sticky, subscribers that register later still get the most recent
        // user.
        EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(loginInfo));
    }

    /**
     * Does nothing when no user is set. The server request only logs its outcome, and the local
     * clearing below runs even if doLogout throws IOException.
     */
    public static void logout() {
        SnappiiApplication app = SnappiiApplication.getInstance();
        UserLoginInfo userInfo = app.getUserInfo();
        if (userInfo != null) {
            Config config = SnappiiApplication.getConfig();

            LogoutCommand request = new LogoutCommand
                    .Builder<>()
                    .setAppId(config.getAppId())
                    .setDeviceId(Utils.getDeviceId())
                    .setPlatform(2)
                    .setUserId(userInfo.getUserGuid())
                    .build();
            NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
            try {
                requestor.doLogout(request, new AsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, result);
                    }

                    @Override
                    public void onError(final Exception exception) {
                        Log.d(TAG, exception.getMessage());
                    }
                });
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
            // Local state is cleared after the request is issued, because the request still needs
            // the user's GUID.
            app.setUserInfo(null);
            UserCredentialsProvider userCredentialsProvider = app.getAppModule().getUserCredentialsProvider();
            userCredentialsProvider.clear();
            // Posts EMPTY_USER rather than null, so subscribers always get a non-null user object.
            EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        }
    }

    /**
     * True only when a config exists and its registration types contain exactly "general"
     * (case-sensitive). A null config or a null array gives false.
     */
    public static boolean isSignUpEnabled() {
        Config config = SnappiiApplication.getConfig();
        boolean res = false;
        if (config != null) {
            String[] regTypes = config.getRegistrationTypes();
            if (regTypes != null) {
                res = Arrays.asList(regTypes).contains("general");
            }
        }
        return res;
    }

    /**
     * Validate user credentials
     *
     * @return locale defined error message if validation not passed and empty string if passed
     */
    public static String validateUserCredentials(String email, String username, String password, String passwordVerify) {
        String message;
        // The verification mismatch is reported before any other check, and password must be
        // non-null here.
        if (!password.equals(passwordVerify)) {
            message = Utils.getLocalString("verifyPasswordMessage", "Your new password is not equal verification password.");
        } else {
            message = validateUserCredentials(email, username, password);
        }
        return message;
    }

    /**
     * Validate user credentials
     *
     * @return locale defined error message if validation not passed and empty string if passed
     */
    public static String validateUserCredentials(String email, String username, String password) {
        // The first failing check wins. Order: email format, non-blank username, non-blank
        // password, then a trimmed length of at least 8. Example: "  abc1234  " trims to 7
        // characters and so gets passwordLengthMessage.
        String message = validateUserEmail(email);
        if (message.isEmpty()) {
            if (username.trim().length() == 0) {
                message = Utils.getLocalString("userNeededMessage");
            } else {
                message = validatePasswordEntered(password);
                if (message.isEmpty() && password.trim().length() < 8) {
                    message = Utils.getLocalString("passwordLengthMessage");
                }
            }
        }
        return message;
    }

    /**
     * Validate user credentials
     *
     * @return locale defined error message if validation not passed and empty string if passed
     */
    public static String validateUserCredentials(String email, String password) {
        // The login variant has no username or minimum-length check.
        String message = validateUserEmail(email);
        if (message.isEmpty()) {
            message = validatePasswordEntered(password);
        }
        return message;
    }

    /**
     * Email validation
     *
     * @return message notifying about occurred validation error or empty string
     */
    public static String validateUserEmail(String email) {
        // matches() requires the whole string to be an address, so leading or trailing spaces fail
        // validation.
        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!isEmail) {
            return Utils.getLocalString("emailAddressNeededMessage");
        }
        return "";
    }

    /**
     * Password validation. Check empty state.
     *
     * @return  empty string or Error message if occurred
     */
    public static String validatePasswordEntered(String password) {
        String message = "";
        // A password made only of whitespace counts as empty.
        if (password.trim().length() == 0) {
            message = Utils.getLocalString("passwordNeededMessage");
        }
        return message;
    }

    /**
     * Checks whether the string contains any whitespace character.
     *
     * @param input String to check
     * @return true if a whitespace character was found
     */
    public static boolean hasSpaces(String input) {
        // The pattern is compiled on every call. find() stops at the first whitespace anywhere,
        // including tabs and newlines.
        Pattern p = Pattern.compile("\\s");
        Matcher m = p.matcher(input);
        boolean has = m.find();
        return has;
    }

    public static UserLoginInfo loginInfoFromPreferences(final SharedPreferences userPreferences) {
        UserLoginInfo uinfo = new UserLoginInfo();

        // Missing keys fall back to the defaults given here, and userid falls back to -1.
        uinfo.setEmail(userPreferences.getString("useremail", ""));
        uinfo.setId(userPreferences.getInt("userid", -1));
        uinfo.setName(userPreferences.getString("username", ""));
        uinfo.setMemberId(userPreferences.getString("memberid", ""));
        uinfo.setUserGuid(userPreferences.getString("userguid", ""));
        uinfo.setUserType(userPreferences.getString("usertype", ""));
        uinfo.setCompanyId(userPreferences.getString("companyId", ""));
        uinfo.setCompany(userPreferences.getString("company", ""));
        uinfo.setExternalSystemUser(userPreferences.getBoolean("externalSystemUser", false));

        // Any id of 0 or less, including a missing key, returns the shared EMPTY_USER instead of a
        // partly filled object.
        if (uinfo.getID() <= 0) {
            uinfo = UserLoginInfo.EMPTY_USER;
        }

        return uinfo;
    }

    public static void storeUserInfoToPreferences(final SharedPreferences userInfoPreferences, final UserLoginInfo loginInfo, final String password) {
        SharedPreferences.Editor editor = userInfoPreferences.edit();
        editor.putString("username", loginInfo.getName());
        editor.putInt("userid", loginInfo.getId());
        editor.putString("useremail", loginInfo.getEmail());
        // Removes any old "userpass" entry, so preferences written here hold no password entry.
        editor.remove("userpass");
        editor.putString("memberid", loginInfo.getMemberId());
        editor.putString("userguid", loginInfo.getUserGuid());
        editor.putString("usertype", loginInfo.getUserType());
        editor.putString("companyId", loginInfo.getCompanyId());
        editor.putString("company", loginInfo.getCompany());
        editor.putBoolean("externalSystemUser", loginInfo.isExternalSystemUser());

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
