package com.solrafen.snappii.application.live;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the server says about the user's own copy of a customizable app: its app id, the user's
 * type in it, whether the user owns it, whether it is a trial, whether it has a production
 * version, and whether it is active (the account's "active" flag and its expiry date).
 */
public class CustomizedAppInfo {
    /**
     * The pattern has no time zone, so fromJson sets UTC on the parser.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private long appDbId;
    private String userType;
    private boolean owner;
    private boolean trial;
    private boolean productionVersion;
    private boolean active;
    private Date expirationDate;

    /**
     * Reads "appDbId", "userType", "owner", "trial", "hasProductionVersion", "active" and
     * "expirationDate" (UTC, yyyy-MM-dd'T'HH:mm:ss).
     */
    public static CustomizedAppInfo fromJson(JsonObject json) throws ParseException {
        CustomizedAppInfo info = new CustomizedAppInfo();
        // A missing or JSON-null field takes the default: 0, null or false.
        info.appDbId = has(json, "appDbId") ? json.get("appDbId").getAsLong() : 0L;
        info.userType = has(json, "userType") ? json.get("userType").getAsString() : null;
        info.owner = has(json, "owner") && json.get("owner").getAsBoolean();
        info.trial = has(json, "trial") && json.get("trial").getAsBoolean();
        info.productionVersion = has(json, "hasProductionVersion") && json.get("hasProductionVersion").getAsBoolean();
        info.active = has(json, "active") && json.get("active").getAsBoolean();
        if (has(json, "expirationDate")) {
            // A new parser is made per call because SimpleDateFormat is not thread-safe. Locale.US
            // keeps parsing independent of the device's language.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A date not in the pattern throws ParseException to the caller, and no info is
            // returned.
            info.expirationDate = format.parse(json.get("expirationDate").getAsString());
        }
        return info;
    }

    private static boolean has(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element != null && !element.isJsonNull();
    }

    public long getAppDbId() {
        return appDbId;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean hasProductionVersion() {
        return productionVersion;
    }

    /**
     * Active while the account is active and its expiry date, if any, has not passed.
     */
    public boolean isActive() {
        // This compares with the device clock; an expiry date in the past, or exactly now, means
        // inactive.
        return active && (expirationDate == null || expirationDate.after(new Date()));
    }
}
