/*
 * Builds the "login" backend command from an e-mail and password given to the builder, with the
 * app and device ids as optional extras; build() writes all four into the command's parameter map.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * E-mail/password login of an app user. The reply is the user document read by the login
 * response handler.
 */
public class UserLoginCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "login";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class Builder extends CommandBuilder<UserLoginCommand> {
		private final String email;
		private final String password;
		private String appDbId;
		private String deviceId;

		/**
		 * E-mail and password are fixed at construction; the ids can be set later and stay null
		 * otherwise.
		 */
		public Builder(String email, String password) {
			this.email = email;
			this.password = password;
		}

		public Builder setAppDbId(String appDbId) {
			this.appDbId = appDbId;
			return this;
		}

		public Builder setDeviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		@Override
		public UserLoginCommand build() {
			UserLoginCommand command = super.build();
			Map<String, Object> params = command.getParams();
			addNotNullParam("email", email, params);
			addNotNullParam("password", password, params);
			// Put directly, so an unset app or device id is sent as a key with a null value.
			params.put("appDbId", appDbId);
			params.put("deviceId", deviceId);
			return command;
		}

		@Override
		protected UserLoginCommand createNewCommand() {
			return new UserLoginCommand();
		}
	}
}
