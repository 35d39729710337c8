package com.solrafen.snappii.application.activityresultbus;

import android.util.SparseArray;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes activity results to the views that asked for them. A view registers its SBundle and
 * starts the activity with the request code it gets; the activity hands the result to the bundle
 * (getData), and the form on screen collects the answered bundles (takeResults).
 */
public class ActivityResultBus {
    // Request codes stay in the lower 16 bits and clear of the fixed codes the main activity uses
    // (1488, 5080).
    private static final int FIRST_CODE = 10000;
    private static final int LAST_CODE = 0xFFFF;

    private static final ActivityResultBus INSTANCE = new ActivityResultBus();

    private final SparseArray<SBundle> pending = new SparseArray<>();
    private final List<SBundle> answered = new ArrayList<>();
    private int nextCode = FIRST_CODE;

    public static ActivityResultBus getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the bundle and gives the code to start the activity with; codes run from 10000 to
     * 65535.
     */
    public synchronized int generateRequestCode(SBundle bundle) {
        int code = nextCode;
        // After 65535 the codes wrap back to 10000, and a bundle still pending under a code that
        // comes round again is replaced.
        nextCode = nextCode >= LAST_CODE ? FIRST_CODE : nextCode + 1;
        pending.put(code, bundle);
        return code;
    }

    /**
     * The bundle registered for the request code, or null when the code is not one of the bus's.
     * The bundle is moved to the answered ones, which the caller fills with the result.
     */
    public synchronized SBundle getData(int requestCode) {
        SBundle bundle = pending.get(requestCode);
        if (bundle != null) {
            // The code is removed, so a second result with the same code finds nothing and gets
            // null.
            pending.remove(requestCode);
            answered.add(bundle);
        }
        return bundle;
    }

    /**
     * The answered bundles, each given out once.
     */
    public synchronized List<SBundle> takeResults() {
        // The list is copied before clearing, so the caller's list is not emptied.
        List<SBundle> results = new ArrayList<>(answered);
        answered.clear();
        return results;
    }
}
