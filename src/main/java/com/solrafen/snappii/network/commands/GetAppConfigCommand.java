/*
 * Builds the getAppConfigExt command. The abstract builder takes the app id, an optional device
 * type and a device id that build() requires.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAppConfigCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	protected GetAppConfigCommand() {
	}

	@Override
	public String getCommand() {
		return "getAppConfigExt";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * T is the concrete subclass, so setDeviceType and setDeviceId return that type and let a
	 * chain continue with the subclass's own setters.
	 */
	public static abstract class Builder<T extends Builder> extends CommandBuilder<GetAppConfigCommand> {
		private long appId;
		private String deviceId;
		private int deviceType;

		public Builder(long appId) {
			this.appId = appId;
		}

		public T setDeviceType(int deviceType) {
			this.deviceType = deviceType;
			return (T) this;
		}

		public T setDeviceId(String deviceId) {
			this.deviceId = deviceId;
			return (T) this;
		}

		@Override
		public GetAppConfigCommand build() {
			GetAppConfigCommand command = super.build();
			Map<String, Object> params = command.getParams();
			// The long app id is sent under the appDbId key.
			params.put("appDbId", appId);
			// A missing device id makes build() throw IllegalStateException; deviceType is sent as
			// 0 if it was never set.
			addNotNullParam("deviceId", deviceId, params);
			params.put("deviceType", deviceType);
			return command;
		}

		@Override
		protected GetAppConfigCommand createNewCommand() {
			return new GetAppConfigCommand();
		}
	}
}
