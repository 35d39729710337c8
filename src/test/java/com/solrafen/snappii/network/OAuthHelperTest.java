/*
 * Runs the whole app with a config that adds web-service data source 16 in user OAuth mode and
 * points the first action of form_start at it, then saves the form. The first Save opens a dialog
 * whose web view loads an authorization URL on the local backend. The test opens that URL without
 * following redirects to get the callback location, then hands it to the web view client, after
 * which the dialog is closed. Only the second Save writes, so data source 16 stays empty until
 * sign-in and then holds exactly the typed name.
 */
package com.solrafen.snappii.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A form that writes to an OAuth web-service data source signs the user in first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OAuthHelperTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void submitSignsInThroughProviderPageThenWrites() throws Exception {
        JsonObject config = AppSteps.bundledConfig();
        config.getAsJsonArray("dataSources").add(new JsonParser().parse("{\"id\":16,\"name\":\"Crm\",\"type\":\"webService\","
                + "\"webSettings\":{\"oAuthMode\":\"user\"},\"fields\":[{\"id\":\"name\",\"name\":\"name\",\"type\":\"text\"}]}"));
        // Redirects the form's first action to the new data source, so saving has to pass through
        // its OAuth sign-in.
        AppSteps.byId(config, "form_start").getAsJsonArray("actions").get(0).getAsJsonObject().addProperty("dataSourceId", 16);
        AppSteps.serve(config);
        Activity screen = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        // The condition never holds, so this waits the full 3000 ms before typing.
        AppSteps.runUntil(() -> false, 3000);
        View root = screen.getWindow().getDecorView();
        AppSteps.editText(AppSteps.find(root, "txt_name")).setText("Ann Lee");
        AppSteps.runUntil(() -> false, 1000);
        AppSteps.find(root, "Save").performClick();

        assertTrue("no sign-in page", AppSteps.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view) != null, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) dialog.findViewById(R.id.oauth_web_view);
        String authUrl = shadowOf(page).getLastLoadedUrl();
        // The regex strips the last path segment of the processor URL, so for a URL ending in /a/b
        // the prefix ends in /a. The page loaded in the dialog must start with that base.
        assertTrue(authUrl, authUrl.startsWith(AppLauncher.backend.getProcessorUrl().replaceAll("/[^/]*$", "")));
        assertEquals(0, AppLauncher.backend.getProcessor().getRows("16").size());

        // the user signs in on the provider's page, which sends the browser to the callback URL
        HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
        // With redirects off, the Location header of the provider's reply is read as the callback
        // URL instead of being followed.
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        connection.disconnect();
        // Passing the callback URL to onPageFinished is what ends sign-in here; the dialog must
        // then no longer be showing.
        shadowOf(page).getWebViewClient().onPageFinished(page, callback);
        assertFalse(dialog.isShowing());

        // A second Save is needed because the first one only led to sign-in.
        AppSteps.find(root, "Save").performClick();
        assertTrue("not written", AppSteps.runUntil(() -> AppLauncher.backend.getProcessor().getRows("16").size() == 1, 20000));
        assertEquals("Ann Lee", AppLauncher.backend.getProcessor().getRows("16").get(0).get("name").getAsString());
    }
}
