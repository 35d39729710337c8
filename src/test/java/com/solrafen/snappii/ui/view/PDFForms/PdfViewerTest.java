package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.AppLauncher;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.RecordsJobsDriver;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.CaptureDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.solrafen.snappii.RecordsJobsDriver.findAll;
import static com.solrafen.snappii.RecordsJobsDriver.findByText;
import static com.solrafen.snappii.RecordsJobsDriver.latestDialog;
import static com.solrafen.snappii.RecordsJobsDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Account tab's "Consent form" (a form holding a PdfForm) opens a PDF picked in another app,
 * the viewer's pages (the test plays their JavaScript through the app's interfaces) take a value, and the submit sends
 * the filled form to the backend; the report it returns is stored in the reports data source (-1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PdfViewerTest {
    /**
     * The value text "\"value\":\"\"" must stay exactly this way, because the fieldChanged call
     * below replaces it.
     */
    private static final String FIELD = "{\"id\":1,\"name\":\"patientName\",\"type\":\"text\",\"page\":0,\"x\":10,\"y\":10,"
            + "\"width\":100,\"height\":20,\"value\":\"\"}";

    @BeforeClass
    public static void up() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void down() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void fillAndSubmitPickedPdf() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        ((TabBottomAppActivity) main).onTabChanged("form_account");
        View root = main.getWindow().getDecorView();
        runUntil(() -> findByText(root, "Consent form") != null, 20000);
        RecordsJobsDriver.tap(root, "Consent form");
        runUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), 5000);
        // The first item opens the document picker, whose request is taken next.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The request may come wrapped in a chooser. The type is on the inner intent.
        Intent get = Intent.ACTION_CHOOSER.equals(pick.intent.getAction()) ? pick.intent.getParcelableExtra(Intent.EXTRA_INTENT) : pick.intent;
        assertEquals("application/pdf", get.getType());
        File pdf = new File(main.getCacheDir(), "consent.pdf");
        // A header and end marker are enough here, because the test itself reports the document's
        // contents through the interfaces.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        RecordsJobsDriver.returnResult(main, pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        // the hidden preload page opens the document and reports its one text field
        runUntil(() -> webViewWith(root, PreloadJsInterface.NAME) != null, 30000, root);
        PreloadJsInterface preload = (PreloadJsInterface) shadowOf(webViewWith(root, PreloadJsInterface.NAME))
                .getJavascriptInterface(PreloadJsInterface.NAME);
        // The app opens its own copy of the picked file, whose path ends in .pdf.
        assertTrue(preload.getPath(), preload.getPath().endsWith(".pdf"));
        preload.reportPdfInfo("{\"pagesCount\":1,\"permissions\":[4,256],\"fields\":[" + FIELD + "]}");

        // the page shows the field and the user types a name into it
        runUntil(() -> webViewWith(root, WebAppInterface.NAME) != null, 30000, root);
        WebAppInterface page = (WebAppInterface) shadowOf(webViewWith(root, WebAppInterface.NAME))
                .getJavascriptInterface(WebAppInterface.NAME);
        page.onPageLoaded("[" + FIELD + "]", 612, 792, 1);
        // the page finds the document protected but permitting printing and filling in: the form stays open
        page.reportPdfInfo("{\"pagesCount\":1,\"permissions\":[4,256]}");
        // Runs the posted reports so the check below sees any dialog they would show.
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog showing means the document was accepted and the form stayed open.
        assertFalse(latestDialog() != null && latestDialog().isShowing());
        page.fieldChanged(FIELD.replace("\"value\":\"\"", "\"value\":\"Ann Lee\""));
        shadowOf(Looper.getMainLooper()).idle(); // the page's reports reach the app on the main thread
        RecordsJobsDriver.tap(root, "Submit");

        // The submission reaches the backend later, so this waits up to 30 s.
        runUntil(() -> !AppLauncher.backend.getProcessor().getSubmissions().isEmpty(), 30000);
        JsonObject sent = AppLauncher.backend.getProcessor().getSubmissions().get(0);
        assertEquals("pdf_consent", sent.get("formId").getAsString());
        // "data" is a string holding the filled form; only the typed name is checked.
        assertTrue(sent.get("data").getAsString().contains("Ann Lee"));
        // the data-source mapping of the control adds the field's value to data source 10
        runUntil(() -> !AppLauncher.backend.getProcessor().getRows("10").isEmpty(), 30000);
        assertEquals("Ann Lee", AppLauncher.backend.getProcessor().getRows("10").get(0).get("name").getAsString());
        // the form says that it was sent and closes on the Account tab
        runUntil(() -> "Consent form sent".equals(ShadowToast.getTextOfLatestToast()) && findByText(root, "Treatment agreement") != null, 20000);
    }

    /** A form without an upload of its own downloads its template from the backend and opens it; its report is saved under its title. */
    @Test
    public void templateFormOpensDownloadedTemplate() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        ((TabBottomAppActivity) main).onTabChanged("form_account");
        View root = main.getWindow().getDecorView();
        // "form_agreement" has no upload of its own, so its template is downloaded.
        runUntil(() -> CaptureDriver.find(main, "form_agreement") != null, 20000);
        CaptureDriver.find(main, "form_agreement").performClick();
        runUntil(() -> webViewWith(root, PreloadJsInterface.NAME) != null, 30000, root);
        PreloadJsInterface preload = (PreloadJsInterface) shadowOf(webViewWith(root, PreloadJsInterface.NAME))
                .getJavascriptInterface(PreloadJsInterface.NAME);
        // The preload path is a URI, so it is parsed to a file path before reading.
        String text = new String(Files.readAllBytes(new File(Uri.parse(preload.getPath()).getPath()).toPath()), StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("%PDF") && text.contains("Treatment agreement"));

        // This report has no permissions entry.
        preload.reportPdfInfo("{\"pagesCount\":1,\"fields\":[]}");
        runUntil(() -> webViewWith(root, WebAppInterface.NAME) != null, 30000, root);
        ((WebAppInterface) shadowOf(webViewWith(root, WebAppInterface.NAME)).getJavascriptInterface(WebAppInterface.NAME))
                .onPageLoaded("[]", 612, 792, 1);
        shadowOf(Looper.getMainLooper()).idle();
        RecordsJobsDriver.tap(root, "Submit");
        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(-1);
        // AppSteps.runUntil returns whether the condition came true in time; the data source is
        // polled until the report appears.
        assertTrue(AppSteps.runUntil(() -> DataSourceManager.getInstance().selectSync(reports).getItems().stream()
                .anyMatch(item -> "Treatment agreement".equals(item.getRawValues().get("formName"))), 30000));
    }

    /** Turned while its second page shows, the viewer shows that page again and opens the text editor on a field tap. */
    @Test
    public void turnedViewerKeepsItsPageAndTakesTaps() throws Exception {
        Activity main = AppLauncher.startApp(new Intent(Intent.ACTION_MAIN), 60000);
        ((TabBottomAppActivity) main).onTabChanged("form_account");
        runUntil(() -> CaptureDriver.find(main, "form_agreement") != null, 20000);
        CaptureDriver.find(main, "form_agreement").performClick();
        // openPages reports two pages, so page 1 below exists.
        View root = openPages(main.getWindow().getDecorView());
        ViewPager pager = root.findViewById(R.id.pdf_view_pager);
        // Pages count from 0, so 1 is the second page.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // the device turns: the screen is saved and destroyed, and a new one made from what it saved
        Bundle saved = new Bundle();
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).pause().stop().saveInstanceState(saved).destroy();
        // The new activity gets the same intent and the saved state, as the system does after a
        // turn.
        Activity turned = Robolectric.buildActivity(TabBottomAppActivity.class, main.getIntent()).setup(saved).get();
        // The new screen has new web views, so the preload report must be played again.
        View turnedRoot = openPages(turned.getWindow().getDecorView());
        assertEquals(1, ((ViewPager) turnedRoot.findViewById(R.id.pdf_view_pager)).getCurrentItem());
        WebAppInterface page = (WebAppInterface) shadowOf(webViewWith(turnedRoot, WebAppInterface.NAME))
                .getJavascriptInterface(WebAppInterface.NAME);
        page.onPageLoaded("[" + FIELD + "]", 612, 792, 1);
        // Asks for field 1, the id given in FIELD.
        page.requestValue(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is looked up on the new activity, not on the destroyed one.
        assertNotNull(turned.getFragmentManager().findFragmentByTag("TextEdit"));
    }

    /** The preload page reports a document of two pages without fields; returns the root once the pages are there. */
    private static View openPages(View root) throws Exception {
        runUntil(() -> webViewWith(root, PreloadJsInterface.NAME) != null, 30000, root);
        ((PreloadJsInterface) shadowOf(webViewWith(root, PreloadJsInterface.NAME)).getJavascriptInterface(PreloadJsInterface.NAME))
                .reportPdfInfo("{\"pagesCount\":2,\"fields\":[]}");
        runUntil(() -> webViewWith(root, WebAppInterface.NAME) != null, 30000, root);
        return root;
    }

    private static WebView webViewWith(View root, String name) {
        // Returns the first web view that has the named interface, or null while none has it yet.
        List<WebView> views = findAll(root, WebView.class, true);
        for (WebView view : views) {
            if (shadowOf(view).getJavascriptInterface(name) != null) {
                return view;
            }
        }
        return null;
    }
}
