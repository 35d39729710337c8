/*
 * Filters the views down to the LazyView ones and asks each for its value. It counts the answers
 * in a counter shared by all callbacks and calls finish when the counter reaches zero. With no
 * lazy views, completion runs on the caller's thread before process returns. A view that never
 * answers keeps completion from running.
 */
package com.solrafen.snappii.utils;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the values of views that hand them out only through a callback (LazyView) into the
 * form value, then runs the completion callback once, on the main thread, after the last one
 * arrived (at once when there is none).
 */
public final class LazyViewsProcessor {

    private LazyViewsProcessor() {
    }

    public static void process(List<SView> views, final SFormValue formValue, final Runnable completion) {
        final List<LazyView> lazyViews = new ArrayList<>();
        for (SView view : views) {
            if (view instanceof LazyView) {
                lazyViews.add((LazyView) view);
            }
        }
        if (lazyViews.isEmpty()) {
            finish(completion);
            return;
        }
        // A one-element array lets the anonymous callbacks share and decrement one count. Every
        // decrement goes through runOnMain, so the count needs no lock.
        final int[] pending = {lazyViews.size()};
        for (LazyView lazyView : lazyViews) {
            lazyView.getLazyValue(new LazyView.LazyValueCallback() {
                // This flag is per callback: a view that answers twice counts down only once, so
                // completion cannot run early.
                private boolean received;

                @Override
                public void onValueReceived(final SValue value) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (received) {
                                return;
                            }
                            received = true;
                            // A null value still counts as an answer but adds nothing to the form
                            // value.
                            if (value != null) {
                                formValue.addControlValue(value);
                            }
                            pending[0]--;
                            if (pending[0] == 0) {
                                finish(completion);
                            }
                        }
                    });
                }
            });
        }
    }

    private static void finish(Runnable completion) {
        if (completion != null) {
            completion.run();
        }
    }

    private static void runOnMain(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        // Runs inline when already on the main thread or when there is no main looper. Otherwise
        // the runnable is posted and runs after the current message.
        if (main == null || Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}
