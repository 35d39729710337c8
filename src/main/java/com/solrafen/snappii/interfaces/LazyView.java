package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

/**
 * A view whose value may need work (collecting, validating) before it can be handed out, so it is
 * delivered through a callback.
 */
public interface LazyView {

    /**
     * The value arrives through the callback, possibly later, not as a return value.
     */
    void getLazyValue(LazyValueCallback callback);

    interface LazyValueCallback {

        void onValueReceived(SValue value);

    }

}
