/*
 * Submits the form_start form from its Save button and checks what the backend processor received.
 * Online, the test expects one row in data source 10, a Saved toast and an emptied name field.
 * With an e-mail filled in, a format dialog appears, and choosing its second item sends a
 * submission with report type 2. With no active network, nothing reaches the backend until the
 * network is restored and the app's last broadcast is sent again.
 */
package com.solrafen.snappii.submit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.gson.JsonObject;
import com.solrafen.backend.Processor;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.service.OfflineSubmitService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Submitting the start form from its own Save button: online, with a report e-mail, offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SubmitterTest {

    private Processor backend;

    /**
     * Servers are started per test rather than per class, so every test begins with no rows and no
     * submissions.
     */
    @Before
    public void startStandIns() throws Exception {
        AppLauncher.startStandIns();
        backend = AppLauncher.backend.getProcessor();
    }

    @After
    public void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    /** Starts the app, lets its start-up sync end, runs the step and types the texts into the controls. */
    private static View fill(Runnable step, String... idsAndTexts) throws Exception {
        Activity screen = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        AppSteps.runUntil(() -> false, 3000);
        step.run();
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            AppSteps.editText(AppSteps.find(root, idsAndTexts[i])).setText(idsAndTexts[i + 1]);
        }
        AppSteps.runUntil(() -> false, 1000);
        return root;
    }

    /** Save adds the record online, shows the form's message and resets the form. */
    @Test
    public void onlineSubmitSavesRecordShowsResultAndResets() throws Exception {
        View root = fill(() -> { }, "txt_name", "Ann Lee");
        AppSteps.find(root, "Save").performClick();
        assertTrue("no result shown", AppSteps.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        List<JsonObject> rows = backend.getRows("10");
        assertEquals(1, rows.size());
        assertEquals("Ann Lee", rows.get(0).get("name").getAsString());
        // An empty name field after the save shows the form was reset.
        assertEquals("", AppSteps.editText(AppSteps.find(root, "txt_name")).getText().toString());
    }

    /** With a copy e-mail filled in, the user picks PDF and the server gets the form for a PDF report. */
    @Test
    public void emailReportSendsChosenFormat() throws Exception {
        AppSteps.find(fill(() -> { }, "txt_name", "Ann Lee", "txt_email", "ann@example.com"), "Save").performClick();
        assertTrue("no format choice", AppSteps.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the second choice, which the submission carries as report type 2.
        choice.getListView().setItemChecked(1, true);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("not sent", AppSteps.runUntil(() -> backend.getSubmissions().size() == 1 && backend.getRows("10").size() == 1, 30000));
        JsonObject sent = backend.getSubmissions().get(0);
        assertEquals("form_start", sent.get("formId").getAsString());
        assertEquals("2", sent.get("userReportType").getAsString());
        assertTrue(sent.get("data").getAsString().contains("ann@example.com"));
    }

    /** Offline the form is queued; the app's sync broadcast later delivers the record and the report. */
    @Test
    public void offlineSubmitIsQueuedAndSentBySync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is cut inside the step, after the app has started and waited, so only the
        // save happens offline.
        View root = fill(() -> shadowOf(cm).setActiveNetworkInfo(null), "txt_name", "Ann Lee");
        // The list is fetched before Save and read after it, on the expectation that it also holds
        // the broadcast sent when the form is queued.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        AppSteps.find(root, "Save").performClick();
        assertTrue("no offline message", AppSteps.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSteps.runUntil(() -> false, 2000);
        // Neither a submission nor a row may reach the backend while offline.
        assertEquals(0, backend.getSubmissions().size() + backend.getRows("10").size());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The last broadcast must be the offline-submit action addressed to the app's package.
        // Sending it again once the network is back delivers the queued record.
        Intent sync = broadcasts.get(broadcasts.size() - 1);
        assertEquals(OfflineSubmitService.getOfflineSubmitIntentAction(app), sync.getAction());
        // an implicit broadcast would not reach the manifest receiver on a device
        assertEquals(app.getPackageName(), sync.getPackage());
        app.sendBroadcast(sync);
        assertTrue("not synced", AppSteps.runUntil(() -> backend.getSubmissions().size() == 1 && backend.getRows("10").size() == 1, 30000));
        assertEquals("Ann Lee", backend.getRows("10").get(0).get("name").getAsString());
    }
}
