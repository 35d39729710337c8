/*
 * Starts the system contact picker for one button and writes the chosen entry's display name and
 * number into the views of the target control ids. execute asks ActivityResultBus for a request
 * code for its bundle and starts the pick. onActivityResult later gets the result as an SBundle
 * and acts only on its own control id. setViews must have been given the form's current views by
 * then, or no view changes.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a phone contact and puts it into the form: the contact's name into the first
 * target control and its number into the second. The form hands over its shown views before the
 * result is delivered.
 */
public class SelectContactListener implements Executor, WaitActivityResult {

    private static final String TAG = SelectContactListener.class.getSimpleName();
    private static final String RESULT_TYPE = "selectContact";

    private final Context context;
    private final String controlId;
    private final List<String> targetControlIds;
    private List<SView> views = new ArrayList<>();

    public SelectContactListener(Context context, String controlId, List<String> targetControlIds) {
        this.context = context;
        this.controlId = controlId;
        this.targetControlIds = targetControlIds;
    }

    public void setViews(List<SView> views) {
        // A null list becomes empty, so the loop in onActivityResult needs no null check.
        this.views = views != null ? views : new ArrayList<SView>();
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        SBundle sBundle = new SBundle(controlId);
        // Tags the bundle with this listener's result type before ActivityResultBus turns it into
        // a request code.
        sBundle.getBundle().putString("activityResultType", RESULT_TYPE);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // Picking needs an Activity to start from and an installed app that handles the intent;
        // otherwise the click only logs a warning.
        if (context instanceof Activity && intent.resolveActivity(context.getPackageManager()) != null) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            Log.w(TAG, "No contacts app to pick from");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onActivityResult(SBundle bundle) {
        // Results for other controls, cancelled picks and replies without a contact URI return
        // false and change no view.
        if (!controlId.equals(bundle.getControlId()) || bundle.getResultCode() != Activity.RESULT_OK
                || bundle.getData() == null || bundle.getData().getData() == null) {
            return false;
        }
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = context.getContentResolver().query(bundle.getData().getData(), projection, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            // Columns follow the projection: 0 is the name and 1 the number. The i-th text goes to
            // the i-th target id, so with one target only the name is written.
            String[] texts = {cursor.getString(0), cursor.getString(1)};
            for (int i = 0; i < texts.length && i < targetControlIds.size(); i++) {
                for (SView view : views) {
                    if (targetControlIds.get(i).equals(view.getControlId()) && view.getValue() != null) {
                        SValue value = view.getValue();
                        value.setTextValue(texts[i]);
                        value.setEmpty(texts[i] == null || texts[i].isEmpty());
                        view.setValue(value);
                    }
                }
            }
            return true;
        } finally {
            cursor.close();
        }
    }
}
