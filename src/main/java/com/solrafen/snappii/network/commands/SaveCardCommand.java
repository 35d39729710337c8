/*
 * Builds the "saveCard" backend command that stores a payment card for a user. The builder takes
 * the app and user ids up front, and each card and billing-address field through chained setters.
 * build() writes them all into the command's parameter map, adding the device type and id from
 * Utils as read at build time. Only the card number goes through addNotNullParam; the other fields
 * are stored as they are.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores a new payment card for the user on the server; the reply carries the stored card's id.
 */
public class SaveCardCommand implements ServerCommand {
	/**
	 * Starts empty for each command and is filled by the builder's build().
	 */
	private Map<String, Object> params = new HashMap<>();

	@Override
	public String getCommand() {
		return "saveCard";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public static class SaveCardCommandBuilder extends CommandBuilder<SaveCardCommand> {
		private final String appDbId;
		private final String userId;
		private String number;
		private String cvc;
		private String expirationMonth;
		private String expirationYear;
		private String cardholderName;
		private String addressLine1;
		private String addressLine2;
		private String addressCity;
		private String addressState;
		private String addressZip;
		private String addressCountry;
		private boolean useLiveMode;

		/**
		 * App and user ids are fixed here; all other fields start null and useLiveMode false.
		 */
		public SaveCardCommandBuilder(String appDbId, String userId) {
			this.appDbId = appDbId;
			this.userId = userId;
		}

		public SaveCardCommandBuilder setNumber(String number) {
			this.number = number;
			return this;
		}

		public SaveCardCommandBuilder setCvc(String cvc) {
			this.cvc = cvc;
			return this;
		}

		public SaveCardCommandBuilder setExpirationMonth(String expirationMonth) {
			this.expirationMonth = expirationMonth;
			return this;
		}

		public SaveCardCommandBuilder setExpirationYear(String expirationYear) {
			this.expirationYear = expirationYear;
			return this;
		}

		public SaveCardCommandBuilder setCardholderName(String cardholderName) {
			this.cardholderName = cardholderName;
			return this;
		}

		public SaveCardCommandBuilder setAddressLine1(String addressLine1) {
			this.addressLine1 = addressLine1;
			return this;
		}

		public SaveCardCommandBuilder setAddressLine2(String addressLine2) {
			this.addressLine2 = addressLine2;
			return this;
		}

		public SaveCardCommandBuilder setAddressCity(String addressCity) {
			this.addressCity = addressCity;
			return this;
		}

		public SaveCardCommandBuilder setAddressState(String addressState) {
			this.addressState = addressState;
			return this;
		}

		public SaveCardCommandBuilder setAddressZip(String addressZip) {
			this.addressZip = addressZip;
			return this;
		}

		public SaveCardCommandBuilder setAddressCountry(String addressCountry) {
			this.addressCountry = addressCountry;
			return this;
		}

		public SaveCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
			this.useLiveMode = useLiveMode;
			return this;
		}

		@Override
		public SaveCardCommand build() {
			SaveCardCommand command = super.build();
			// The map returned is the command's own field, so entries put here are what the
			// command carries.
			Map<String, Object> params = command.getParams();
			params.put("appDbId", appDbId);
			params.put("userId", userId);
			params.put("deviceType", Utils.getDeviceType());
			params.put("deviceId", Utils.getDeviceId());
			addNotNullParam("number", number, params);
			// From here on each field is put directly, so an unset one appears as its key with a
			// null value rather than being left out.
			params.put("cvc", cvc);
			params.put("expirationMonth", expirationMonth);
			params.put("expirationYear", expirationYear);
			params.put("cardholderName", cardholderName);
			params.put("addressLine1", addressLine1);
			params.put("addressLine2", addressLine2);
			params.put("addressCity", addressCity);
			params.put("addressState", addressState);
			params.put("addressZip", addressZip);
			params.put("addressCountry", addressCountry);
			// Stored as a Boolean, false unless setUseLiveMode(true) was called.
			params.put("useLiveMode", useLiveMode);
			return command;
		}

		@Override
		protected SaveCardCommand createNewCommand() {
			// A fresh command whose parameter map starts empty.
			return new SaveCardCommand();
		}
	}
}
