/*
 * Tracks the device position through a reactive location provider. Each accepted fix is stored
 * with its looked-up address in app preferences and then posted on the event bus. The constructor
 * builds one request, one settings request and one update stream from the settings. checkLocation
 * asks for both location permissions and then checks device location settings, so it belongs
 * before updates are started. subscribeToUpdates and unsubscribeToUpdates share one subscription,
 * so repeated calls do not stack streams, and onLocationUpdated is the listener that the stream
 * feeds.
 */
package com.solrafen.snappii.application.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.LocationUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import snappii.store2phone.com.permissiondispatcher.LocationSettingsRequester;
import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

public class SavedCurrentLocationStrategy extends AbstractLocationStrategy implements OnLocationUpdatedListener {
    private static final String TAG = SavedCurrentLocationStrategy.class.getSimpleName();
    /**
     * Holds the application context rather than the one passed in, so the strategy does not keep
     * an Activity alive.
     */
    private final Context context;

    private final LocationProviderSettings settings;

    private ReactiveLocationProvider locationProvider;
    private LocationSettingsRequest locationSettingsRequest;
    private Observable<Location> locationUpdatesObservable;

    /**
     * Set by subscribeToUpdates; isConnected reads it to decide whether a stream is live.
     */
    private Subscription updatableLocationSubscription;

    public SavedCurrentLocationStrategy(Context context) {
        // Uses the default provider settings.
        this(context, LocationProviderSettings.DEFAULT);
    }

    public SavedCurrentLocationStrategy(Context context, LocationProviderSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        init();
    }

    /**
     * Runs once from the constructor; the objects built here are reused by every settings check
     * and every subscription.
     */
    private void init() {
        locationProvider = new ReactiveLocationProvider(context);

        // Accuracy, normal interval and fastest interval all come from the settings object.
        LocationRequest request = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        // Wraps the same location request, so the settings check matches the updates that will
        // later be asked for.
        locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request).setAlwaysShow(true).build();

        // Timeout errors come back through retry, which resubscribes up to the configured count,
        // and BetterLocation filters out unwanted fixes. Updates are delivered on a background
        // thread, since each one looks up its address.
        locationUpdatesObservable = locationProvider
                .getUpdatedLocation(request)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .filter(new BetterLocation())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    @Override
    public Observable<Boolean> checkLocation(final Activity activity) {
        PermissionDispatcher permissionDispatcher = PermissionDispatcher.getInstance(context);
        return permissionDispatcher
                .requestReport(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .flatMap(new Func1<PermissionsReport, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final PermissionsReport permissionsReport) {
                        // Stays null when the permissions are declared but not all granted; the
                        // return below turns that null into an empty stream.
                        Observable<Boolean> result = null;
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(activity, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            result = Observable.empty();
                        } else if (permissionsReport.isAllPermissionsGranted()) {
                            result = checkLocationSettings();
                        }
                        return result != null ? result : Observable.<Boolean>empty();
                    }
                });
    }

    /**
     * Emits true when the settings already satisfy the request, defers to the settings requester
     * when the status says a resolution is possible, and emits false for any other status code.
     */
    public Observable<Boolean> checkLocationSettings() {
        return locationProvider.checkLocationSettings(locationSettingsRequest)
                .flatMap(new Func1<LocationSettingsResult, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final LocationSettingsResult locationSettingsResult) {
                        Observable<Boolean> result;
                        Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                result = Observable.just(Boolean.TRUE);
                                break;

                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // The emitted value comes from the requester's own stream.
                                result = LocationSettingsRequester.getInstance(context).request(locationSettingsResult);
                                break;

                            default:
                                result = Observable.just(Boolean.FALSE);
                                break;
                        }
                        return result;
                    }
                });
    }

    @Override
    public void subscribeToUpdates() {
        // Subscribes only when no live subscription exists, so a second call while tracking does
        // nothing.
        if (!isConnected()) {
            updatableLocationSubscription = locationUpdatesObservable
                    .subscribe(new LocationSubscriber(Collections.<OnLocationUpdatedListener>singletonList(this)));
        }
    }

    @Override
    public void unsubscribeToUpdates() {
        // Guards against calls made before any subscription exists or after it has already ended.
        if (isConnected()) {
            updatableLocationSubscription.unsubscribe();
        }
    }

    /**
     * True only while a subscription exists and has not been unsubscribed.
     */
    private boolean isConnected() {
        return updatableLocationSubscription != null && !updatableLocationSubscription.isUnsubscribed();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Runs on the io scheduler that the stream observes on. Preferences are written before the
        // event is posted, so bus subscribers that read preferences see the new fix.
        AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        // The address lookup blocks, so updates are observed on a background thread.
        Address address = LocationUtils.getAddressByLocation(location);
        appPrefs.setCurrentLocation(location);
        appPrefs.setCurrentAddress(address);
        EventBus.getDefault().post(new BusMessages.UpdateLocation(location, address));
    }

    @Override
    public void onError(Throwable e) {
        Log.d(TAG, "Error occurred", e);
    }
}
