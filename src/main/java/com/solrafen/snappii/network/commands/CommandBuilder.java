/*
 * Base builder: build() takes a fresh command from createNewCommand() and puts its cmd and format
 * in params, and subclass overrides then add their own fields.
 */
package com.solrafen.snappii.network.commands;

import java.util.Map;

public abstract class CommandBuilder<C extends ServerCommand> {
	private String responseFormat = null;

	public CommandBuilder() {
	}

	public C build() {
		C newCommand = createNewCommand();
		newCommand.getParams().put("cmd", newCommand.getCommand());
		// A null responseFormat sends json, and any non-null value sends xml.
		newCommand.getParams().put("format", responseFormat == null ? "json" : "xml");
		return newCommand;
	}

	public void addNotNullParam(String key, Object value, Map<String, Object> params) {
		if (value != null) {
			params.put(key, value);
		} else {
			throw new IllegalStateException(String.format("Parameter %s is null", key));
		}
	}

	protected abstract C createNewCommand();
}
