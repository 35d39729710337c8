package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.AppLauncher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the capture inputs: starts the app with the device permissions granted, finds a
 * control's view on the screen, taps it and plays the system's part for the activity it starts
 * (the activity is paused, gets the result, and resumes, as on a device).
 */
public final class CaptureDriver {
    private CaptureDriver() {
    }

    public static Activity startApp() throws Exception {
        // Every permission the capture inputs may ask for is granted first, so no permission
        // request interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.VIBRATE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 180000);
    }

    public static void run(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The view of the control on the activity's screen, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, String controlId) {
        // The cast is unchecked: a wrong T fails with a ClassCastException at the caller.
        return (T) find(activity.getWindow().getDecorView(), controlId);
    }

    /**
     * Depth-first search in child order, so the first match wins. Views that are not SViews are
     * still searched through.
     */
    private static View find(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView) view).getControlId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view and returns the activity the app then started for a result, or null. */
    public static IntentForResult tap(Activity activity, View view) {
        view.performClick();
        // Polls at most 50 times at 100 ms each, 5 s of looper time in all.
        for (int i = 0; i < 50; i++) {
            run(100);
            // Each started activity is taken off the queue by this call, so a second tap will not
            // find it again.
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    /** The started activity returns: the app's activity pauses, gets the result and resumes. */
    public static void answer(Activity activity, IntentForResult started, int resultCode, Intent data) {
        // Pause, result, resume is the order the framework follows. The hidden lifecycle methods
        // are reached by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        // These two arguments must match the hidden performResume signature of the SDK the tests
        // run on.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "result"));
        // Gives the app 500 ms to act on the result.
        run(500);
    }
}
