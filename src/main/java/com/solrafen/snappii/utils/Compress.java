package com.solrafen.snappii.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one archive; each file goes in under its own name.
 */
public class Compress {
    private static final String TAG = Compress.class.getName();
    private static final int BUFFER = 8192;

    private final String[] files;
    private final String zipFile;

    public Compress(final String[] files, final String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    /** Writes the archive; returns false (and logs) when a file can't be read or written. */
    public boolean zip() {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            final byte[] data = new byte[BUFFER];
            for (String path : files) {
                final File file = new File(path);
                final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
            return true;
        } catch (final IOException e) {
            Log.e(TAG, "Can't zip into " + zipFile, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Can't close " + zipFile, e);
                }
            }
        }
    }
}
