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
 * State of the stop-tracking button: it shows, with the control's title, only while a session
 * runs. What the form asks for (visible, enabled) is kept and combined with the tracking state;
 * the presenter follows the tracking service while the view is attached.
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

    /** Shows the title and applies the visibility and enabled state. */
    public void updateState() {
        // A blank control title falls back to the localized "Stop tracking".
        view.setText(StringUtils.defaultIfBlank(control.getTitle(), Utils.getLocalString("stopTracking", "Stop tracking")));
        view.setHidden(!isVisible());
        view.setDisabled(!isEnabled());
    }

    public void setExternalVisible(boolean visible) {
        // Only stored; it takes effect at the next updateState.
        externalVisible = visible;
    }

    public boolean isVisible() {
        // Both must hold, so the form can hide the button but never show it while no session runs.
        return externalVisible && isRunning();
    }

    public void setExternalEnabled(boolean enabled) {
        externalEnabled = enabled;
    }

    public boolean isEnabled() {
        // Same rule as visibility: with no session running, the button is disabled whatever the
        // form asks.
        return externalEnabled && isRunning();
    }

    public void onAttachedView() {
        // The null check keeps repeated attaches from registering a second receiver. Each state
        // broadcast reapplies the whole state.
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
        // Applied on every attach, because broadcasts sent while detached were not received.
        updateState();
    }

    public void onDetachedView() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
            // Cleared so that the next attach registers again.
            stateReceiver = null;
        }
    }
}
