/*
 * Stand-in for snappii.store2phone.com.permissiondispatcher.PermissionDialog (the maker's own
 * runtime permission library, not served): explains why a permission is needed, with a button
 * that opens the app's system settings page (where the user can grant it) and a dismiss button.
 */
package snappii.store2phone.com.permissiondispatcher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class PermissionDialog {
    private static final String TAG = PermissionDialog.class.getSimpleName();

    private final Context context;
    private final String message;
    private final String openSettingsText;
    private final String negativeText;

    private PermissionDialog(Builder builder) {
        this.context = builder.context;
        this.message = builder.message;
        this.openSettingsText = builder.openSettingsText;
        this.negativeText = builder.negativeText;
    }

    public void showExplanation() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setMessage(message);
        if (openSettingsText != null) {
            dialog.setPositiveButton(openSettingsText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    openAppSettings();
                }
            });
        }
        if (negativeText != null) {
            dialog.setNegativeButton(negativeText, null);
        }
        dialog.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No settings screen", e);
        }
    }

    public static class Builder {
        private final Context context;
        private String message;
        private String openSettingsText;
        private String negativeText;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOpenSettingsButton(String text) {
            this.openSettingsText = text;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            this.negativeText = text;
            return this;
        }

        public PermissionDialog build() {
            return new PermissionDialog(this);
        }
    }
}
