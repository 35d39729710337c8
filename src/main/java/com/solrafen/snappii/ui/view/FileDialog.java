package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A dialog that browses the device's folders from a start folder: ".." goes up, a folder opens,
 * and a file whose name ends with the mask is picked and handed to the file listeners. With the
 * directory option on, only folders are listed and the folder shown is picked instead.
 */
public class FileDialog {
    private static final String TAG = FileDialog.class.getSimpleName();
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final List<FileSelectedListener> fileListeners = new ArrayList<>();
    private File currentPath;
    private String[] fileList;
    private boolean selectDirectoryOption;
    private String fileEndsWith;

    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        // A missing folder is replaced by its nearest existing parent. A null path, or one with no
        // existing parent, shows "/".
        if (path == null || !path.exists()) {
            // The start folder may not exist (e.g. DIR on a fresh device): its nearest existing
            // parent is shown.
            File parent = path;
            while (parent != null && !parent.exists()) {
                parent = parent.getParentFile();
            }
            path = parent != null ? parent : new File("/");
        }
        // Sets currentPath, which the setters below reload from.
        loadFileList(path);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
        // The filter reads the option while listing, so the list is rebuilt. Call before
        // showDialog.
        loadFileList(currentPath);
    }

    /**
     * Only files whose name ends with this text (case-insensitive, e.g. ".pdf") are listed; null
     * or "" lists every file.
     */
    public void setFileEndsWith(String fileEndsWith) {
        // Lowercased with Locale.US, like the names it is compared with, so the match does not
        // depend on the device language.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase(Locale.US) : null;
        loadFileList(currentPath);
    }

    private AlertDialog createFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In directory mode files are not listed, so this button is the only way to
                    // pick.
                    fireFileSelected(currentPath);
                }
            });
        }
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File chosen = getChosenFile(fileList[which]);
                // The item list of an AlertDialog is fixed when it is built, so opening a folder
                // reloads the list and shows a new dialog.
                if (chosen.isDirectory()) {
                    loadFileList(chosen);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                } else {
                    fireFileSelected(chosen);
                }
            }
        });
        return builder.create();
    }

    public void showDialog() {
        createFileDialog().show();
    }

    /**
     * Picks the entry of the shown list by name: ".." is the parent folder, anything else a file
     * or folder in the current one.
     */
    private File getChosenFile(String fileChosen) {
        if (PARENT_DIR.equals(fileChosen)) {
            File parent = currentPath.getParentFile();
            // At the top folder ".." stays put; loadFileList does not list ".." there anyway.
            return parent != null ? parent : currentPath;
        }
        return new File(currentPath, fileChosen);
    }

    private void fireFileSelected(File file) {
        // Iterates a copy, so a listener can add or remove listeners while being called.
        for (FileSelectedListener listener : new ArrayList<>(fileListeners)) {
            listener.fileSelected(file);
        }
    }

    private void loadFileList(File path) {
        currentPath = path;
        List<String> names = new ArrayList<>();
        if (path.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        File[] files = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Unreadable and hidden entries are never listed.
                if (!file.canRead() || file.isHidden()) {
                    return false;
                }
                if (file.isDirectory()) {
                    return true;
                }
                // In directory mode no files are listed; a null or empty mask lets every file
                // through.
                return !selectDirectoryOption && (fileEndsWith == null || fileEndsWith.isEmpty()
                        || file.getName().toLowerCase(Locale.US).endsWith(fileEndsWith));
            }
        });
        // listFiles gives null when the folder cannot be read; only ".." is shown then.
        if (files == null) {
            Log.w(TAG, "Cannot list " + path);
            files = new File[0];
        }
        // Folders first, then by name, ignoring case.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File file : files) {
            names.add(file.getName());
        }
        // ".." stays first because it was added before the sorted entries.
        fileList = names.toArray(new String[names.size()]);
    }
}
