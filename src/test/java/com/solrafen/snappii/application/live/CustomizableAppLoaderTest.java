/*
 * Checks CustomizableAppLoader.prepareLoading against app info the server returns per user. The
 * test seeds two users, then before each step replaces the server's customized-app record for user
 * 1 or 2 and builds a fresh loader for that user. prepareLoading may throw an expired exception,
 * return true with a branch chosen, or return false after posting a sticky ChooseAppBranch event.
 * The helpers build the loader with a stored login and the app JSON in the server's field names.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.JsonObject;
import com.solrafen.backend.Processor;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerTrialExpiredException;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import de.greenrobot.event.EventBus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The customizable app's loader asks the server for the user's app info, picks the branch
 * per user and stops an expired account's load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CustomizableAppLoaderTest {

    /**
     * Runs once around every test of the class, paired with the AfterClass below.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void branchPerUserAndExpiredAccountsStop() throws Exception {
        Processor server = AppLauncher.backend.getProcessor();
        // The first user carries a userType and the second none. Their ids 1 and 2 are the ones
        // the setCustomizedApp calls and loader(int) use.
        server.seed("{\"users\":[{\"email\":\"ann@example.org\",\"password\":\"pw\",\"userType\":\"patient\"},"
                + "{\"email\":\"olga@example.org\",\"password\":\"pw\"}]}");

        // invited user (1): inactive, then active but past its expiry date, then active
        server.setCustomizedApp(1, app(false, false, false, false, null));
        expectExpired(loader(1), CustomizableAppExpiredException.class);
        // Active, but with an expiration date long past, which must still count as expired.
        server.setCustomizedApp(1, app(false, true, false, false, "2001-01-01T00:00:00"));
        expectExpired(loader(1), CustomizableAppExpiredException.class);
        server.setCustomizedApp(1, app(false, true, false, true, null));
        CustomizableAppLoader invited = loader(1);
        // Active, not owner, with a production version: loading goes ahead and the request's
        // branch becomes 2.
        assertTrue(invited.prepareLoading());
        assertEquals(2, invited.getAppLoadRequest().getBranch());
        assertEquals("1_2", invited.getAppKey());

        // owner (2): an expired trial, then no production version (development), then one with a
        // production version, who is asked to choose
        server.setCustomizedApp(2, app(true, false, true, false, null));
        // Owner on an inactive trial gets the owner-specific subclass. expectExpired checks the
        // exact class, so the base exception would fail here.
        expectExpired(loader(2), CustomizableAppOwnerTrialExpiredException.class);
        server.setCustomizedApp(2, app(true, true, false, false, null));
        CustomizableAppLoader owner = loader(2);
        assertTrue(owner.prepareLoading());
        // Owner without a production version loads branch 0.
        assertEquals(0, owner.getAppLoadRequest().getBranch());
        server.setCustomizedApp(2, app(true, true, false, true, null));
        owner = loader(2);
        // With a production version the owner is not loaded straight away. false means the loader
        // waits for the choice posted on the bus.
        assertFalse(owner.prepareLoading());
        BusMessages.ChooseAppBranch choose = EventBus.getDefault().getStickyEvent(BusMessages.ChooseAppBranch.class);
        assertNotNull(choose);
        // assertSame: the event must carry the loader's own request object, not a copy.
        assertSame(owner.getAppLoadRequest(), choose.getRequest());
    }

    /** A loader as the loader service makes it, for the given user logged in. */
    private static CustomizableAppLoader loader(int userId) {
        // A fresh UserLoginInfo with only its id set.
        UserLoginInfo user = new UserLoginInfo();
        user.setId(userId);
        CustomizableAppLoader first = new CustomizableAppLoader(RuntimeEnvironment.getApplication(),
                new BranchedAppLoadRequest(1, 2), NewSnappiiRequestor.getSharedInstance());
        // The first loader serves only to reach an app module whose credentials provider stores
        // the user. The second loader is built and inited after that, so it starts with the user
        // already stored.
        first.init();
        first.getAppModule().getUserCredentialsProvider().storeUserInfo(user);
        CustomizableAppLoader loader = new CustomizableAppLoader(RuntimeEnvironment.getApplication(),
                new BranchedAppLoadRequest(1, 2), NewSnappiiRequestor.getSharedInstance());
        loader.init();
        return loader;
    }

    /**
     * The catch takes CustomizableAppExpiredException and its subclasses. fail() throws an
     * AssertionError, which the catch does not take, so a loader that does not throw fails the
     * test. Any other exception type also escapes and errors the test.
     */
    private static void expectExpired(CustomizableAppLoader loader, Class<? extends Exception> expected) throws Exception {
        try {
            loader.prepareLoading();
            fail("expired app loads");
        } catch (CustomizableAppExpiredException e) {
            assertEquals(expected, e.getClass());
        }
    }

    private static JsonObject app(boolean owner, boolean active, boolean trial, boolean production, String expires) {
        JsonObject app = new JsonObject();
        app.addProperty("owner", owner);
        app.addProperty("active", active);
        app.addProperty("trial", trial);
        app.addProperty("hasProductionVersion", production);
        // With null the key is left out, rather than added as JSON null.
        if (expires != null) {
            app.addProperty("expirationDate", expires);
        }
        return app;
    }
}
