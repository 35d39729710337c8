/*
 * Shows a field the user cannot type into; a tap opens the date picker, the time picker, or the
 * date picker and then the time picker, by the control's format (date and time when it has none).
 * One Calendar carries what each dialog picks into the next. Before the first dialog opens, that
 * Calendar is seeded from the current value when the value is a non-empty calendar value.
 * Confirming the last dialog runs chosen, which writes the moment into the value given by
 * setValue, shows its formatted text and reports the change to the listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of a date/time input: a field that opens the date picker, the time picker or both
 * (by the control's format) and shows the chosen moment.
 */
public class SDatetimeInputView extends SEditTextView implements SView<SValue>, SCanBeCleared, View.OnClickListener {
    private final DatetimeInput control;
    private SValue value;
    /**
     * Starts as DUMMY, and setSViewListener puts DUMMY back for null, so chosen can call it
     * without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Kept for the view's whole life. When the value is empty, the dialogs open on the last moment
     * picked here, or on the moment the view was created.
     */
    private final Calendar calendar = Calendar.getInstance();

    public SDatetimeInputView(Context context, DatetimeInput control) {
        super(context);
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        // These three calls stop focus, keys and the soft keyboard, so the text changes only
        // through setText after a pick or a setValue.
        editText.setFocusable(false);
        editText.setKeyListener(null);
        editText.setInputType(InputType.TYPE_NULL);
        setHint(control.getPlaceHolder());
        setRequired(control.isRequired());
        setOnClickListener(this);
    }

    /**
     * A null format counts as DATETIME, so such a control asks for both a date and a time.
     */
    private DataType getFormat() {
        return control.getFormat() != null ? control.getFormat() : DataType.DATETIME;
    }

    @Override
    public void onClick(View v) {
        // A disabled view ignores taps without opening any dialog.
        if (!isEnabled()) {
            return;
        }
        if (value instanceof SCalendarValue && !value.isEmpty() && ((SCalendarValue) value).getCalendar() != null) {
            calendar.setTime(((SCalendarValue) value).getCalendar().getTime());
        }
        // TIME opens only the time dialog, so the calendar's date fields stay as they were.
        if (getFormat() == DataType.TIME) {
            chooseTime();
        } else {
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Only the date fields change and the time of day stays. The month is
                    // zero-based as the picker gives it: March is 2.
                    calendar.set(year, month, dayOfMonth);
                    // DATE stops after this dialog. DATETIME chains to the time dialog, so the
                    // value changes only once both dialogs are confirmed.
                    if (getFormat() == DataType.DATE) {
                        chosen();
                    } else {
                        chooseTime();
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private void chooseTime() {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed because the picker offers only hours and minutes.
                calendar.set(Calendar.SECOND, 0);
                chosen();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    private void chosen() {
        // Without a value from setValue, the pick is dropped: nothing is shown or reported.
        if (value == null) {
            return;
        }
        // Only a calendar value that has a calendar keeps the moment itself. Any other value gets
        // just the text.
        if (value instanceof SCalendarValue && ((SCalendarValue) value).getCalendar() != null) {
            ((SCalendarValue) value).getCalendar().setTime(calendar.getTime());
        }
        // The text is formatted for the same format that chose the dialogs.
        value.setTextValue(DateTimeUtils.formatDateToLocalString(calendar.getTime(), getFormat()));
        // Marks the value as set by the user: it is no longer empty and no longer the default.
        value.setEmpty(false);
        value.setDefault(false);
        setText(value.getTextValue());
        // Reported last, so the listener sees the updated value and text.
        sViewListener.onValueChanged(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // A null or empty value shows "". A null text also shows as "".
        setText(value == null || value.isEmpty() ? "" : StringUtils.defaultString(value.getTextValue()));
    }

    @Override
    public void clear() {
        // Keeps the same value object, marks it empty and blanks its text, then lets setValue
        // blank the field. With no value there is nothing to clear.
        if (value != null) {
            value.setEmpty(true);
            value.setTextValue("");
            setValue(value);
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
