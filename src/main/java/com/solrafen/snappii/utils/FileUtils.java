package com.solrafen.snappii.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: copying, unzipping, content resolution and FileProvider URIs.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getName();

    /** Authority of the FileProvider declared in the manifest. */
    public static final String FILE_PROVIDER_AUTHORITY =
            "com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.fileprovider";

    private FileUtils() {
    }

    /** A URI other apps can open: a FileProvider content URI from Android 7 on, else a file URI. */
    public static Uri convertUriForFileProvider(final Context context, final File file) {
        return convertUriForFileProvider(context, file, false);
    }

    /**
     * A URI other apps can open. With forceContentUri the FileProvider content URI is returned on
     * every platform version; otherwise platforms before Android 7 get a plain file URI.
     */
    public static Uri convertUriForFileProvider(final Context context, final File file, final boolean forceContentUri) {
        if (forceContentUri || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Copies the content behind a URI into a file of the app's files dir, in the subfolder dir;
     * the file keeps the content's display name, else gets a new name with the extension ext
     * (or the one of the content's MIME type). Returns null when the content can't be read.
     */
    public static File resolveContent(final Context context, final String dir, final String ext, final Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI already names a file on the device, so it is returned as is and nothing is
        // copied.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        final ContentResolver resolver = context.getContentResolver();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // Only the first row is read. When there is no row, the display name stays null and a
            // generated name is used.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (final RuntimeException e) {
            Log.w(TAG, "No display name for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String extension = ext;
        // An explicit ext wins over the MIME type. For example, "image/jpeg" yields "jpg" only
        // when ext is blank.
        if (StringUtils.isBlank(extension)) {
            final String type = resolver.getType(uri);
            extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        }
        // A name containing "/" would place the file in a subfolder or outside dir, so such names
        // are replaced like blank ones.
        if (StringUtils.isBlank(name) || name.contains("/")) {
            name = Utils.guid() + (StringUtils.isNotBlank(extension) ? "." + extension : "");
        }
        final File folder = new File(context.getFilesDir(), StringUtils.isBlank(dir) ? "content" : dir);
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Can't make " + folder);
            return null;
        }
        // A file of the same name in the folder is overwritten.
        final File result = new File(folder, name);
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            // openInputStream can return null, for example when the provider has crashed. That
            // counts as unreadable content.
            if (in == null) {
                return null;
            }
            copy(in, result);
            return result;
        } catch (final Exception e) {
            Log.e(TAG, "Can't resolve " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Extracts every entry of the zip file into the folder; entries leaving the folder are skipped. */
    public static void unzip(final File zipFile, final File targetDir) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            // The trailing separator keeps a sibling folder from passing the prefix check. For
            // target /a/x, entry "../x2/f" resolves to /a/x2/f, which starts with "/a/x" but not
            // with "/a/x/".
            final String targetPath = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final File out = new File(targetDir, entry.getName());
                // Canonical paths resolve ".." and symbolic links before the comparison.
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    Log.w(TAG, "Skipped zip entry outside the target: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Entries can arrive without an entry for their own directory, so the parent
                    // folder is made here.
                    final File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    final OutputStream os = new FileOutputStream(out);
                    try {
                        // The zip stream reports end of input at the end of the current entry, so
                        // this copies exactly one entry.
                        pipe(zis, os);
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
        } catch (final IOException e) {
            Log.e(TAG, "Can't unzip " + zipFile, e);
        } finally {
            closeQuietly(zis);
        }
    }

    /** The extension of the file name without the dot, "" when there is none. */
    public static String getFileExtension(final File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        // "a.txt" gives "txt", "a.tar.gz" gives "gz", ".profile" gives "" (dot at index 0), and
        // "a." gives "".
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /** Copies src over dst, making dst's folder when needed. */
    public static void copy(final File src, final File dst) throws IOException {
        final InputStream in = new FileInputStream(src);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * dst is truncated and overwritten. Only dst is closed here; the caller closes in.
     */
    private static void copy(final InputStream in, final File dst) throws IOException {
        final File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        final OutputStream out = new FileOutputStream(dst);
        try {
            pipe(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Copies until end of stream in 8 KB chunks. Neither stream is closed here.
     */
    private static void pipe(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Errors on close are dropped, so they cannot hide the result or the exception of the work
     * before.
     */
    private static void closeQuietly(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (final IOException ignored) {
            }
        }
    }
}
