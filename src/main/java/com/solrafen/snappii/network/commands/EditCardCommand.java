/*
 * Builds the editCard command for a saved card. The builder gathers the card id, billing address,
 * expiry, cardholder name and live-mode flag, and build() writes all of them, together with the
 * app, user and device ids, into the params the base builder started.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class EditCardCommand implements ServerCommand {
	private Map<String, Object> params = new HashMap<>();

	public EditCardCommand() {
	}

	@Override
	public String getCommand() {
		return "editCard";
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Only the two constructor ids are taken up front. Nothing is validated, so each string field
	 * left unset is put into params as null.
	 */
	public static class EditCardCommandBuilder extends CommandBuilder<EditCardCommand> {
		private String stripeCardId;
		private String addressCity;
		private String addressCountry;
		private String addressLine1;
		private String addressLine2;
		private String addressState;
		private String addressZip;
		private String expirationYear;
		private String expirationMonth;
		private String cardholderName;
		private boolean useLiveMode;
		private String appDbId;
		private String userId;

		/**
		 * App and user ids are passed by position; every other field comes from chained setters,
		 * each of which returns this.
		 */
		public EditCardCommandBuilder(String appDbId, String userId) {
			this.appDbId = appDbId;
			this.userId = userId;
		}

		public EditCardCommandBuilder setStripeCardId(String stripeCardId) {
			this.stripeCardId = stripeCardId;
			return this;
		}

		public EditCardCommandBuilder setAddressCity(String addressCity) {
			this.addressCity = addressCity;
			return this;
		}

		public EditCardCommandBuilder setAddressCountry(String addressCountry) {
			this.addressCountry = addressCountry;
			return this;
		}

		public EditCardCommandBuilder setAddressLine1(String addressLine1) {
			this.addressLine1 = addressLine1;
			return this;
		}

		public EditCardCommandBuilder setAddressLine2(String addressLine2) {
			this.addressLine2 = addressLine2;
			return this;
		}

		public EditCardCommandBuilder setAddressState(String addressState) {
			this.addressState = addressState;
			return this;
		}

		public EditCardCommandBuilder setAddressZip(String addressZip) {
			this.addressZip = addressZip;
			return this;
		}

		/**
		 * Month and year are kept as strings and put unchanged, so any formatting, such as a
		 * leading zero, is up to the caller.
		 */
		public EditCardCommandBuilder setExpirationMonth(String expirationMonth) {
			this.expirationMonth = expirationMonth;
			return this;
		}

		public EditCardCommandBuilder setExpirationYear(String expirationYear) {
			this.expirationYear = expirationYear;
			return this;
		}

		public EditCardCommandBuilder setCardholderName(String cardholdername) {
			this.cardholderName = cardholdername;
			return this;
		}

		public EditCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
			this.useLiveMode = useLiveMode;
			return this;
		}

		@Override
		public EditCardCommand build() {
			// super.build() runs first, so cmd and format are already in params before the card
			// fields are added.
			EditCardCommand command = super.build();
			Map<String, Object> params = command.getParams();
			params.put("appDbId", appDbId);
			params.put("userId", userId);
			// Device type and id come from Utils at build time rather than from builder fields.
			params.put("deviceType", Utils.getDeviceType());
			params.put("deviceId", Utils.getDeviceId());
			params.put("stripeCardId", stripeCardId);
			params.put("addressCity", addressCity);
			params.put("addressCountry", addressCountry);
			params.put("addressLine1", addressLine1);
			params.put("addressLine2", addressLine2);
			params.put("addressState", addressState);
			params.put("addressZip", addressZip);
			params.put("expirationMonth", expirationMonth);
			params.put("expirationYear", expirationYear);
			params.put("cardholderName", cardholderName);
			// A primitive, so it is sent as false, not left absent, when setUseLiveMode was never
			// called.
			params.put("useLiveMode", useLiveMode);
			return command;
		}

		@Override
		protected EditCardCommand createNewCommand() {
			return new EditCardCommand();
		}
	}


}
