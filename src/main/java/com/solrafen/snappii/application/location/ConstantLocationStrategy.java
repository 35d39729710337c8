/*
 * A location strategy that never tracks the device: its location check completes without emitting
 * a value, and starting or stopping updates has no effect.
 */
package com.solrafen.snappii.application.location;

import android.app.Activity;

import rx.Observable;

public class ConstantLocationStrategy extends AbstractLocationStrategy {
    public ConstantLocationStrategy() {
    }

    @Override
    public Observable<Boolean> checkLocation(Activity activity) {
        return Observable.empty();
    }

    @Override
    public void subscribeToUpdates() {
        // do nothing
    }

    @Override
    public void unsubscribeToUpdates() {
        // do nothing
    }
}
