package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * A date, a time or both (the format tells which). The text is the local form shown to the user;
 * submit sends the moment converted to UTC, as data-source writes do.
 */
public class SCalendarValue extends SValue {

    private static final long serialVersionUID = 1L;

    private Calendar calendar;
    /**
     * DATETIME is the default until setFormat is called.
     */
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    /** A date-time value with no moment set. */
    public static SCalendarValue createEmpty() {
        SCalendarValue value = new SCalendarValue();
        // No calendar and the empty flag set, so toString gives "".
        value.setEmpty(true);
        return value;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /** Sets the moment; the text becomes its local form and the value is empty without one. */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
        if (calendar != null) {
            // super is called to skip the parsing override, because the text is already in local
            // form.
            super.setTextValue(DateTimeUtils.formatDateToLocalString(calendar.getTime(), format));
        } else {
            super.setTextValue(null);
        }
    }

    /**
     * Sets the text; text that reads as a moment, in the local form the value shows or in the UTC
     * form data sources hold, sets the moment (and the text becomes its local form); other text,
     * or blank text, clears the moment.
     */
    @Override
    public void setTextValue(String textValue) {
        // Stored first, so text that does not parse is kept as it was given while the moment is
        // cleared.
        super.setTextValue(textValue);
        if (textValue == null || textValue.trim().isEmpty()) {
            calendar = null;
            return;
        }
        Date date = parse(textValue);
        if (date == null) {
            calendar = null;
        } else {
            // The existing Calendar is reused, keeping its time zone. Clones do not share it,
            // because copyContents clones it.
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            calendar.setTime(date);
            super.setTextValue(DateTimeUtils.formatDateToLocalString(date, format));
        }
    }

    private Date parse(String text) {
        // The text is turned into UTC and then parsed as UTC, so both the local form and the
        // stored UTC form read back as the same moment.
        String utcText = DateTimeUtils.formatLocalDateTimeToUTC(format.getValue(), text);
        try {
            return DateTimeUtils.parseUTCStringDate(utcText, format.getValue());
        } catch (ParseException e) {
            return null;
        }
    }

    public DataType getFormat() {
        return format;
    }

    /** DATE, TIME or DATETIME; null keeps DATETIME. */
    public void setFormat(DataType format) {
        this.format = format != null ? format : DataType.DATETIME;
        // Changing the format shows the same moment in the new form.
        if (calendar != null) {
            super.setTextValue(DateTimeUtils.formatDateToLocalString(calendar.getTime(), this.format));
        }
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        if (calendar != null) {
            // The clone gets its own Calendar; otherwise setTime on one value would move the
            // other.
            calendar = (Calendar) calendar.clone();
        }
    }

    @Override
    public String toString() {
        if (isEmpty() || calendar == null) {
            return "";
        }
        // Submit sends this UTC form. There is no moment in an empty value, so it gives "".
        return DateTimeUtils.formatLocalDateTimeToUTC(format, calendar.getTime());
    }

}
