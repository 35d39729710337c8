/*
 * Checks two DateTimeUtils round trips. In the first, a UTC instant is formatted to zone-free text
 * and parsed back to the same Date. In the second, a date formatted for the device's zone goes
 * back to plain yyyy-MM-dd.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.config.controls.DataType;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtilsTest {

    @Test
    public void datetimeIsSentAsUtcAndReadBack() throws Exception {
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds, which the seconds-only text could not carry, so the
        // parsed Date can equal the original exactly.
        utc.clear();
        utc.set(2021, Calendar.MARCH, 4, 17, 30, 15);
        final Date date = utc.getTime();
        final String text = DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, date);
        assertEquals("2021-03-04T17:30:15", text);
        assertEquals(date, DateTimeUtils.parseUTCStringDate(text, "datetime"));
    }

    @Test
    public void shownDateOfAPdfFieldIsStoredInDataSourceForm() {
        final Calendar local = Calendar.getInstance();
        local.clear();
        local.set(2020, Calendar.DECEMBER, 31);
        final String shown = DateTimeUtils.formatDateToLocalString(local.getTime(), DataType.DATE);
        assertEquals("2020-12-31", DateTimeUtils.formatLocalDateTimeToUTC("date", shown));
    }
}
