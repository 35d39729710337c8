/*
 * Builds the getUserCards command for one user of one app, with a live-mode flag and the device
 * type and id taken from Utils.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class GetUserCardsCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "getUserCards";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class GetUserCardsCommandBuilder extends CommandBuilder<GetUserCardsCommand>{
		private boolean useLiveMode;
		private String appDbId;
		private String userId;

		/**
		 * App and user ids are passed by position but not checked for null.
		 */
		public GetUserCardsCommandBuilder(String appDbId, String userId) {
			this.appDbId = appDbId;
			this.userId = userId;
		}

		public GetUserCardsCommandBuilder setUseLiveMode(boolean useLiveMode) {
			this.useLiveMode = useLiveMode;
			return this;
		}

		@Override
		public GetUserCardsCommand build() {
			GetUserCardsCommand command = super.build();
			Map<String, Object> params = command.getParams();
			params.put("appDbId", appDbId);
			params.put("userId", userId);
			params.put("deviceType", Utils.getDeviceType());
			params.put("deviceId", Utils.getDeviceId());
			// A primitive boolean, so false is sent when setUseLiveMode was never called.
			params.put("useLiveMode", useLiveMode);
			return command;
		}

		@Override
		protected GetUserCardsCommand createNewCommand() {
			return new GetUserCardsCommand();
		}
	}
}
