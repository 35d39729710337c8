package com.solrafen.snappii.ui.mvpPresenters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.ui.mvpView.TrackingView;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * State of the tracking button: it starts tracking while no session runs and stops it while one
 * runs, so its title follows the tracking state (the control's title while running, "Start
 * tracking" otherwise). What the form asks for (visible, enabled) is kept and applied; the
 * presenter follows the tracking service while the view is attached.
 */
public class TrackingPresenter {

    private final Context context;
    private final TrackingView view;
    private final Control control;
    private boolean externalVisible = true;
    private boolean externalEnabled = true;
    private BroadcastReceiver stateReceiver;

    public TrackingPresenter(Context context, TrackingView view, Control control) {
        this.context = context;
        this.view = view;
        this.control = control;
    }

    /** True while a tracking session runs. */
    public boolean isRunning() {
        return TrackingService.isRunning(context);
    }

    /** Shows the title for the tracking state and applies the visibility and enabled state. */
    public void updateState() {
        String stopTitle = StringUtils.defaultIfBlank(control.getTitle(), Utils.getLocalString("stopTracking", "Stop tracking"));
        view.setText(isRunning() ? stopTitle : Utils.getLocalString("startTracking", "Start tracking"));
        view.setHidden(isVisible());
        view.setDisabled(isEnabled());
    }

    public void setExternalVisible(boolean visible) {
        externalVisible = visible;
    }

    public boolean isVisible() {
        return externalVisible;
    }

    public void setExternalEnabled(boolean enabled) {
        externalEnabled = enabled;
    }

    public boolean isEnabled() {
        return externalEnabled;
    }

    public void onAttachedView() {
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateState();
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver,
                    new IntentFilter(TrackingService.ACTION_STATE_CHANGED));
        }
        updateState();
    }

    public void onDetachedView() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }
}
