/*
 * Builds the getTaxAndShippingAmount command from an app id, an order amount, a country and a
 * state, and adds the device type and id from Utils when built.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GetTaxAndShippingCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "getTaxAndShippingAmount";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class GetTaxAndShippingCommandBuilder extends CommandBuilder<GetTaxAndShippingCommand> {
		private BigDecimal amount;
		private String appDbId;
		private String countryName;
		private String stateName;

		public GetTaxAndShippingCommandBuilder(String appDbId) {
			this.appDbId = appDbId;
		}

		public GetTaxAndShippingCommandBuilder setAmount(BigDecimal amount) {
			this.amount = amount;
			return this;
		}

		/**
		 * The argument is stored as countryName and sent under that key in whatever form the
		 * caller passes; setStateName works the same way for stateName.
		 */
		public GetTaxAndShippingCommandBuilder setCountryName(String countryCode) {
			this.countryName = countryCode;
			return this;
		}

		public GetTaxAndShippingCommandBuilder setStateName(String stateCode) {
			this.stateName = stateCode;
			return this;
		}

		@Override
		public GetTaxAndShippingCommand build() {
			GetTaxAndShippingCommand command = super.build();
			Map<String, Object> params = command.getParams();
			params.put("appDbId", appDbId);
			params.put("deviceType", Utils.getDeviceType());
			params.put("deviceId", Utils.getDeviceId());
			// The BigDecimal is put as an object, not a string, and an unset amount, country or
			// state is put as null.
			params.put("amount", amount);
			params.put("countryName", countryName);
			params.put("stateName", stateName);
			return command;
		}
		@Override
		protected GetTaxAndShippingCommand createNewCommand() {
			return new GetTaxAndShippingCommand();
		}
	}
}
