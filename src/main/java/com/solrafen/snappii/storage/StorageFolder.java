package com.solrafen.snappii.storage;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One folder of the app storage, made on first use, which hands out files in it. The files are
 * only named here, not created.
 */
public class StorageFolder {
    private final File dir;

    StorageFolder(final File dir) {
        this.dir = dir;
    }

    /** The folder, made if missing. */
    public File get() {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The file of that name in the folder. */
    public File newFile(final String name) {
        return new File(get(), AppStorage.sanitize(name));
    }

    /**
     * A file of that name that does not exist yet: when the name is taken, " (n)" is added before
     * the extension, counting from firstIndex ("report.pdf", "report (1).pdf", ...).
     */
    public File newFile(final String name, final int firstIndex) {
        File file = newFile(name);
        final String safe = file.getName();
        // dot > 0 keeps a leading dot in the base: ".nomedia" has no extension and becomes
        // ".nomedia (1)".
        final int dot = safe.lastIndexOf('.');
        final String base = dot > 0 ? safe.substring(0, dot) : safe;
        final String ext = dot > 0 ? safe.substring(dot) : "";
        int index = firstIndex;
        // Example with firstIndex 1: "report.pdf" is taken, so "report (1).pdf" is tried, then
        // "report (2).pdf", until a free name is found.
        while (file.exists()) {
            file = new File(get(), base + " (" + index + ")" + ext);
            index++;
        }
        return file;
    }

    /** The cache file of a key (e.g. a URL): the same key always gives the same file. */
    public File newCachedFile(final String key) {
        return new File(get(), hash(key));
    }

    /** As newCachedFile(key), with the extension ext. */
    public File newCachedFile(final String key, final String ext) {
        return new File(get(), hash(key) + "." + ext);
    }

    /**
     * As newCachedFile(key) for cache format version, keeping the extension of the key's path
     * (a URL's "x.pdf" gives a ".pdf" file), so a new version never reuses files of an older one.
     */
    public File newCachedFile(final String key, final int version) {
        String ext = "";
        final String path = Uri.parse(key).getLastPathSegment();
        if (path != null) {
            final int dot = path.lastIndexOf('.');
            // The extension is kept only if the dot is neither first nor last and the extension is
            // at most 6 characters with the dot: ".pdf" is kept, ".backup1" is dropped.
            if (dot > 0 && dot < path.length() - 1 && path.length() - dot <= 6) {
                ext = AppStorage.sanitize(path.substring(dot));
            }
        }
        // Example: version 2 and a key ending in "x.pdf" give "<32 hex digits>_v2.pdf".
        return new File(get(), hash(key) + "_v" + version + ext);
    }

    private static String hash(final String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so an MD5 name is always 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // The fallback is at most 8 hex digits. It is still the same for the same key, but
            // different keys collide more easily.
            return Integer.toHexString(key.hashCode());
        }
    }
}
