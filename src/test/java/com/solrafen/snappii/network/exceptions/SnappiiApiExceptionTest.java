package com.solrafen.snappii.network.exceptions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The backend's error replies become the code, message and extra entries the login and upload
 * error handling switch on; a body that is no error reply is refused, so the caller falls back
 * to the HTTP status.
 */
public class SnappiiApiExceptionTest {

    @Test
    public void readsErrorReply() {
        SnappiiApiException e = SnappiiApiException.fromResponse(
                "{\"error\":{\"code\":30,\"message\":\"User not found\",\"didYouMean\":\"ann@example.com\"}}", 400);
        assertEquals(Integer.valueOf(30), e.getSnappiiCode());
        assertEquals("User not found", e.getSnappiiMessage());
        assertEquals("ann@example.com", e.getExtendedNodes().get("didYouMean"));
        assertEquals(400, e.getCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherBodies() {
        SnappiiApiException.fromResponse("<html>Bad gateway</html>", 502);
    }

}
