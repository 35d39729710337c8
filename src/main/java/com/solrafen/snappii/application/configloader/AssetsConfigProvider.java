/*
 * Supplies a local config read from the app's bundled assets, with its version taken from a string
 * resource. getConfigFileName picks a file in the assets "config" folder for the current device
 * type, and falls back to the entry at index 0 of Config.configFiles. getConfig decrypts that file
 * once and keeps the text, while isAvailable only checks that the file can be opened and caches
 * the answer. The Context is held weakly, so once it is gone getConfig returns whatever text it
 * already holds, or null.
 */
package com.solrafen.snappii.application.configloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

public class AssetsConfigProvider extends ConfigProvider {
    private static final String TAG = AssetsConfigProvider.class.getSimpleName();

    private WeakReference<Context> contextWeakReference = null;
    private String configString = null;
    private Boolean isAvailable = null;
    private final Object availabilityFlagLocker = new Object();

    public AssetsConfigProvider(Context context) {
        contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    public ConfigVersion getVersion() {
        // The appVersion resource must hold a plain decimal number, because Long.parseLong throws
        // NumberFormatException otherwise.
        String string = contextWeakReference.get().getResources().getString(R.string.appVersion);
        long appVersion = Long.parseLong(string);
        return new ConfigVersion(appVersion);
    }

    @Override
    public String getConfig() {
        // Only a successful read is kept; after an IOException configString stays null, so the
        // next call tries the file again.
        if (configString == null && contextWeakReference.get() != null) {
            AssetManager assets = contextWeakReference.get().getAssets();

            try {
                String configFileName = getConfigFileName(assets);
                configString = Encryptor.DecryptConfig(assets, configFileName);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return configString;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public boolean isAvailable() {
        // The check runs once under the lock, and its result, true or false, is reused for the
        // life of this object, so a file added later is not noticed.
        if (isAvailable == null) {
            synchronized (availabilityFlagLocker) {
                if (isAvailable == null) {
                    isAvailable = checkConfigExistsInAssets();
                }
            }
        }

        return isAvailable;
    }

    private boolean checkConfigExistsInAssets() {
        boolean result;

        try {
            AssetManager assets = contextWeakReference.get().getAssets();
            String configFileName = getConfigFileName(assets);

            // Opening and closing the stream shows the file can be read without paying for
            // decryption.
            InputStream is = assets.open(configFileName);
            is.close();

            result = true;
        } catch (IOException e) {
            Log.e(TAG, "Error while checking config in assets");
            result = false;
        }

        return result;
    }

    public static String getConfigFileName(AssetManager assets) throws IOException {
        int deviceType = Utils.getDeviceType();
        String configFileName = Config.configFiles.get(deviceType);

        // falls back to the first config file when none exists for this device type
        String defaultConfigFileName = Config.configFiles.get(0);

        String[] list = assets.list("config");

        String fileToShow;

        // If the device-specific name is not among the files listed under "config", the default is
        // used; ArrayUtils.contains returns false for a null list, so that also gives the default.
        if (ArrayUtils.contains(list, configFileName))
            fileToShow = configFileName;
        else
            fileToShow = defaultConfigFileName;

        // The path is relative to the assets root, which is the form AssetManager.open expects.
        return "config/" + fileToShow;
    }
}
