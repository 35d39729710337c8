/*
 * Runs a reminders form button only after RECEIVE_BOOT_COMPLETED and WAKE_LOCK are granted through
 * PermissionDispatcher. A refusal shows a toast and the form action does not run.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.values.SFormValue;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;

public class RemindersClickListener extends SFormButtonClick {

    public static final String TAG = RemindersClickListener.class.getSimpleName();
    private final Context context;

    public RemindersClickListener(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    /**
     * Permission is requested on every run, and the form action waits until the subscriber
     * receives the result.
     */
    public void execute() {
        PermissionDispatcher.getInstance(context)
                .request(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        if (!isGranted) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // The qualified super call reaches SFormButtonClick.execute from
                            // inside the anonymous Action1, where a plain super would refer to the
                            // anonymous class's own superclass.
                            RemindersClickListener.super.execute();
                        }
                    }
                });
    }
}
