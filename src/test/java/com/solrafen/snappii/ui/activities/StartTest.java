/*
 * Checks the app's start in three ways. A full launch must end on the tab-bottom main screen with
 * one form, the expected texts, three text inputs and a logo whose picture loads. A splash screen
 * must show a load error posted on the event bus and restart the loader service when the error is
 * confirmed. A splash that gets a loaded message must start the main screen exactly once, whether
 * it is paused and resumed or recreated. The main looper is idled by hand after each posted event
 * so that its handlers run before the checks.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.ui.view.SImageView;
import com.solrafen.snappii.ui.view.STextInputView;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the splash screen with the bundled config to the first tab's form, logo included. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void startsWithTheBundledConfigAndShowsTheFirstTabsForm() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 90000);

        assertTrue(main instanceof TabBottomAppActivity);
        View screen = main.getWindow().getDecorView();
        // Only shown views are counted, so exactly one visible form must be on screen.
        assertEquals(1, viewsOf(screen, FormView.class).size());
        List<String> texts = new ArrayList<>();
        for (TextView text : viewsOf(screen, TextView.class)) {
            texts.add(text.getText().toString());
        }
        // All shown texts are collected so a failed check prints what was on screen.
        assertTrue(texts.toString(), texts.contains("Start"));
        assertTrue(texts.toString(), texts.contains("Hepatitis C medication guide"));
        assertEquals(3, viewsOf(screen, STextInputView.class).size());
        // the logo shows its picture
        SImageView logo = viewsOf(screen, SImageView.class).get(0);
        assertTrue("logo", AppSteps.runUntil(() -> logo.getDrawable() != null, 10000));
    }

    @Test
    public void aLoadThatFailsShowsTheLoadingErrorOnTheSplashScreenAndRetries() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the started service here also takes it off the queue, so the check after the
        // retry sees only a new start.
        Intent load = shadowOf(splash).getNextStartedService();
        assertEquals(AppLoaderService.class.getName(), load.getComponent().getClassName());

        // what AppLoaderService posts when no config source can be read
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(null, null,
                new IllegalStateException("No app config is available")));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("No app config is available", shadowOf(error).getMessage().toString());
        // Confirming the error with the positive button must start the loader service again.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppLoaderService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
    }

    /** The load arriving while the splash waits its second is handed off once, whether the splash pauses or turns meanwhile. */
    @Test
    public void aLoadHandedOffOnceThoughTheSplashPausesOrTurns() throws Exception {
        // Each run builds its own splash and destroys it at the end, so the second run counts only
        // the hand-offs of the new splash.
        for (boolean turn : new boolean[]{false, true}) {
            ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // what AppLoaderService posts when the app is loaded
            EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(null));
            shadowOf(Looper.getMainLooper()).idle();
            if (turn) {
                // recreate replaces the splash with a new instance, which can meet the sticky
                // message again; pause and resume keep the same instance.
                splash.recreate();
            } else {
                splash.pause().resume();
            }
            // Moves the looper's clock two seconds ahead so any pending hand-off runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            int mainScreens = 0;
            Intent started;
            // Drains every started activity and counts only those aimed at the main screen.
            while ((started = shadowOf(splash.get()).getNextStartedActivity()) != null) {
                mainScreens += TabBottomAppActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
            }
            assertEquals("turned: " + turn, 1, mainScreens);
            splash.pause().stop().destroy();
        }
    }

    /**
     * Collects every view of the type that isShown, depth first; hidden subtrees are still walked,
     * but their views fail isShown and are left out.
     */
    private static <T extends View> List<T> viewsOf(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(viewsOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
