package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.config.Config;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers used all over the app: device identity, localized strings, connectivity, keyboard,
 * notifications and currency text.
 */
public class Utils {
    private static final String TAG = Utils.class.getName();

    private static final String DEVICE_PREFS = "snappiiDevice";
    private static final String DEVICE_ID_KEY = "deviceId";

    /** Device type of phones; it is also the index of the phone config in Config.configFiles. */
    public static final int DEVICE_TYPE_PHONE = 0;
    /** Device type of tablets; the index of the tablet config in Config.configFiles. */
    public static final int DEVICE_TYPE_TABLET = 1;

    /**
     * Cached for the life of the process once a real id is found.
     */
    private static String deviceId;

    private Utils() {
    }

    /** A new random GUID string. */
    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The id of this device: the platform's ANDROID_ID, or, where there is none, a GUID made once
     * and kept in the preferences.
     */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            final Context context = SnappiiApplication.getContext();
            String id = null;
            if (context != null) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A blank ANDROID_ID falls back to the GUID kept in the preferences, so the id
                // survives restarts.
                if (StringUtils.isBlank(id)) {
                    final SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
                    id = prefs.getString(DEVICE_ID_KEY, null);
                    if (id == null) {
                        id = guid();
                        // apply writes in the background; the id is returned at once.
                        prefs.edit().putString(DEVICE_ID_KEY, id).apply();
                    }
                }
            }
            // Without a context the GUID is not cached, so each call returns a different id until
            // a context exists.
            if (id == null) {
                return guid();
            }
            deviceId = id;
        }
        return deviceId;
    }

    /**
     * 1 on a tablet (large screen), else 0. The value indexes Config.configFiles, so a tablet gets
     * 0 when there is no tablet entry.
     */
    public static int getDeviceType() {
        final Context context = SnappiiApplication.getContext();
        int type = DEVICE_TYPE_PHONE;
        if (context != null) {
            final Configuration configuration = context.getResources().getConfiguration();
            final int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // >= LARGE also takes XLARGE. A smallest width of 600dp or more counts as a tablet
            // whatever the layout size says.
            if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE || configuration.smallestScreenWidthDp >= 600) {
                type = DEVICE_TYPE_TABLET;
            }
        }
        // Keeps the type a valid index into configFiles.
        if (Config.configFiles == null || type >= Config.configFiles.size()) {
            type = DEVICE_TYPE_PHONE;
        }
        return type;
    }

    /**
     * The localized text for the key: the app's localizations first, then a string resource of
     * that name; the key itself when neither has it.
     */
    public static String getLocalString(final String key) {
        final String value = findLocalString(key);
        // A missing key gives the key back, but a null key gives null.
        return value != null ? value : key;
    }

    /** The localized text for the key, else the given default, formatted with the arguments. */
    public static String getLocalString(final String key, final String defaultValue, final Object... formatArgs) {
        String value = findLocalString(key);
        if (value == null) {
            value = defaultValue;
        }
        return format(value, formatArgs);
    }

    /** The localized text for the key, else the string resource, formatted with the arguments. */
    public static String getLocalString(final Context context, final String key, final int defaultResId, final Object... formatArgs) {
        String value = findLocalString(key);
        if (value == null) {
            value = context.getString(defaultResId);
        }
        return format(value, formatArgs);
    }

    private static String format(final String value, final Object... formatArgs) {
        // Without arguments the text is returned unformatted, so a lone "%" in it cannot throw.
        if (value == null || formatArgs == null || formatArgs.length == 0) {
            return value;
        }
        try {
            return String.format(value, formatArgs);
        } catch (final RuntimeException e) {
            Log.w(TAG, "Can't format '" + value + "'", e);
            return value;
        }
    }

    private static String findLocalString(final String key) {
        if (key == null) {
            return null;
        }
        final SnappiiApplication app = SnappiiApplication.getInstance();
        if (app != null) {
            final LocalizationProvider provider = app.getLocalizationProvider();
            if (provider != null) {
                final String value = provider.getString(key);
                if (value != null) {
                    return value;
                }
            }
        }
        final Context context = SnappiiApplication.getContext();
        if (context != null) {
            final int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            // getIdentifier returns 0 when no such string resource exists.
            if (id != 0) {
                return context.getString(id);
            }
        }
        return null;
    }

    /**
     * When the app config is gone (the process was restarted under a recreated activity), starts
     * the app again from its launcher and finishes the activity; returns true then.
     */
    public static boolean checkConfigAndGoodbye(final Activity activity) {
        if (SnappiiApplication.getConfig() != null) {
            return false;
        }
        final Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null) {
            // With NEW_TASK, CLEAR_TASK drops the old task, so the app starts fresh from its
            // launcher activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launch);
        }
        // The activity finishes even when there is no launch intent.
        activity.finish();
        return true;
    }

    public static void hideKeyboard(final Context context, final View view) {
        if (context == null || view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void cancelNotification(final Context context, final int notificationId) {
        // The context must not be null.
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /** True when the device has a connected network. */
    public static boolean isConnected() {
        final Context context = SnappiiApplication.getContext();
        if (context == null) {
            return false;
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Null when there is no active network.
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The label of the installed package, or the package name when it can't be read. */
    public static String getApplicationName(final Context context, final String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            final ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            final CharSequence label = pm.getApplicationLabel(info);
            return label != null ? label.toString() : packageName;
        } catch (final PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * A plain decimal string ("1234.5") as currency text of the default locale ("$1,234.50");
     * text that is not a number comes back as it is.
     */
    public static String convertBigDecimalToCurrency(final String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            // The text is normalized first, so currency text works too. "" makes BigDecimal throw,
            // and the input is then returned as it is.
            final BigDecimal number = new BigDecimal(getBigDecimalFromCurrency(value));
            return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(number);
        } catch (final RuntimeException e) {
            return value;
        }
    }

    /**
     * Currency text back to a plain decimal string: "$1,234.50" gives "1234.50". Text with no
     * digits gives "".
     */
    public static String getBigDecimalFromCurrency(final String value) {
        if (value == null) {
            return "";
        }
        final NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Used when the currency format is not a DecimalFormat.
        char decimalSeparator = '.';
        char groupingSeparator = ',';
        if (currency instanceof DecimalFormat) {
            decimalSeparator = ((DecimalFormat) currency).getDecimalFormatSymbols().getMonetaryDecimalSeparator();
            groupingSeparator = ((DecimalFormat) currency).getDecimalFormatSymbols().getGroupingSeparator();
        }
        final StringBuilder sb = new StringBuilder();
        // A minus sign anywhere, or a pair of parentheses, marks the amount negative: "($5.00)"
        // gives "-5.00".
        boolean negative = value.contains("-") || (value.contains("(") && value.contains(")"));
        boolean hasSeparator = false;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            } else if ((c == decimalSeparator || (c == '.' && groupingSeparator != '.')) && !hasSeparator) {
                sb.append('.');
                hasSeparator = true;
            }
        }
        // "." alone gives "".
        if (sb.length() == 0 || (sb.length() == 1 && hasSeparator)) {
            return "";
        }
        // ".5" becomes "0.5".
        if (sb.charAt(0) == '.') {
            sb.insert(0, '0');
        }
        return (negative ? "-" : "") + sb.toString();
    }
}
