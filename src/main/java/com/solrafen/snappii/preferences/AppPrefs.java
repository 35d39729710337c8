/*
 * Stores one app's settings under a key: flags and strings go straight to a SharedPreferences file
 * named from the key, while addresses, location, input histories, data-source ids and theme are
 * kept as Gson JSON through property objects built on this instance. The form-submission count and
 * start date are written both to SharedPreferences and to a FileSettings JSON file. They are read
 * from SharedPreferences first, with the file as fallback. The location and address getters fall
 * back to a default location and to the address derived from it, so callers get either the stored
 * value or a derived one.
 */
package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.AppThemeLite;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppPrefs extends VersionedPrefs {

    private final Context applicationContext;

    private final ObjectProperty<Location> currentLocation;
    private final ObjectProperty<Address> currentAddress;
    private final ListProperty<Address> addresses;
    private final MultiListProperty<String> inputHistoryProperty;


    /**
     * The key exactly as passed in, returned by getKey and used to name the FileSettings file; key
     * below is the prefixed SharedPreferences name.
     */
    private String initialKey;
    private final String key;

    private FileSettings persistentSettings;

    AppPrefs(final Context context, final String key) {
        this.initialKey = key;
        // makePrefsName adds "appInfo", so key "7" names SharedPreferences "appInfo7", while
        // persistentSettings takes the unprefixed key and uses settings/7.json under the app
        // storage root.
        this.key = makePrefsName(key);
        this.applicationContext = context.getApplicationContext();
        // One Gson is shared by the properties built here; getGson builds a new one with the same
        // settings on each later call.
        final Gson gson = getGson();
        this.addresses = new ListProperty<Address>(this, gson, "addresses", Address.class, new TypeToken<ArrayList<Address>>() {
        }.getType());
        this.currentAddress = new ObjectProperty<>(this, gson, "currentAddress", Address.class);
        this.currentLocation = new ObjectProperty<>(this, gson, "currentLocation", Location.class);

        // define appropriate directory for persistent settings
        final File persistentDirectory = InternalStorageProvider.getInstance().getAppStorage().root().get();
        this.persistentSettings = new FileSettings(persistentDirectory, key);
        inputHistoryProperty = new MultiListProperty<>(this,
                gson, String.class, new TypeToken<ArrayList<String>>() {
        }.getType());

    }

    public boolean getUseCurrentLocation() {
        final SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean("useCurrentLocation", true);
    }

    public void setUseCurrentLocation(final boolean bUseCurrentLocation) {
        final SharedPreferences sp = getSharedPreferences();
        sp.edit().putBoolean("useCurrentLocation", bUseCurrentLocation).apply();
    }

    public String getDistanceUnit() {
        final SharedPreferences sp = getSharedPreferences();
        return sp.getString("distanceUnit", "Kilometers");
    }

    public void setDistanceUnit(final String distanceUnit) {
        final SharedPreferences sp = getSharedPreferences();
        sp.edit().putString("distanceUnit", distanceUnit).apply();
    }

    public Address getCurrentAddress() {
        Address address = currentAddress.get();
        // With no stored address, one is derived from getCurrentLocation, which itself falls back
        // to the default location.
        if (address == null) {
            address = LocationUtils.getAddressByLocation(getCurrentLocation());
        }
        return address;
    }

    public void setCurrentAddress(final Address address) {
        currentAddress.set(address);
    }

    public List<String> getHistoryForControl(final String id) {
        // Each control's history sits under its id plus "_history", so id "city" reads the entry
        // "city_history".
        return inputHistoryProperty.get(id + "_history");
    }

    public void setHistoryForControl(final String id,
                                     final List<String> inputHistory) {
        inputHistoryProperty.put(id + "_history", inputHistory);
    }

    public List<Address> getAddresses() {
        return addresses.all();

    }

    public void deleteAddress(final Address address) {
        addresses.delete(address);
    }

    public void addAddress(final Address address) {
        addresses.add(address);
    }

    public boolean isCommunityTabFirstOpened() {
        final SharedPreferences sp = getSharedPreferences();
        // Missing means true, so only the first call sees true; every call then writes false, so
        // this check itself uses up the first-open state.
        boolean firstOpened = sp.getBoolean("communityTabOpened", true);
        sp.edit().putBoolean("communityTabOpened", false).apply();
        return firstOpened;
    }

    public int getFormSubmissionCount() {
        int formSubmissionCount;
        try {
            // -1 marks a value absent from SharedPreferences; only then is the file copy read,
            // which defaults to 0. An exception from either store also gives 0.
            formSubmissionCount = getSharedPreferences().getInt("formSubmissionCount", -1);
            if (formSubmissionCount < 0) {
                formSubmissionCount = persistentSettings.getInt("formSubmissionCount", 0);
            }
        } catch (final Exception e) {
            formSubmissionCount = 0;
        }
        return formSubmissionCount;
    }

    public void setFormSubmissionCount(final int newValue) {
        // Written to both stores so either one can answer getFormSubmissionCount.
        getSharedPreferences().edit().putInt("formSubmissionCount", newValue).apply();
        persistentSettings.putInt("formSubmissionCount", newValue);
    }

    public Date getFormSubmissionStartPeriod() {
        final long startDate;
        // -1 means absent, as with the count; a stored 0 from either store returns null instead of
        // a Date at the epoch.
        final long prefsStartDate = getSharedPreferences().getLong("formSubmissionStartDate", -1);
        if (prefsStartDate >= 0) {
            startDate = prefsStartDate;
        } else {
            startDate = persistentSettings.getLong("formSubmissionStartDate", 0);
        }
        return startDate == 0 ? null : new Date(startDate);
    }

    public void setFormSubmissionStartPeriod(final Date newValue) {
        // newValue must not be null; its millisecond time goes to both stores.
        long dateLong = newValue.getTime();
        getSharedPreferences().edit().putLong("formSubmissionStartDate", newValue.getTime()).apply();
        persistentSettings.putLong("formSubmissionStartDate", dateLong);
    }

    public List<Long> getSynchronizedLocalDataSources() {
        // A new property over the "localDsSync" entry is built on each call, so each read or save
        // goes to the stored list.
        final ListProperty<Long> property = getLocalDsSyncListProperty();
        return property.all();
    }

    public void setSynchronizedLocalDataSources(final List<Long> newSynchronizedDataSources) {
        final ListProperty<Long> property = getLocalDsSyncListProperty();
        property.save(newSynchronizedDataSources);
    }

    public Location getCurrentLocation() {
        Location currentLoc = this.currentLocation.get();
        if (currentLoc == null) {
            currentLoc = LocationUtils.getDefaultLocation();
        }
        return currentLoc;
    }

    public void setCurrentLocation(final Location loc) {
        this.currentLocation.set(loc);
    }

    public AppThemeLite getColorTheme() {
        // No setter exists here; each call builds a property over "colorTheme" and returns the
        // stored theme as Gson decodes it.
        ObjectProperty<AppThemeLite> theme = new ObjectProperty<AppThemeLite>(this, getGson(), "colorTheme", AppThemeLite.class);
        return theme.get();
    }

    String getKey() {
        // The unprefixed key, unlike toString, which shows the prefixed name.
        return this.initialKey;
    }


    @Override
    protected int getImplementationVersion() {
        return 4;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        // Looked up on the application context on each call by the prefixed name, so every
        // AppPrefs with the same key shares one preferences file.
        return applicationContext.getSharedPreferences(this.key, Context.MODE_PRIVATE);
    }

    private ListProperty<Long> getLocalDsSyncListProperty() {
        return new ListProperty<Long>(this, getGson(), "localDsSync", Long.class, new TypeToken<ArrayList<Long>>() {
        }.getType());
    }

    private Gson getGson() {
        // Leaves out fields whose class is Bundle, but only when serializing; reading is
        // unaffected.
        final ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            public boolean shouldSkipField(final FieldAttributes f) {
                return false;
            }

            public boolean shouldSkipClass(final Class<?> aClass) {
                return aClass.getName().equals(Bundle.class.getName());
            }
        };

        return new GsonBuilder()
                .addSerializationExclusionStrategy(exclusionStrategy)
                .setVersion(4.0)
                .create();
    }

    private static String makePrefsName(final String key) {
        return "appInfo" + key;
    }

    @Override
    public String toString() {
        return String.format("Key: %s, %s", key, super.toString());
    }
}
