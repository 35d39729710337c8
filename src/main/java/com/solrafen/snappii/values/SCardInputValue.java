/*
 * Holds a payment card entered in a card input and shows it only in masked form. The card keeps
 * its number, expiry, CVC, cardholder, billing address, brand and payment-service id. Setting the
 * card also decides whether the value is empty, based on the number. The text value is built from
 * the brand and the last four digits. Cloning swaps in a field-by-field copy of the card, so the
 * copy and the original never share one card object.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

/**
 * A payment card entered or picked in a card input. Its text names the card without its number
 * ("VISA **** 4242"); the card itself goes to the payment service, never into submitted text.
 */
public class SCardInputValue extends SValue {

    private static final long serialVersionUID = 1L;

    private CreditCard creditCard;

    public SCardInputValue(String controlId) {
        super(controlId);
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    /** Sets the card; the value is empty without a card number. */
    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
        // The number is trimmed first, so a number made only of spaces ("   ") also leaves the
        // value empty.
        setEmpty(creditCard == null || creditCard.getNumber() == null || creditCard.getNumber().trim().isEmpty());
    }

    @Override
    public String getTextValue() {
        // With no card, or a card without a number, the text comes from the base value instead of
        // from the card.
        if (creditCard == null || creditCard.getNumber() == null) {
            return super.getTextValue();
        }
        // Spaces, dashes and any other non-digits are dropped before taking the last four, so
        // "4242-4242-4242-4242" gives "4242".
        String digits = creditCard.getNumber().replaceAll("\\D", "");
        // A number of four or fewer digits is kept whole, e.g. "12" gives "**** 12"; with brand
        // "VISA" and the full number above the result is "VISA **** 4242".
        String last4 = digits.length() > 4 ? digits.substring(digits.length() - 4) : digits;
        String brand = creditCard.getBrand();
        return (brand != null && !brand.isEmpty() ? brand + " " : "") + "**** " + last4;
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        // A clone would otherwise point at the same card, and changing a card field through one
        // value would change the other.
        if (creditCard != null) {
            creditCard = creditCard.copy();
        }
    }

    /**
     * Plain holder of the card details; every field is a String set on its own, and nothing here
     * checks its format.
     */
    public static class CreditCard implements Serializable {

        private static final long serialVersionUID = 1L;

        private String number;
        private String expMonth;
        private String expYear;
        private String cvc;
        private String cardholderName;
        private String addressLine1;
        private String addressLine2;
        private String addressCity;
        private String addressState;
        private String addressCountry;
        private String addressZip;
        private String brand;
        private String stripeId;

        /**
         * Copies all thirteen fields one by one; a new field must be added here too, or clones
         * will lose it.
         */
        CreditCard copy() {
            CreditCard copy = new CreditCard();
            copy.number = number;
            copy.expMonth = expMonth;
            copy.expYear = expYear;
            copy.cvc = cvc;
            copy.cardholderName = cardholderName;
            copy.addressLine1 = addressLine1;
            copy.addressLine2 = addressLine2;
            copy.addressCity = addressCity;
            copy.addressState = addressState;
            copy.addressCountry = addressCountry;
            copy.addressZip = addressZip;
            copy.brand = brand;
            copy.stripeId = stripeId;
            return copy;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getExpMonth() {
            return expMonth;
        }

        public void setExpMonth(String expMonth) {
            this.expMonth = expMonth;
        }

        public String getExpYear() {
            return expYear;
        }

        public void setExpYear(String expYear) {
            this.expYear = expYear;
        }

        public String getCvc() {
            return cvc;
        }

        public void setCvc(String cvc) {
            this.cvc = cvc;
        }

        public String getCardholderName() {
            return cardholderName;
        }

        public void setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
        }

        public String getAddressLine1() {
            return addressLine1;
        }

        public void setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
        }

        public String getAddressLine2() {
            return addressLine2;
        }

        public void setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
        }

        public String getAddressCity() {
            return addressCity;
        }

        public void setAddressCity(String addressCity) {
            this.addressCity = addressCity;
        }

        public String getAddressState() {
            return addressState;
        }

        public void setAddressState(String addressState) {
            this.addressState = addressState;
        }

        public String getAddressCountry() {
            return addressCountry;
        }

        public void setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
        }

        public String getAddressZip() {
            return addressZip;
        }

        public void setAddressZip(String addressZip) {
            this.addressZip = addressZip;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        /** The card's id with the payment service; empty for a card not stored there. */
        public String getStripeId() {
            return stripeId;
        }

        public void setStripeId(String stripeId) {
            this.stripeId = stripeId;
        }

    }

}
