/*
 * Turns the reply of a login-type call into either a parsed user or an error code and message for
 * the subclass. handleSyncLogin sorts the reply: a missing reply or an error reply goes straight
 * to onErrorResult. A valid body goes through parseResponse and parseUser, which map the JSON onto
 * UserLoginInfo with Gson. The listener is only stored here and handed to subclasses.
 */
package com.solrafen.snappii.ui;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.Utils;

/**
 * Reads the user document that login, sign-up and profile-update replies carry,
 * {"user":{"id":1,"name":..,"email":..,"memberId":..,"userGuid":..,"userType":..,"companyId":..,
 * "company":..,"activated":true,"externalSystemUser":false}}, and hands the user, or the error, to
 * the subclass.
 */
public abstract class BasicLoginResponseHandler {

    private static final String TAG = BasicLoginResponseHandler.class.getSimpleName();

    private final LoginResponseListener loginListener;

    public BasicLoginResponseHandler(LoginResponseListener loginListener) {
        this.loginListener = loginListener;
    }

    protected LoginResponseListener getLoginListener() {
        return loginListener;
    }

    abstract void onSuccessResult(UserLoginInfo userLoginInfo);

    abstract void onErrorResult(int errorCode, String errorMessage, Exception exception);

    /**
     * Handles the reply of a call made synchronously: an error reply goes to onErrorResult with the
     * server's code and message, a valid one is parsed.
     */
    public void handleSyncLogin(SyncCallResult result) {
        // With no reply, or with an error that is not an API exception, the code is 0 and the text
        // is the localized login error.
        if (result == null) {
            onErrorResult(0, defaultErrorMessage(), null);
        } else if (result.hasError()) {
            if (result.exception instanceof SnappiiApiException) {
                SnappiiApiException apiException = (SnappiiApiException) result.exception;
                Integer code = apiException.getSnappiiCode();
                // A null server code is reported as 0.
                onErrorResult(code != null ? code : 0, apiException.getSnappiiMessage(), apiException);
            } else {
                onErrorResult(0, defaultErrorMessage(), result.exception);
            }
        } else {
            parseResponse(result.validResponse);
        }
    }

    /**
     * A reply without a user with a positive id is an error.
     */
    protected void parseResponse(String response) {
        UserLoginInfo userInfo = null;
        try {
            userInfo = parseUser(response);
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't parse the login response", e);
        }
        // A user without a positive id, such as "id":0, counts as a failed login.
        if (userInfo == null || userInfo.getID() <= 0) {
            onErrorResult(0, defaultErrorMessage(), null);
        } else {
            onSuccessResult(userInfo);
        }
    }

    static UserLoginInfo parseUser(String response) {
        JsonElement root = new JsonParser().parse(response);
        if (!root.isJsonObject()) {
            return null;
        }
        JsonObject object = root.getAsJsonObject();
        // The user object is unwrapped when present; otherwise the top-level object itself is
        // mapped, so a bare user document also parses.
        if (object.has("user") && object.get("user").isJsonObject()) {
            object = object.getAsJsonObject("user");
        }
        return new Gson().fromJson(object, UserLoginInfo.class);
    }

    private static String defaultErrorMessage() {
        return Utils.getLocalString("errorMessageLogin",
                "Unable to login.  Please check that you have entered the correct email address and password");
    }

    public interface LoginResponseListener {
        void onLogin(UserLoginInfo userInfo);

        void onError();
    }
}
