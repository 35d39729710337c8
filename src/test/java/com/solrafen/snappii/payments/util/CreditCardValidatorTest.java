/*
 * Checks CreditCardValidator on a spaced card number, its checksum and brand, and on expiry dates
 * relative to today's calendar.
 */
package com.solrafen.snappii.payments.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class CreditCardValidatorTest {

    private final CreditCardValidator validator = new CreditCardValidator();

    @Test
    public void validNumberPassesAndFailingChecksumIsRejected() {
        assertTrue(validator.isValidNumber("4242 4242 4242 4242"));
        assertEquals("Visa", validator.getType("4242 4242 4242 4242"));
        // Only the last digit differs from the valid number, so the checksum alone rejects it.
        assertFalse(validator.isValidNumber("4242 4242 4242 4241"));
    }

    @Test
    public void expiredDateIsRejected() {
        Calendar now = Calendar.getInstance();
        // Calendar months start at zero, so one is added. The current month passes this year but
        // not last year.
        String month = String.valueOf(now.get(Calendar.MONTH) + 1);
        assertTrue(validator.isValidExpiryDate(month, String.valueOf(now.get(Calendar.YEAR))));
        assertFalse(validator.isValidExpiryDate(month, String.valueOf(now.get(Calendar.YEAR) - 1)));
    }
}
