/*
 * Lets the user pick a map point and returns it with its address to the caller. The point lives in
 * chosen. onCreate seeds it from saved state, from the start extras or from the device location.
 * choose then updates it from map taps and from the current-location button, refreshes the
 * coordinate text and moves the camera once the map is ready. done looks up the address in a
 * background task and only then builds the result and finishes. The finishing flag keeps repeated
 * taps from starting a second lookup.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.Locale;

/**
 * Picks a location: a tap on the map chooses the point under it, "Current location" the device's
 * last known location. It opens at the "latitude"/"longitude" extras when given (else at the
 * current location). "Done" returns RESULT_OK with "latitude", "longitude", the point's "address"
 * (looked up with the geocoder, "" when unknown), "file" (the URL of a map picture of the point),
 * "mapType" and, for a PDF field, the "fieldId" it was started with.
 */
public class LocationInActivity extends Activity implements OnMapReadyCallback {
    /**
     * These keys are shared by the start extras and the saved state, so a recreated activity
     * reopens at the point chosen before.
     */
    private static final String STATE_LATITUDE = "latitude";
    private static final String STATE_LONGITUDE = "longitude";

    private MapView mapView;
    private GoogleMap map;
    private TextView pointView;
    private LatLng chosen;
    private boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state wins over the extras, even when it lacks the keys. Both keys must
        // be present, or the device location is used, which may leave chosen null.
        Bundle start = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (start != null && start.containsKey(STATE_LATITUDE) && start.containsKey(STATE_LONGITUDE)) {
            chosen = new LatLng(start.getDouble(STATE_LATITUDE), start.getDouble(STATE_LONGITUDE));
        } else {
            chosen = getCurrentLocation();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mapView = new MapView(this);
        // MapView must receive onCreate, and below onResume, onPause and onDestroy, from its
        // activity for the map to show.
        mapView.onCreate(savedInstanceState);
        // Height 0 with weight 1 makes the map fill the space the text and the buttons leave.
        layout.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        pointView = new TextView(this);
        layout.addView(pointView);

        LinearLayout buttons = new LinearLayout(this);
        Button current = new Button(this);
        current.setText(Utils.getLocalString("currentLocationButton", "Current location"));
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng here = getCurrentLocation();
                if (here == null) {
                    Toast.makeText(LocationInActivity.this, Utils.getLocalString("locationUnknownMessage",
                            "The current location is not known"), Toast.LENGTH_LONG).show();
                } else {
                    choose(here);
                }
            }
        });
        buttons.addView(current, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button done = new Button(this);
        done.setText(Utils.getLocalString("doneButton", "Done"));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        buttons.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(buttons);
        setContentView(layout);

        // Shows the hint or the starting coordinates before the map is ready.
        showChosen();
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                choose(latLng);
            }
        });
        // Duration 0 jumps straight to the starting point; later choices animate over 300 ms.
        if (chosen != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(chosen), 0, null);
        }
    }

    /**
     * The device's last known location, or null while none has been found.
     */
    private static LatLng getCurrentLocation() {
        Location location = LocationProvider.getStrategy().getLocation();
        // A location from the default provider counts as unknown, so the button shows the "not
        // known" message instead of moving there.
        if (location == null || LocationUtils.DEFAULT_PROVIDER.equals(location.getProvider())) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    void choose(LatLng point) {
        chosen = point;
        showChosen();
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(point), 300, null);
        }
    }

    private void showChosen() {
        // Six decimals with the US locale keep a dot as the separator, as in "48.858370,
        // 2.294481".
        pointView.setText(chosen == null
                ? Utils.getLocalString("chooseLocationHint", "Tap the map to choose a location")
                : String.format(Locale.US, "%.6f, %.6f", chosen.latitude, chosen.longitude));
    }

    /**
     * Returns the chosen point with its address, which is looked up off the main thread.
     */
    void done() {
        if (chosen == null) {
            Toast.makeText(this, Utils.getLocalString("chooseLocationHint", "Tap the map to choose a location"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is set before the lookup starts and never cleared, so a second tap while the
        // address is looked up returns at once.
        if (finishing) {
            return;
        }
        finishing = true;
        // Copied so that a tap on the map during the lookup does not change the returned point.
        final LatLng point = chosen;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return LocationUtils.getAddressStringByLocation(point.latitude, point.longitude);
            }

            @Override
            protected void onPostExecute(String address) {
                Intent result = new Intent();
                result.putExtra("latitude", point.latitude);
                result.putExtra("longitude", point.longitude);
                result.putExtra("address", address);
                result.putExtra("file", LocationUtils.getMapImageUrl(point.latitude, point.longitude, null));
                // The map type and the field id go back as the caller sent them; mapType is -1
                // when none was given.
                result.putExtra("mapType", getIntent().getIntExtra("mapType", -1));
                if (getIntent().hasExtra("fieldId")) {
                    result.putExtra("fieldId", getIntent().getIntExtra("fieldId", -1));
                }
                setResult(RESULT_OK, result);
                finish();
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no point is chosen. A recreation then finds a saved state without
        // the keys and falls back to the device location, not to the extras.
        if (chosen != null) {
            outState.putDouble(STATE_LATITUDE, chosen.latitude);
            outState.putDouble(STATE_LONGITUDE, chosen.longitude);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
