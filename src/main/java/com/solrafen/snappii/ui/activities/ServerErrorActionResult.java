package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * A failed action whose text comes from the server's error: the localized text for its code
 * ("CommandExceptionCode&lt;N&gt;") when there is one, else the server's message.
 */
public class ServerErrorActionResult extends ActionResult {

    /**
     * The action and response types stay null.
     */
    public ServerErrorActionResult(SnappiiApiException exception) {
        setSuccess(false);
        String message = exception.getSnappiiMessage();
        // A blank server message falls back to the exception's own message.
        if (StringUtils.isBlank(message)) {
            message = exception.getMessage();
        }
        if (exception.getSnappiiCode() != null) {
            // The localized text for the code wins, and the message is only its fallback, e.g.
            // code 12 looks up "CommandExceptionCode12".
            message = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode(), message);
        }
        setResult(message);
    }
}
