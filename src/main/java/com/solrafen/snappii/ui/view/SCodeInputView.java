package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SCodeValue;

/**
 * The view of a code input: a button (its click starts the scanner through the input's click
 * listener) that shows the scanned text. The scanner's result for this control is turned into the
 * code value, with the image of the code drawn into the app's codes folder, and told to the form.
 */
public class SCodeInputView extends SCustomButtonView<SCodeValue, CodeInput> {
    private static final String TAG = SCodeInputView.class.getSimpleName();

    private SViewListener sViewListener = SViewListener.DUMMY;

    public SCodeInputView(Context context, CodeInput control) {
        super(context, control);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // A result for another control goes to the registered waiter, which may still want it.
        if (bundle == null || !getControlId().equals(bundle.getControlId())) {
            return super.onActivityResult(bundle);
        }
        // A result that is not RESULT_OK or has no data is consumed without changing the value.
        if (bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null) {
            SCodeValue value = new SCodeValue(getControlId());
            // Encoding runs asynchronously, so true is returned before the value changes; on error
            // only a log is written and the old value stays.
            EncodeCodeHelper.encodeFrom(getContext(), value, bundle.getData(), new AsyncHandler<SCodeValue>() {
                @Override
                public void onSuccess(SCodeValue result) {
                    if (result != null) {
                        setValue(result);
                        // The inherited setValue tells nobody, so the form's listener is told
                        // here.
                        sViewListener.onValueChanged(SCodeInputView.this);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.w(TAG, "No code taken", e);
                }
            });
        }
        return true;
    }
}
