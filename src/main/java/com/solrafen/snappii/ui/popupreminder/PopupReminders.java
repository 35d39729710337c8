/*
 * Decides which configured start-up messages are due and shows each one as an alert dialog. A
 * start counter and per-message shown flags are kept in private shared preferences. init must run
 * first on each start: it parses the settings and increments the counter. showReminders then asks
 * getDueMessages for the due list and records each message it shows.
 */
package com.solrafen.snappii.ui.popupreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pops up the app's start messages. Each start of the main screen counts; a message with
 * frequency N comes on every N-th start, one with frequency 0 only the first time.
 */
public class PopupReminders {
    private static final String PREFERENCES = "popupReminders";
    private static final String STARTS = "starts";

    /**
     * Null until init runs; until then getDueMessages returns no messages.
     */
    private static PopupMessageSettings settings;

    private PopupReminders() {
    }

    /**
     * Takes the app's settings and counts a start.
     */
    public static synchronized void init(JsonObject popupMessageSettings) {
        settings = PopupMessageSettings.fromJson(popupMessageSettings);
        SharedPreferences preferences = getPreferences();
        // The counter is read and written back plus one, so the first start stores 1.
        preferences.edit().putInt(STARTS, preferences.getInt(STARTS, 0) + 1).apply();
    }

    public static synchronized void showReminders(Activity activity) {
        List<PopupMessageSettings.PopupMessage> due = getDueMessages();
        SharedPreferences preferences = getPreferences();
        for (PopupMessageSettings.PopupMessage message : due) {
            // The flag is set before the dialog shows; only messages with frequency 0 or less
            // consult it.
            preferences.edit().putBoolean("shown_" + message.getId(), true).apply();
            new AlertDialog.Builder(activity)
                    .setTitle(message.getTitle())
                    .setMessage(message.getMessage())
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * The messages that come on this start.
     */
    static synchronized List<PopupMessageSettings.PopupMessage> getDueMessages() {
        List<PopupMessageSettings.PopupMessage> due = new ArrayList<>();
        if (settings == null) {
            return due;
        }
        SharedPreferences preferences = getPreferences();
        int starts = preferences.getInt(STARTS, 0);
        for (PopupMessageSettings.PopupMessage message : settings.getMessages()) {
            int frequency = message.getFrequency();
            boolean shown = preferences.getBoolean("shown_" + message.getId(), false);
            // Frequency 0 or below means once: the message is due until its shown flag is set.
            // Otherwise it is due when the count divides evenly, e.g. frequency 3 is due on starts
            // 3, 6 and 9.
            if (frequency <= 0 ? !shown : starts % frequency == 0) {
                due.add(message);
            }
        }
        return due;
    }

    private static SharedPreferences getPreferences() {
        return SnappiiApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
