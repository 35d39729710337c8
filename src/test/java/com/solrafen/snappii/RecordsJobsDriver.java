package com.solrafen.snappii;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test helper of the records/PDF jobs: runs the main looper (and background work) until a condition holds. */
public final class RecordsJobsDriver {
    /**
     * The condition that runUntil polls.
     */
    public interface Check {
        boolean done();
    }

    private RecordsJobsDriver() {
    }

    /** Runs the main looper with its clock moving until check holds (or fails after timeoutMillis). */
    public static void runUntil(Check check, long timeoutMillis) throws InterruptedException {
        runUntil(check, timeoutMillis, null);
    }

    /** As runUntil, printing the views under dump when it times out. */
    public static void runUntil(Check check, long timeoutMillis, View dump) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Checked before the first idle, so a condition that already holds returns at once without
        // running the looper.
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                if (dump != null) {
                    AppLauncher.printViews(dump, System.out);
                }
                // Fails the test here, where AppSteps.runUntil would return false.
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Starts the activity the app last asked for, if it is the app's own. */
    public static Activity startNextActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Implicit intents, such as a chooser or another app's activity, are not built. They are
        // still taken off the queue.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its window has views to
        // search.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The first visible view under root whose text is text (null if none). */
    public static View findByText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of styled text directly, without toString.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The views under root (visible ones) of the given class, in layout order. */
    public static <T extends View> java.util.List<T> findAll(View root, Class<T> type) {
        return findAll(root, type, false);
    }

    /** The views under root of the given class, hidden ones too when hidden is set. */
    public static <T extends View> java.util.List<T> findAll(View root, Class<T> type, boolean hidden) {
        java.util.List<T> found = new java.util.ArrayList<>();
        collect(root, type, found, hidden);
        return found;
    }

    private static <T extends View> void collect(View root, Class<T> type, java.util.List<T> found, boolean hidden) {
        // With hidden false, a hidden view hides its whole subtree. A match that is also a
        // ViewGroup is added and then searched.
        if (!hidden && root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, found, hidden);
            }
        }
    }

    /** Installs another app's activity that views files of this MIME type. */
    public static void installViewer(String mimeType) throws Exception {
        android.content.ComponentName viewer = new android.content.ComponentName("viewer.app", "viewer.app.View");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(mimeType);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity must be known to the package manager before an intent filter can be added
        // to it.
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /**
     * The system's part when another app that activity started for a result finishes: the activity was paused while
     * the other app (a chooser) was in front, gets the result, then resumes.
     */
    public static void returnResult(Activity activity, Intent started, int resultCode, Intent data) {
        // Order matters: pause, then result, then resume, since the system delivers
        // onActivityResult before onResume.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(activity).receiveResult(started, resultCode, data);
        // The parameter types must match performResume as declared in the SDK under test, or the
        // reflective call fails.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "result"));
    }

    /** Taps the list row that holds the view: a tap reaches a RecyclerView's item view, not a view inside it. */
    public static void tapRow(View inRow) {
        // inRow must sit inside a RecyclerView; otherwise the climb runs past the root.
        while (!(inRow.getParent() instanceof RecyclerView)) {
            inRow = (View) inRow.getParent();
        }
        inRow.performClick();
    }

    /** Taps the view with the given text: the nearest view that handles clicks. */
    public static void tap(View root, String text) {
        View view = findByText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        // Climbs to the nearest ancestor with a click listener. If none has one, it clicks
        // whatever the root is.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
