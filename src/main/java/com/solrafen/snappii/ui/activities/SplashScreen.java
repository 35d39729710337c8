/*
 * Starts the app load once the base splash screen reports that it is initialized, and reacts to
 * the outcome. createLoadRequest picks the request, and loadRequest keeps it so that the error
 * dialog and the branch choice can fall back to it when an event carries none. A finished load
 * opens TabBottomAppActivity with the launch intent attached and stops the loader service. A
 * failed load offers Retry or Close. A ChooseAppBranch event asks which branch to load and
 * restarts the service with it.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.service.AppLoaderService;

import de.greenrobot.event.EventBus;

/**
 * The app's launcher: shows the app name while AppLoaderService loads the app, then opens the
 * main screen. It also takes the documents other apps open with the app (PDF) and passes them on
 * to the main screen.
 */
public class SplashScreen extends BaseSplashScreen {
    /** The load request a restart passes in (the same key as the loader service's). */
    public static final String EXTRA_LOAD_REQUEST = "appLoadRequest";
    /** The production branch of an app. */
    private static final int PRODUCTION_BRANCH = 2;
    /**
     * The branch value sent when the development version is chosen.
     */
    private static final int DEVELOPMENT_BRANCH = 0;

    /**
     * Null until onInitialized runs.
     */
    private BranchedAppLoadRequest loadRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
    }

    private LinearLayout createContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        TextView name = new TextView(this);
        // The content is built in code: the app name above an indeterminate progress bar, centered
        // on white.
        name.setText(R.string.app_name);
        name.setTextColor(Color.DKGRAY);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        name.setGravity(Gravity.CENTER);
        layout.addView(name);
        layout.addView(new ProgressBar(this));
        return layout;
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        loadRequest = createLoadRequest();
        // Loading starts here, after the base class's own setup, not in onCreate.
        AppLoaderService.startService(this, loadRequest);
    }

    /**
     * The request a restart passed in, else one for the production version of this app.
     */
    private BranchedAppLoadRequest createLoadRequest() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_LOAD_REQUEST)) {
            // The request is a Parcelable of the app's own classes, so the extras need the app's
            // class loader to unparcel it.
            intent.setExtrasClassLoader(SnappiiApplication.class.getClassLoader());
            BranchedAppLoadRequest request = intent.getParcelableExtra(EXTRA_LOAD_REQUEST);
            if (request != null) {
                return request;
            }
        }
        // Without a usable extra, the app id is read from the appDbId string resource with
        // surrounding whitespace trimmed. A non-numeric value throws NumberFormatException.
        long appDbId = Long.parseLong(getString(R.string.appDbId).trim());
        return new BranchedAppLoadRequest(appDbId, PRODUCTION_BRANCH);
    }

    /**
     * Opens the main screen with the intent the app was started with, so that a document opened
     * with the app is shown there.
     */
    @Override
    protected void onAppLoaded(SnappiiAppModule appModule) {
        Intent main = new Intent(this, TabBottomAppActivity.class);
        Intent launch = getIntent();
        if (launch != null) {
            // The whole launch intent is nested as the "intent" extra, so its action and data
            // reach the main screen.
            main.putExtra("intent", launch);
        }
        startActivity(main);
        // The loader service is stopped before this screen finishes.
        AppLoaderService.stopService(this);
        finish();
    }

    @Override
    protected void onAppLoadError(SnappiiAppModule appModule, final BranchedAppLoadRequest appLoadRequest, Exception exception) {
        String message = getLoadingErrorMessage(exception);
        // A null or empty message falls back to a fixed text.
        if (message == null || message.isEmpty()) {
            message = "The app could not be loaded.";
        }
        // Retry uses the request the error came with, else the one this screen started.
        final BranchedAppLoadRequest request = appLoadRequest != null ? appLoadRequest : loadRequest;
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The service starts again, and the outcome arrives again through
                        // onAppLoaded or onAppLoadError.
                        AppLoaderService.startService(SplashScreen.this, request);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * The owner of a customizable app that has a production version chooses which version to
     * open.
     */
    public void onEventMainThread(final BusMessages.ChooseAppBranch event) {
        // Removed as a sticky event so that later sticky registrations do not receive it again.
        EventBus.getDefault().removeStickyEvent(event);
        // An event without a request falls back to the screen's own.
        final BranchedAppLoadRequest request = event.getRequest() != null ? event.getRequest() : loadRequest;
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("Which version of the app do you want to open?")
                .setCancelable(false)
                .setPositiveButton("Production", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadBranch(request, PRODUCTION_BRANCH);
                    }
                })
                .setNegativeButton("Development", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadBranch(request, DEVELOPMENT_BRANCH);
                    }
                })
                .create().show();
    }

    private void loadBranch(BranchedAppLoadRequest request, int branch) {
        // The request is changed in place, marked as chosen and kept as the current request. Later
        // fallbacks to loadRequest then use the chosen branch.
        request.setBranch(branch);
        request.setBranchSelected(true);
        loadRequest = request;
        AppLoaderService.startService(this, request);
    }
}
