/*
 * Sets up the app-wide Universal Image Loader with caching defaults.
 */
package com.solrafen.snappii.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Image loading set-up for the whole app.
 */
public class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * Initialises Universal Image Loader once: images are cached in memory and on disk, and
     * loaded with EXIF orientation.
     */
    public static void initUIL(final Context context) {
        // Later calls return here, so the first configuration stays in effect.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Uses the application context so the loader does not hold an activity. The memory cache
        // keeps one size per image, loading threads run below normal priority, and the newest
        // request loads first.
        final ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .denyCacheImageMultipleSizesInMemory()
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(configuration);
    }
}
