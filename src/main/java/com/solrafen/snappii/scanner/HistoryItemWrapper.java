/*
 * Holds no state: getResult and getDisplayAndDetails both return null.
 */
package com.solrafen.snappii.scanner;

import com.google.zxing.Result;

public class HistoryItemWrapper {

    public Result getResult() {
        return null;
    }

    HistoryItemWrapper() {
    }

    public String getDisplayAndDetails() {
        return null;
    }
}
