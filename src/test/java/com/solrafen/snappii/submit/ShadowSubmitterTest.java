package com.solrafen.snappii.submit;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.SnappiiApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J15: a form submitted without being shown, from its button and as the app's auto-update form. */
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
    public void invisibleAndAutoUpdateFormsAddRecordsUnseen() throws Exception {
        JsonObject config = AppSteps.bundledConfig();
        config.addProperty("autoUpdateFormId", "form_walk");
        AppSteps.byId(config, "form_start").getAsJsonArray("pages").get(0).getAsJsonObject().getAsJsonArray("controls")
                .add(new JsonParser().parse("{\"controlType\":\"Form\",\"id\":\"form_walk\",\"title\":\"Log walk\",\"viewType\":\"button\","
                        + "\"frame\":{\"x\":10,\"y\":900,\"width\":300,\"height\":40},\"useInvisibleFormMode\":1,\"showMessages\":0,"
                        + "\"actions\":[{\"actionType\":\"submitByDatasource\",\"useDataSources\":1,\"dataSourceId\":13,\"submissionType\":\"add\"}],"
                        + "\"pages\":[{\"title\":\"Walk\",\"controls\":[{\"controlType\":\"TextInput\",\"id\":\"walk_note\",\"default\":\"walked\","
                        + "\"fieldId\":\"<note>\",\"frame\":{\"x\":10,\"y\":10,\"width\":300,\"height\":40}}]}]}"));
        AppSteps.serve(config);
        Activity screen = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        AppSteps.runUntil(() -> false, 3000);

        // (a) its button submits the form's defaults without opening it
        AppSteps.find(screen.getWindow().getDecorView(), "form_walk").performClick();
        assertTrue("not submitted", AppSteps.runUntil(() -> AppLauncher.backend.getProcessor().getRows("13").size() == 1, 20000));
        assertEquals("walked", AppLauncher.backend.getProcessor().getRows("13").get(0).get("note").getAsString());
        assertNull(AppSteps.find(screen.getWindow().getDecorView(), "walk_note"));

        // (b) back from the background, the auto-update form is submitted once
        SnappiiApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pauseAndResume(screen);
        pauseAndResume(screen);
        assertTrue("not auto-submitted", AppSteps.runUntil(() -> AppLauncher.backend.getProcessor().getRows("13").size() >= 2, 20000));
        AppSteps.runUntil(() -> false, 2000);
        assertEquals(2, AppLauncher.backend.getProcessor().getRows("13").size());
    }

    private static void pauseAndResume(Activity screen) {
        Instrumentation system = ReflectionHelpers.getField(screen, "mInstrumentation");
        system.callActivityOnPause(screen);
        system.callActivityOnResume(screen);
        ReflectionHelpers.callInstanceMethod(screen, "onPostResume");
    }
}
