/*
 * Starts the app and clicks the parent view of the TextView labelled My records. FormManager must
 * then report the records form as shown and current, while the start tab stays selected and no
 * longer shows its first form. Back returns to the start form, which is again the tab's first
 * form, and the activity does not finish.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FormManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.solrafen.snappii.ui.activities.MainScreenSteps.find;
import static com.solrafen.snappii.ui.activities.MainScreenSteps.run;
import static com.solrafen.snappii.ui.activities.MainScreenSteps.shownForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Start form's navigation button "My records" (referControlId form_records) opens that
 * form on top of the Start tab; back returns to the Start form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SNavigationButtonClickTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void opensReferredFormOnTheCurrentTab() throws Exception {
        // App start is given up to 180 seconds.
        TabBottomAppActivity main = (TabBottomAppActivity) AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 180000);
        FormManager forms = SnappiiApplication.getFormManager();
        TextView button = find(main.getWindow().getDecorView(), TextView.class, "My records");
        ((View) button.getParent()).performClick();
        // Runs queued work for 2 seconds so the form change completes before the checks.
        run(2000);
        assertEquals("form_records", shownForm(main));
        assertEquals("form_records", forms.getCurrentValue().getControlId());
        assertEquals("form_start", forms.getCurrentTab());
        assertFalse(forms.isFirstFormForTab("form_start"));

        // Back on a tab with an opened form returns to the previous form instead of leaving the
        // screen.
        main.onBackPressed();
        run(2000);
        assertEquals("form_start", shownForm(main));
        assertTrue(forms.isFirstFormForTab("form_start"));
        assertFalse(main.isFinishing());
    }
}
