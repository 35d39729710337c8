/*
 * Launches the app, opens the form_records tab and taps form_quick_dose twice. Each tap must add
 * one row to data source 10 with a name and today's start date, while the same activity stays in
 * front and no quick_dose_name view appears. The test then tells the application its UI was hidden
 * and pauses and resumes the main activity twice. Exactly one extra row named Check-in must
 * arrive, and the total must still be 3 after a further 2-second wait.
 */
package com.solrafen.snappii.submit;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.solrafen.backend.Processor;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.SystemDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A form submitted without being shown, from its button and as the app's auto-update form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShadowSubmitterTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void quickDoseLogAndCheckInAddRecordsUnseen() throws Exception {
        SystemDriver system = new SystemDriver(AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000));
        Activity main = system.front;
        Processor backend = AppLauncher.backend.getProcessor();
        system.openTab("form_records");

        // (a) each tap on "Quick dose log" adds a record of the form's default and computed values, unseen
        system.view("form_quick_dose").performClick();
        // Each tap is awaited separately, so the second count of 2 proves the second tap submitted
        // again.
        assertTrue("not submitted", system.runUntil(() -> backend.getRows("10").size() == 1, 20000));
        system.view("form_quick_dose").performClick();
        assertTrue("not submitted again", system.runUntil(() -> backend.getRows("10").size() == 2, 20000));
        List<JsonObject> rows = backend.getRows("10");
        assertEquals("Dose taken", rows.get(1).get("name").getAsString());
        assertEquals(LocalDate.now().toString(), rows.get(1).get("startDate").getAsString());
        // assertSame shows no other activity came to the front, and the absent quick_dose_name
        // view shows the form's controls were not put in this window.
        assertSame(main, system.front);
        assertNull(system.view("quick_dose_name"));

        // (b) back from the background, the auto-update form is submitted once
        SnappiiApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pauseAndResume(main);
        pauseAndResume(main);
        assertTrue("not auto-submitted", system.runUntil(() -> backend.getRows("10").size() >= 3, 20000));
        // Two more seconds pass after the first extra row, so a second auto-submit from the second
        // resume would be caught; the count must remain 3.
        system.runUntil(() -> false, 2000);
        assertEquals(3, backend.getRows("10").size());
        assertEquals("Check-in", backend.getRows("10").get(2).get("name").getAsString());
    }

    /**
     * The lifecycle is driven through the activity's own Instrumentation, read from its private
     * mInstrumentation field. onPostResume is called by reflection because Activity declares it
     * protected.
     */
    private static void pauseAndResume(Activity screen) {
        Instrumentation system = ReflectionHelpers.getField(screen, "mInstrumentation");
        system.callActivityOnPause(screen);
        system.callActivityOnResume(screen);
        ReflectionHelpers.callInstanceMethod(screen, "onPostResume");
    }
}
