package com.solrafen.snappii.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Works out how much of a form is filled (the share of its inputs that hold a value) and shows it
 * as a percentage, e.g. "50%" with 2 of 4 inputs filled.
 */
public class FormFillingPercent extends AsyncTask<Void, Void, Integer> {
    private final List<Control> controls;
    private final SFormValue formValue;
    private final TextView view;

    public FormFillingPercent(List<Control> controls, SFormValue formValue, TextView view) {
        // Copied because doInBackground reads the list on a worker thread. formValue is not
        // copied.
        this.controls = new ArrayList<>(controls);
        this.formValue = formValue;
        this.view = view;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs on a background thread.
        return percent(controls, formValue);
    }

    @Override
    protected void onPostExecute(Integer percent) {
        // Runs on the UI thread. Without a view the result is dropped.
        if (view != null) {
            view.setText(percent + "%");
        }
    }

    /**
     * @return 0..100; a form without inputs counts as filled
     */
    static int percent(List<Control> controls, SFormValue formValue) {
        int inputs = 0;
        int filled = 0;
        for (Control control : controls) {
            // Calculated fields are FormInputs too, but they are never counted.
            if (!(control instanceof FormInput) || control instanceof CalculatedField) {
                continue;
            }
            inputs++;
            SValue value = formValue.getValueByControlId(control.getControlId());
            // Blank text counts as unfilled, so an input holding only spaces is not filled.
            if (value != null && !value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                filled++;
            }
        }
        // Integer division rounds down: 2 of 3 gives 66. The result never exceeds 100 because
        // filled is at most inputs.
        return inputs == 0 ? 100 : filled * 100 / inputs;
    }
}
