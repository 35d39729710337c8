/*
 * Stand-in for snappii.store2phone.com.permissiondispatcher.LocationSettingsRequester (the maker's
 * own permission library, not served): when the location settings do not meet a request, it opens
 * the system location settings and, once the user is back in the app, emits whether they now do.
 */
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class LocationSettingsRequester {
    private static final String TAG = LocationSettingsRequester.class.getSimpleName();

    private final Context context;
    private final ForegroundActivity foreground;

    private LocationSettingsRequester(Context context) {
        this.context = context;
        this.foreground = ForegroundActivity.register(context);
    }

    public static LocationSettingsRequester getInstance(Context context) {
        return new LocationSettingsRequester(context);
    }

    public Observable<Boolean> request(final LocationSettingsResult result) {
        int code = result.getStatus().getStatusCode();
        if (code == LocationSettingsStatusCodes.SUCCESS) {
            return Observable.just(Boolean.TRUE);
        }
        if (code != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            return Observable.just(Boolean.FALSE);
        }
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                Activity activity = context instanceof Activity ? (Activity) context : foreground.get();
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    foreground.listenForReturn(new ForegroundActivity.ReturnListener() {
                        @Override
                        public void onReturned(Activity activity) {
                            recheck(result, subscriber);
                        }
                    });
                    (activity != null ? activity : context).startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No location settings screen", e);
                    recheck(result, subscriber);
                }
            }
        });
    }

    private void recheck(LocationSettingsResult result, final Subscriber<? super Boolean> subscriber) {
        if (subscriber.isUnsubscribed()) {
            return;
        }
        new ReactiveLocationProvider(context).checkLocationSettings(result.getRequest())
                .map(new Func1<LocationSettingsResult, Boolean>() {
                    @Override
                    public Boolean call(LocationSettingsResult now) {
                        return now.getStatus().getStatusCode() == LocationSettingsStatusCodes.SUCCESS;
                    }
                })
                .subscribe(subscriber);
    }
}
