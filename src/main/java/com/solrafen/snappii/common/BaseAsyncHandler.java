package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;

/**
 * An AsyncHandler that hands results and errors on to a delegate; subclasses override a part and
 * call super for the rest. Without a delegate a result is dropped and an error is logged.
 */
public class BaseAsyncHandler<T> implements AsyncHandler<T> {
    private static final String TAG = BaseAsyncHandler.class.getName();

    /**
     * May be null.
     */
    private final AsyncHandler<T> delegate;

    public BaseAsyncHandler() {
        this(null);
    }

    public BaseAsyncHandler(final AsyncHandler<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(final T result) {
        // Without a delegate the result is silently dropped.
        if (delegate != null) {
            delegate.onSuccess(result);
        }
    }

    @Override
    public void onError(final Exception e) {
        if (delegate != null) {
            // With a delegate the error is not logged here; the delegate owns it.
            delegate.onError(e);
        } else {
            Log.e(TAG, "Unhandled error", e);
        }
    }
}
