/*
 * Builds the logout command. build() requires the user id, app id and device id, and throws
 * IllegalStateException at the first of them that is null.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class LogoutCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "logout";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class Builder<T extends Builder>  extends CommandBuilder<LogoutCommand> {
		private String userId;
		private String appId;
		private String deviceId;
		private int platform;

		/**
		 * Each setter returns the builder itself so calls can be chained.
		 */
		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setDeviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder setPlatform(int platform) {
			this.platform = platform;
			return this;
		}

		@Override
		public LogoutCommand build() {
			LogoutCommand command = super.build();
			Map<String, Object> params = command.getParams();
			addNotNullParam("userId", userId, params);
			addNotNullParam("appId", appId, params);
			addNotNullParam("deviceId", deviceId, params);
			// platform is an int, so it is boxed and never null; this check cannot throw, and 0 is
			// sent when setPlatform was not called.
			addNotNullParam("platform", platform, params);
			return command;
		}

		@Override
		protected LogoutCommand createNewCommand() {
			return new LogoutCommand();
		}
	}
}
