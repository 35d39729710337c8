package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.DataType;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions between the data sources (UTC text) and the device (local text).
 * Data sources keep datetimes as UTC "yyyy-MM-dd'T'HH:mm:ss", dates as "yyyy-MM-dd" and times as
 * "HH:mm:ss"; on the device they are shown as "MM/dd/yyyy hh:mm a", "MM/dd/yyyy" and "hh:mm a".
 */
public class DateTimeUtils {

    public static final String UTC_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String UTC_DATE_FORMAT = "yyyy-MM-dd";
    public static final String UTC_TIME_FORMAT = "HH:mm:ss";

    public static final String LOCAL_DATETIME_FORMAT = "MM/dd/yyyy hh:mm a";
    public static final String LOCAL_DATE_FORMAT = "MM/dd/yyyy";
    public static final String LOCAL_TIME_FORMAT = "hh:mm a";

    /** Further UTC forms the parser accepts for datetimes, e.g. with milliseconds or a zone. */
    private static final String[] UTC_DATETIME_ALTERNATIVES = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
    };

    private DateTimeUtils() {
    }

    /**
     * Parses data source text of the field type ("date", "time", anything else is a datetime).
     * A datetime is read as UTC; a date or a time has no zone and is read as local.
     */
    public static Date parseUTCStringDate(final String value, final String fieldType) throws ParseException {
        final String text = value.trim();
        if ("date".equals(fieldType)) {
            try {
                return localFormat(UTC_DATE_FORMAT).parse(text);
            } catch (final ParseException e) {
                return parseDatetime(text);
            }
        }
        if ("time".equals(fieldType)) {
            try {
                return localFormat(UTC_TIME_FORMAT).parse(text);
            } catch (final ParseException e) {
                return parseDatetime(text);
            }
        }
        return parseDatetime(text);
    }

    private static Date parseDatetime(final String text) throws ParseException {
        try {
            return utcFormat(UTC_DATETIME_FORMAT).parse(text);
        } catch (final ParseException first) {
            for (String pattern : UTC_DATETIME_ALTERNATIVES) {
                try {
                    return utcFormat(pattern).parse(text);
                } catch (final ParseException ignored) {
                }
            }
            throw first;
        }
    }

    /** The date as data source text for the type (see the class comment). */
    public static String formatLocalDateTimeToUTC(final DataType type, final Date date) {
        if (type == DataType.DATE) {
            return localFormat(UTC_DATE_FORMAT).format(date);
        }
        if (type == DataType.TIME) {
            return localFormat(UTC_TIME_FORMAT).format(date);
        }
        return utcFormat(UTC_DATETIME_FORMAT).format(date);
    }

    /** As formatLocalDateTimeToUTC(DataType, Date), with the type named "date", "time" or "datetime". */
    public static String formatLocalDateTimeToUTC(final String fieldType, final Date date) {
        return formatLocalDateTimeToUTC(toDataType(fieldType), date);
    }

    /**
     * Local text as shown on the device (formatDateToLocalString) to data source text of the
     * field type; text that can't be read is returned as it is.
     */
    public static String formatLocalDateTimeToUTC(final String fieldType, final String localValue) {
        if (StringUtils.isBlank(localValue)) {
            return localValue;
        }
        final DataType type = toDataType(fieldType);
        try {
            final Date date = localFormat(localPattern(type)).parse(localValue.trim());
            return formatLocalDateTimeToUTC(type, date);
        } catch (final ParseException e) {
            return localValue;
        }
    }

    /** The date as local text of the type (see the class comment). */
    public static String formatDateToLocalString(final Date date, final DataType type) {
        return localFormat(localPattern(type)).format(date);
    }

    /** As formatDateToLocalString(Date, DataType), with the type named "date", "time" or "datetime". */
    public static String formatDateToLocalString(final Date date, final String type) {
        return formatDateToLocalString(date, toDataType(type));
    }

    private static String localPattern(final DataType type) {
        if (type == DataType.DATE) {
            return LOCAL_DATE_FORMAT;
        }
        if (type == DataType.TIME) {
            return LOCAL_TIME_FORMAT;
        }
        return LOCAL_DATETIME_FORMAT;
    }

    private static DataType toDataType(final String type) {
        if ("date".equalsIgnoreCase(type)) {
            return DataType.DATE;
        }
        if ("time".equalsIgnoreCase(type)) {
            return DataType.TIME;
        }
        return DataType.DATETIME;
    }

    private static SimpleDateFormat utcFormat(final String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private static SimpleDateFormat localFormat(final String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }
}
