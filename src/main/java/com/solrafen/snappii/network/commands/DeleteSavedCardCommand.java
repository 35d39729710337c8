/*
 * Builds the deleteSavedCard command. The builder takes the app and user ids up front and the card
 * id and live-mode flag through setters, then build() adds them, along with the device's type and
 * id, to the base params.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DeleteSavedCardCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "deleteSavedCard";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}


	public static class DeleteSavedCardCommandBuilder extends CommandBuilder<DeleteSavedCardCommand> {
		private String stripeCardId;
		private boolean useLiveMode;
		private String appDbId;
		private String userId;

		public DeleteSavedCardCommandBuilder(String appDbId, String userId) {
			this.appDbId = appDbId;
			this.userId = userId;
		}

		public DeleteSavedCardCommandBuilder setStripeCardId(String stripeCardId) {
			this.stripeCardId = stripeCardId;
			return this;
		}

		public DeleteSavedCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
			this.useLiveMode = useLiveMode;
			return this;
		}


		@Override
		public DeleteSavedCardCommand build() {
			DeleteSavedCardCommand command = super.build();
			Map<String, Object> params = command.getParams();
			params.put("appDbId", appDbId);
			params.put("userId", userId);
			// Device type and id are read from Utils when build() runs, not stored in the builder.
			params.put("deviceType", Utils.getDeviceType());
			params.put("deviceId", Utils.getDeviceId());
			params.put("stripeCardId", stripeCardId);
			// Stays false when setUseLiveMode was never called, and an unset stripeCardId is put
			// as null.
			params.put("useLiveMode", useLiveMode);
			return command;
		}
		@Override
		protected DeleteSavedCardCommand createNewCommand() {
			return new DeleteSavedCardCommand();
		}
	}
}
