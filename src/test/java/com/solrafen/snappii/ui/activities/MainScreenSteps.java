package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests of the main screen take after AppLauncher.startApp: let the app run, find a
 * view by its text, and read which form the main screen shows.
 */
public final class MainScreenSteps {
    private MainScreenSteps() {
    }

    /** Runs the main looper, its clock moving with real time, for the given time. */
    public static void run(long millis) throws InterruptedException {
        // Runs against the wall clock, moving the looper's clock 20 ms and then sleeping 20 ms, so
        // work on other threads keeps pace with posted delays; the final idle runs anything still
        // due.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown view of the given class under root with the given text (any if null), or null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        T found = null;
        // A view that is not visible hides its whole subtree, so none of its children are
        // searched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Any text matches when text is null; otherwise only a TextView with exactly that text.
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            found = type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T child = find(((ViewGroup) root).getChildAt(i), type, text);
                // A later match replaces an earlier one, so the last in tree order wins.
                found = child != null ? child : found;
            }
        }
        return found;
    }

    /** The control id of the form the main screen shows. */
    public static String shownForm(Activity main) {
        Fragment fragment = main.getFragmentManager().findFragmentByTag("mainFragment");
        // Null when no fragment is tagged "mainFragment"; a fragment without arguments would
        // throw.
        return fragment != null ? fragment.getArguments().getString("controlId") : null;
    }
}
