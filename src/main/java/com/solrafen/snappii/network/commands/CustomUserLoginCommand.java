/*
 * Builds the customLogin server command. The builder collects the login credentials and optional
 * ids, and build() adds them to the params that the base builder has already filled with cmd and
 * format.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomUserLoginCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "customLogin";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class Builder extends CommandBuilder<CustomUserLoginCommand> {
		private Map<String, String> fieldMap = new HashMap<>();
		private String deviceId;
		private String operation;
		private String consumerId;
		private String appDbId;

		/**
		 * Login and password go into a field map that build() turns into JSON; neither is checked
		 * for null here.
		 */
		public Builder(String login, String password) {
			fieldMap.put("login", login);
			fieldMap.put("password", password);
		}

		public Builder setAppDbId(String appDbId) {
			this.appDbId = appDbId;
			return this;
		}

		public Builder setDeviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder setOperation(String operation) {
			this.operation = operation;
			return this;
		}

		public Builder setConsumerId(String consumerId) {
			this.consumerId = consumerId;
			return this;
		}

		@Override
		public CustomUserLoginCommand build() {
			// The credentials travel as one JSON string under setClause rather than as separate
			// params.
			JSONObject setClause = new JSONObject(fieldMap);
			CustomUserLoginCommand loginCommand = super.build();
			Map<String, Object> params = loginCommand.getParams();
			// Ids that were never set are still put, with null values, because nothing here checks
			// them.
			params.put("operation", operation);
			params.put("consumerId", consumerId);
			params.put("appDbId", appDbId);
			params.put("deviceId", deviceId);
			params.put("setClause", setClause.toString());

			return loginCommand;
		}

		@Override
		protected CustomUserLoginCommand createNewCommand() {
			return new CustomUserLoginCommand();
		}
	}


}
