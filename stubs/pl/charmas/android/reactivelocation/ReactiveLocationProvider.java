/*
 * Stand-in for pl.charmas.android.reactivelocation.ReactiveLocationProvider (the ReactiveLocation
 * library, RxJava wrappers of the Play services location client; not on Maven Central). Backed by
 * the platform's LocationManager: a location that the platform has or reports reaches the app.
 */
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Emits the provider's last known location (when it has one), then every location update,
     * until unsubscribed. A missing location permission ends the stream with the SecurityException.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                final String provider = pickProvider(manager, request.getPriority());
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // The library's update stream does not start with the last known fix, but this
                    // one does.
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && !subscriber.isUnsubscribed()) {
                        subscriber.onNext(last);
                    }
                    // Only the fastest interval is used, with no minimum distance, while the fused
                    // client would honour the request's interval, update count and expiry.
                    manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }

    /**
     * Emits SUCCESS when the platform has a location provider enabled that every request can use
     * (GPS for high accuracy, GPS or network otherwise, any for no-power requests), else
     * RESOLUTION_REQUIRED: the user can turn location on in the settings.
     */
    public Observable<LocationSettingsResult> checkLocationSettings(final LocationSettingsRequest request) {
        return Observable.fromCallable(new Callable<LocationSettingsResult>() {
            @Override
            public LocationSettingsResult call() {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean satisfied = true;
                for (LocationRequest locationRequest : request.getLocationRequests()) {
                    int priority = locationRequest.getPriority();
                    if (priority == LocationRequest.PRIORITY_NO_POWER) {
                        continue;
                    }
                    boolean gps = isEnabled(manager, LocationManager.GPS_PROVIDER);
                    boolean network = isEnabled(manager, LocationManager.NETWORK_PROVIDER);
                    satisfied &= priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : (gps || network);
                }
                int code = satisfied ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
                // No resolution intent is attached, so hasResolution() is false, unlike the Play
                // services result.
                return new LocationSettingsResult(new Status(code), request);
            }
        });
    }

    /** The first enabled provider that suits the priority; the passive provider if none is. */
    private static String pickProvider(LocationManager manager, int priority) {
        String[] wanted;
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            wanted = new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        } else if (priority == LocationRequest.PRIORITY_NO_POWER) {
            wanted = new String[0];
        } else {
            wanted = new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        }
        for (String provider : wanted) {
            if (isEnabled(manager, provider)) {
                return provider;
            }
        }
        return LocationManager.PASSIVE_PROVIDER;
    }

    private static boolean isEnabled(LocationManager manager, String provider) {
        try {
            return manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
