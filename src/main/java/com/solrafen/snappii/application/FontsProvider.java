package com.solrafen.snappii.application;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fonts the app config names, from the assets ("fonts/NAME.ttf" or ".otf"; a font given by
 * URL goes by the file name the URL ends with). A font the assets do not hold is the machine's
 * font of that family name (its default font when there is no such family), kept under the given
 * name.
 */
public class FontsProvider {
    private static final String TAG = FontsProvider.class.getSimpleName();
    /**
     * The empty extension is tried last, for asset files named without one.
     */
    private static final String[] EXTENSIONS = {".ttf", ".otf", ""};

    private final Context context;
    private final List<String> names = new ArrayList<>();
    private final Map<String, Typeface> typefaces = new HashMap<>();
    /**
     * These names were looked up and not found in the assets, so the asset folder is not probed
     * for them again.
     */
    private final Set<String> notInAssets = new HashSet<>();

    public FontsProvider(Context context) {
        // The application context is kept so the provider does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public synchronized void load(Collection<String> fontNames) {
        // The list of names is replaced, but typefaces already made stay cached until
        // clearMemoryCache.
        names.clear();
        if (fontNames != null) {
            for (String font : fontNames) {
                String name = toName(font);
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                    // Each typeface is made now, so later lookups are served from the cache.
                    getTypeFace(name);
                }
            }
        }
    }

    /**
     * "https://host/fonts/Open%20Sans.ttf" goes by "Open Sans"; a plain name stays as it is.
     */
    static String toName(String font) {
        if (font == null || !font.contains("/")) {
            return font;
        }
        String name = font.substring(font.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        // The test is dot > 0, so a name that starts with its only dot, such as ".otf", is kept
        // whole.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // Only %20 is decoded; other escapes stay as they are, so "Open%2DSans" is not changed.
        return name.replace("%20", " ");
    }

    /**
     * The first of the names that is one of the app's fonts or a font the assets hold, else the
     * machine's font of the first name.
     */
    public synchronized Typeface getTypeFaceOneOf(String... fontNames) {
        if (fontNames == null) {
            return Typeface.DEFAULT;
        }
        for (String name : fontNames) {
            if (name != null && (names.contains(name) || fromAssets(name) != null)) {
                return getTypeFace(name);
            }
        }
        for (String name : fontNames) {
            if (name != null && !name.isEmpty()) {
                return getTypeFace(name);
            }
        }
        return Typeface.DEFAULT;
    }

    public synchronized void clearMemoryCache() {
        typefaces.clear();
        notInAssets.clear();
    }

    private Typeface getTypeFace(String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = fromAssets(name);
            if (typeface == null) {
                // Typeface.create gives the machine's default font when no family has this name.
                typeface = Typeface.create(name, Typeface.NORMAL);
            }
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            // The typeface is cached under the given name however it was found, so a fallback is
            // not looked up again.
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    private Typeface fromAssets(String name) {
        if (notInAssets.contains(name)) {
            return null;
        }
        for (String extension : EXTENSIONS) {
            String path = "fonts/" + name + extension;
            try {
                // Opening the asset first tells a missing file apart from one that exists but
                // cannot be read. A missing file moves on to the next extension; an unreadable one
                // is logged.
                context.getAssets().open(path).close();
            } catch (IOException e) {
                continue;
            }
            try {
                return Typeface.createFromAsset(context.getAssets(), path);
            } catch (RuntimeException e) {
                Log.e(TAG, "Font " + path + " is unreadable", e);
            }
        }
        // The name is recorded here even when a file existed but could not be read.
        notInAssets.add(name);
        return null;
    }
}
