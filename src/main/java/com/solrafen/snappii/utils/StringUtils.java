package com.solrafen.snappii.utils;

import java.util.Arrays;
import java.util.List;

/**
 * String helpers that commons-lang3's StringUtils lacks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when one of the strings equals the key once surrounding spaces are dropped from both,
     * so " A" matches "A". A null key or null entries match nothing.
     */
    public static boolean containsTrimSpaces(List<String> strings, String key) {
        if (strings == null || key == null) {
            return false;
        }
        String trimmedKey = key.trim();
        for (String s : strings) {
            // Null entries are skipped rather than failing.
            if (s != null && s.trim().equals(trimmedKey)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsTrimSpaces(String[] strings, String key) {
        // A null array matches nothing, the same as a null list.
        return strings != null && containsTrimSpaces(Arrays.asList(strings), key);
    }
}
