package com.solrafen.snappii.network.commands;

import java.util.Map;

/**
 * A backend call: the command name sent as "cmd" and the parameters sent with it.
 */
public interface ServerCommand {
	/**
	 * The backend call's name, e.g. "login" or "saveCard".
	 */
	String getCommand();

	/**
	 * The live parameter map; builders fill it and the requestor copies it into the request.
	 */
	Map<String, Object> getParams();
}
