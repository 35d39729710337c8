/*
 * Builds the "makePayment" backend command that charges a stored card. The builder collects the
 * app and user ids, the amount, card, currency, description, item and mode. build() writes them
 * into the command's parameter map, together with the device type and id read from Utils at that
 * moment.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to charge a saved card of the user for an amount.
 */
public class MakePaymentCommand implements ServerCommand {
	/**
	 * Each command gets its own map, and getParams hands out this same instance, so the builder's
	 * puts land directly in the command.
	 */
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "makePayment";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class MakePaymentCommandBuilder extends CommandBuilder<MakePaymentCommand> {
		private final String appDbId;
		private final String userId;
		private BigDecimal amount;
		private String currency;
		private String description;
		private String itemId;
		private String stripeCardId;
		private boolean useLiveMode;

		public MakePaymentCommandBuilder(String appDbId, String userId) {
			this.appDbId = appDbId;
			this.userId = userId;
		}

		public MakePaymentCommandBuilder setAmount(BigDecimal amount) {
			this.amount = amount;
			return this;
		}

		public MakePaymentCommandBuilder setCurrency(String currency) {
			this.currency = currency;
			return this;
		}

		public MakePaymentCommandBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public MakePaymentCommandBuilder setItemId(String itemId) {
			this.itemId = itemId;
			return this;
		}

		public MakePaymentCommandBuilder setStripeCardId(String stripeCardId) {
			this.stripeCardId = stripeCardId;
			return this;
		}

		public MakePaymentCommandBuilder setUseLiveMode(boolean useLiveMode) {
			this.useLiveMode = useLiveMode;
			return this;
		}

		@Override
		public MakePaymentCommand build() {
			MakePaymentCommand command = super.build();
			Map<String, Object> params = command.getParams();
			params.put("appDbId", appDbId);
			params.put("userId", userId);
			params.put("deviceType", Utils.getDeviceType());
			params.put("deviceId", Utils.getDeviceId());
			// toPlainString avoids exponent notation: new BigDecimal("1E+2") gives "100" here,
			// where toString would give "1E+2". An unset amount is passed on as null.
			addNotNullParam("amount", amount == null ? null : amount.toPlainString(), params);
			addNotNullParam("stripeCardId", stripeCardId, params);
			// Currency and description are stored even when unset, so their keys are present with
			// null values; itemId below is added only when it was set.
			params.put("currency", currency);
			params.put("description", description);
			if (itemId != null) {
				params.put("itemId", itemId);
			}
			// A primitive, so it is false unless setUseLiveMode(true) was called.
			params.put("useLiveMode", useLiveMode);
			return command;
		}

		@Override
		protected MakePaymentCommand createNewCommand() {
			return new MakePaymentCommand();
		}
	}
}
