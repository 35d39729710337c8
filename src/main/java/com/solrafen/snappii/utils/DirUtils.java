package com.solrafen.snappii.utils;

import java.io.File;

/**
 * Folder helpers.
 */
public class DirUtils {

    private DirUtils() {
    }

    /** Deletes everything inside the folder (sub-folders too), keeping the folder itself. */
    public static void clearDirectory(final File dir) {
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }
}
