package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SView;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the started app's form screen the way a user would: find a control, type, tap, wait. */
public final class FormScreen {
    public final Activity activity;

    private FormScreen(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first screen gets 1.5 s of looper time to show before the test drives it.
     */
    public static FormScreen start() throws InterruptedException {
        FormScreen screen = new FormScreen(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000));
        screen.run(1500);
        return screen;
    }

    /** Moves the main looper's clock on by the given time, in steps that also give background tasks real time. */
    public void run(long millis) throws InterruptedException {
        // Steps are 20 ms, so the time is rounded up: run(30) moves the clock 40 ms. Zero or less
        // does nothing.
        for (long clock = 0; clock < millis; clock += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep lets work on other threads finish while the main looper's clock
            // moves.
            Thread.sleep(20);
        }
    }

    /** Runs the app until the condition holds (fails after the time). */
    public void runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. A condition that already holds returns
        // at once, without running anything.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(100);
        }
    }

    public void showTab(String tabId) throws InterruptedException {
        ((TabBottomAppActivity) activity).onTabChanged(tabId);
        run(1500);
    }

    /** The form on top of the screen (the outermost form view). */
    public FormView form() {
        // Parents are checked before their children, so the first visible match is the outermost
        // form.
        FormView form = find(activity.getWindow().getDecorView(), FormView.class, null);
        assertNotNull("no form shown", form);
        return form;
    }

    /** The view of the control in the form on top. */
    public <T extends View> T view(Class<T> type, String controlId) {
        T view = find(form(), type, controlId);
        assertNotNull("no view for " + controlId, view);
        return view;
    }

    /** Types text into the control's edit box (replacing its text) and waits past the input's debounce. */
    public void type(String controlId, String text) throws InterruptedException {
        // This also matches when the control's own view is the EditText.
        EditText edit = find(view(View.class, controlId), EditText.class, null);
        edit.setText("");
        // as a keyboard does: compose the text through the field's input connection
        InputConnection input = edit.onCreateInputConnection(new EditorInfo());
        // Position 1 puts the cursor after the composed text.
        input.setComposingText(text, 1);
        input.finishComposingText();
        run(1000);
    }

    public void tap(String controlId) throws InterruptedException {
        view(View.class, controlId).performClick();
        run(1500);
    }

    /**
     * Depth-first search that returns the first match. A non-null controlId matches only an SView
     * with an equal control id.
     */
    public static <T extends View> T find(View view, Class<T> type, String controlId) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE
                && (controlId == null || view instanceof SView && controlId.equals(((SView) view).getControlId()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
