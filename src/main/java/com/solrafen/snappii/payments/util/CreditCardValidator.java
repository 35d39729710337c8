package com.solrafen.snappii.payments.util;

import java.util.Calendar;

/**
 * The card brand from the card number, and the checks a card must pass before it is sent to the
 * payment service: the number's length for its brand and its Luhn checksum, an expiry month that
 * has not passed, and a CVC of the brand's length.
 */
public class CreditCardValidator {

    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String JCB = "JCB";
    public static final String UNKNOWN = "Unknown";

    /** The brand of the card number (spaces and dashes ignored), or "Unknown". */
    public String getType(String number) {
        // Spaces and dashes are stripped before matching, so "4111-1111" counts as Visa.
        String n = digits(number);
        if (n == null || n.isEmpty()) {
            return UNKNOWN;
        }
        if (n.startsWith("4")) {
            return VISA;
        }
        // String.matches must cover the whole string, hence each pattern's trailing ".*".
        if (n.matches("5[1-5].*") || n.matches("2[2-7].*")) {
            return MASTERCARD;
        }
        if (n.matches("3[47].*")) {
            return AMERICAN_EXPRESS;
        }
        if (n.startsWith("6011") || n.startsWith("65") || n.matches("64[4-9].*")) {
            return DISCOVER;
        }
        if (n.matches("3(0[0-5]|[68]).*")) {
            return DINERS_CLUB;
        }
        if (n.startsWith("35")) {
            return JCB;
        }
        return UNKNOWN;
    }

    /** True when the number has a length its brand allows and passes the Luhn checksum. */
    public boolean isValidNumber(String number) {
        String n = digits(number);
        // Only spaces and dashes are stripped, so any other character, or an empty number, fails
        // here.
        if (n == null || !n.matches("\\d+")) {
            return false;
        }
        String type = getType(n);
        int length = n.length();
        boolean lengthOk;
        if (AMERICAN_EXPRESS.equals(type)) {
            lengthOk = length == 15;
        } else if (DINERS_CLUB.equals(type)) {
            lengthOk = length >= 14 && length <= 19;
        } else if (VISA.equals(type)) {
            lengthOk = length == 13 || length == 16 || length == 19;
        } else if (UNKNOWN.equals(type)) {
            lengthOk = length >= 12 && length <= 19;
        } else {
            // MasterCard, Discover and JCB take 16 to 19 digits.
            lengthOk = length >= 16 && length <= 19;
        }
        return lengthOk && luhn(n);
    }

    /**
     * True when month (1-12) and year (two or four digits) name the current month or a later one:
     * a card is valid to the end of its expiry month.
     */
    public boolean isValidExpiryDate(String month, String year) {
        int m;
        int y;
        try {
            m = Integer.parseInt(month.trim());
            y = Integer.parseInt(year.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
        if (m < 1 || m > 12 || y < 0) {
            return false;
        }
        // Values below 100 get 2000 added; three- and four-digit years are kept as given.
        if (y < 100) {
            y += 2000;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the + 1.
        return y > thisYear || (y == thisYear && m >= now.get(Calendar.MONTH) + 1);
    }

    /** True when the CVC has the length of the card's brand: 4 digits for American Express, else 3. */
    public boolean isValidCvc(String cvc, String number) {
        if (cvc == null || !cvc.trim().matches("\\d+")) {
            return false;
        }
        // The brand comes from the card number, so an unknown or null number expects 3 digits.
        return cvc.trim().length() == (AMERICAN_EXPRESS.equals(getType(number)) ? 4 : 3);
    }

    private static String digits(String number) {
        return number == null ? null : number.replaceAll("[ -]", "");
    }

    private static boolean luhn(String n) {
        int sum = 0;
        boolean alternate = false;
        // Every second digit from the right is doubled, and 9 is taken off when over 9 (7 gives
        // 14, then 5). For "18": 8 + 1*2 = 10, which passes.
        for (int i = n.length() - 1; i >= 0; i--) {
            int d = n.charAt(i) - '0';
            if (alternate) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            alternate = !alternate;
        }
        return sum % 10 == 0;
    }
}
