/*
 * Checks two round trips of a fresh requestor against a local backend server, whose processor URL
 * is set as a system property before each test and cleared after. The first is an app-version
 * query whose reply comes back as a ConfigVersion. The second is a login for an unknown user,
 * whose error reaches the caller inside a SyncCallResult as a SnappiiApiException carrying the
 * backend's code.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrafen.backend.BackendServer;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests go encrypted to the backend stand-in, and its replies and errors come back parsed. */
@RunWith(RobolectricTestRunner.class)
public class NewSnappiiRequestorTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty(DefaultProcessorUrlProvider.PROPERTY, backend.getProcessorUrl());
    }

    @After
    public void stopBackend() {
        System.clearProperty(DefaultProcessorUrlProvider.PROPERTY);
        backend.stop();
    }

    @Test
    public void encryptedRequestGetsParsedReply() throws Exception {
        // The processor's version reply is seeded with value 42 and force update on, which the
        // assertions read back.
        backend.getProcessor().setAppVersion(42, true);
        ConfigVersion version = new NewSnappiiRequestor().getAppVersion(7, 2);
        assertEquals(42, version.getValue());
        assertTrue(version.isForceUpdate());
    }

    @Test
    public void unknownUserReachesCallerAsErrorCode30() throws Exception {
        UserLoginCommand login = new UserLoginCommand.Builder("nobody@example.com", "secret")
                .setAppDbId("7").setDeviceId("device-1").build();
        // The login reports failure through the result object rather than by throwing. Its
        // exception field is cast to SnappiiApiException to read the backend code.
        SyncCallResult result = new NewSnappiiRequestor().doUserLogin(login, null);
        assertTrue(result.hasError());
        assertEquals(Integer.valueOf(30), ((SnappiiApiException) result.exception).getSnappiiCode());
    }
}
