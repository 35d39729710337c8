package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.service.OfflineSubmitService;

/**
 * Starts the offline submit service on the app's OFFLINE_SUBMIT broadcast, which the main screen
 * sends once it has loaded.
 */
public class OfflineSubmitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (OfflineSubmitService.getOfflineSubmitIntentAction(context).equals(intent.getAction())) {
            context.startService(new Intent(context, OfflineSubmitService.class));
        }
    }
}
