/*
 * Fills a PDF field with a date, a time or both, picked through the platform date and time
 * dialogs. run() resets the chosen flags and opens the date dialog first when a date is needed,
 * otherwise the time dialog. Each dialog's confirm handler writes into the shared Calendar, sets
 * its flag and calls notifyChosen. notifyChosen opens the time dialog after the date one when
 * needed and, once every needed part is chosen, formats the Calendar with the matching DataType
 * and reports the string.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;

class SetDateTimeValueAction extends SetItemValueAction {
    /**
     * The chosen flags are compared with the need flags, so run resets them before every pick.
     */
    private boolean isDateChosen = false;
    private boolean isTimeChosen = false;
    private boolean needChooseDate = false;
    private boolean needChooseTime = false;
    /**
     * One Calendar per action, created with the current moment; picked fields overwrite it and
     * unpicked ones keep their values from construction or an earlier run.
     */
    private Calendar calendar;
    private Context context;

    public SetDateTimeValueAction(Context context, String title, PdfField field, boolean needChooseDate, boolean needChooseTime) {
        super(title, field);
        this.needChooseDate = needChooseDate;
        this.needChooseTime = needChooseTime;
        this.calendar = Calendar.getInstance();
        this.context = context;
    }

    @Override
    public int getIcon() {
        int icon = R.drawable.datetime;
        // Both needs true, or both false, keep the combined datetime icon.
        if (!needChooseDate || !needChooseTime) {
            if (needChooseDate) {
                icon = R.drawable.date;
            } else if (needChooseTime) {
                icon = R.drawable.time;
            }
        }
        return icon;
    }

    public void notifyChosen() {
        // Acts only once the date requirement is met, so with a date needed but not yet chosen
        // this call does nothing; if the date is settled but a needed time is not, it opens the
        // time picker instead of reporting.
        if (needChooseDate == isDateChosen) {
            if (needChooseTime == isTimeChosen) {

                DataType type = DataType.DATETIME;

                // Both needs give DATETIME and a single need gives DATE or TIME; with neither, the
                // DATETIME default stays.
                if (needChooseDate && needChooseTime) {
                    type = DataType.DATETIME;
                } else if (needChooseDate) {
                    type = DataType.DATE;
                } else if (needChooseTime) {
                    type = DataType.TIME;
                }

                String newValue;
                newValue = DateTimeUtils.formatDateToLocalString(calendar.getTime(), type);

                notifyValueChanged(newValue);
            } else {
                chooseTime();
            }
        }
    }

    @Override
    public void run() {
        isDateChosen = false;
        isTimeChosen = false;
        // With neither need set, run opens no dialog and reports nothing.
        if (needChooseDate) {
            chooseDate();
        } else if (needChooseTime) {
            chooseTime();
        }
    }

    private void chooseDate() {
        // No date-set listener is passed; the date is read from the dialog's DatePicker in the
        // positive button handler set below. The picker starts at today's date, not at the stored
        // Calendar.
        DatePickerDialog alert = new DatePickerDialog(context, null, Calendar
                .getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        alert.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("doneButton", "Done"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();
                // DatePicker and Calendar both count months from zero, so the month is copied
                // unchanged.
                calendar.set(Calendar.YEAR, datePicker.getYear());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                isDateChosen = true;
                notifyChosen();
            }
        });
        alert.show();
    }

    private void chooseTime() {
        // Opened in 12-hour mode (last argument false) and seeded with the current time; on
        // confirm only hour and minute are written, and seconds keep their earlier value.
        TimePickerDialog alert = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                isTimeChosen = true;
                notifyChosen();
            }
        }, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), false);
        alert.show();
    }
}
