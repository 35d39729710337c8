/*
 * Drives the shared requestor against a local backend server in a single test. The server is
 * started, its processor URL is published through a system property, and the processor is seeded
 * before the app module is built from the first bundled config file. Asynchronous calls go through
 * await, which pumps the main looper until a handler reports, then returns the value or throws the
 * error. Synchronous calls are asserted directly. The property is set before the module and
 * requestor are built, and stopBackend clears it and stops the server.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.util.Pair;

import com.solrafen.backend.BackendServer;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.values.SListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Community Q&amp;A, QR coupons, server lists and localised strings against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentModulesRequestorTest {
    /**
     * Server for this test; it is started inside the test method and stopped in stopBackend.
     */
    private BackendServer backend;

    @After
    public void stopBackend() {
        // The property is cleared first so that later tests in the same JVM do not resolve the
        // processor URL of a server that is about to stop.
        System.clearProperty(DefaultProcessorUrlProvider.PROPERTY);
        backend.stop();
    }

    @Test
    public void questionsCouponsListsAndStrings() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty(DefaultProcessorUrlProvider.PROPERTY, backend.getProcessorUrl());
        // The seed holds one QR code tagged Q1 and a coupon for Q1 with limit 1, so the second
        // scan below is refused. It also holds list L1 with two items, so the page total is 2, and
        // an okButton string.
        backend.getProcessor().seed("{\"qrCodes\":[{\"tag\":\"Q1\",\"content\":\"1 free pill box\"}],"
                + "\"coupons\":{\"Q1\":{\"title\":\"Pill box\",\"limit\":1}},\"lists\":{\"L1\":[{\"name\":\"a\"},{\"name\":\"b\"}]},"
                + "\"strings\":{\"okButton\":\"Fine\"}}");
        // The first file named in Config.configFiles is read from src/main/config as UTF-8 and
        // parsed with a 640 by 1136 screen rectangle. The module is installed on the application
        // before the shared requestor is fetched.
        String json = new String(Files.readAllBytes(new File("src/main/config/" + Config.configFiles.get(0) + ".json").toPath()), "UTF-8");
        LiveAppModule module = new LiveAppModule(SnappiiApplication.getInstance(), new NewSnappiiRequestor());
        module.setConfig(Config.parse(new Rect(0, 0, 640, 1136), json));
        SnappiiApplication.getInstance().setAppModule(module);
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();

        // community: a question and its answer
        CommunityQuestion question = await(h -> requestor.addQuestion("Take with food?", h));
        CommunityQuestionsResult questions = await(h -> requestor.getQuestions(0, h));
        assertEquals("Take with food?", questions.getQuestions().get(0).getText());
        // The explicit Call cast fixes T for await. The result is discarded, so no assignment
        // target exists from which an implicitly typed lambda could let the compiler infer it.
        await((Call<CommunityResponse>) h -> requestor.addResponse(question.getId(), "Yes", h));
        List<CommunityResponse> responses = await(h -> requestor.getResponses(question.getId(), h));
        assertEquals("Yes", responses.get(0).getText());

        // QR coupons: listed, redeemed once, refused the second time
        List<QRCode> codes = await(h -> requestor.getQRCodes(1001, "d", h));
        assertEquals("1 free pill box", codes.get(0).getContent());
        // scanCoupon answers synchronously with a string. The first reply includes a redeemed
        // count of 1, and because the coupon limit is 1, the second scan yields the refusal text.
        assertTrue(requestor.scanCoupon("Q1", "1", null).contains("\"redeemed\":1"));
        assertEquals("Coupon already redeemed", requestor.scanCoupon("Q1", "1", null));

        // a server list page with its total, and the localised strings
        Pair<List<SListItem>, Integer> page = await(h -> requestor.getListItems("L1", 0, h));
        // page.second is the total reported for L1 (two seeded items), and page.first holds the
        // items, whose fields are looked up by tag in angle brackets.
        assertEquals(2, page.second.intValue());
        assertEquals("b", page.first.get(1).getFieldByTag("<name>"));
        Map<String, String> strings = requestor.getLocalizableStrings(1001, null);
        assertEquals("Fine", strings.get("okButton"));
    }

    /**
     * A request that reports through a handler. run may throw, so calls that declare checked
     * exceptions fit in a lambda.
     */
    interface Call<T> {
        void run(BaseAsyncHandler<T> handler) throws Exception;
    }

    /** Runs the call and the main looper until its handler gets a result; fails on an error. */
    private static <T> T await(Call<T> call) throws Exception {
        // The reference holds either the value or the exception, so one non-null check ends the
        // wait. A success carrying null cannot be told from no reply: it waits the full 20 seconds
        // and then returns null.
        final AtomicReference<Object> result = new AtomicReference<>();
        call.run(new BaseAsyncHandler<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        // Polls for up to 20 seconds. Each round idles the main looper so callbacks posted to it
        // run, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // An error delivered to onError is rethrown here, so a failing call fails the test with
        // its own exception.
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }
}
