package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a view that started an activity for a result needs to get it back: the id of the control
 * that asked, its own extras, and, once the activity returned, the result code and data.
 */
public class SBundle {
    /**
     * Fixed at construction; result receivers compare it with their own control id to decide
     * whether a result is theirs.
     */
    private final String controlId;
    private final Bundle bundle = new Bundle();
    /**
     * Until set this is 0, which Activity reads as RESULT_CANCELED, so an unset result is never
     * taken as RESULT_OK.
     */
    private int resultCode;
    private Intent data;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }
}
