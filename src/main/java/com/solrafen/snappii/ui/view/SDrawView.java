/*
 * Drawing control for a screen: a static factory sizes and colours the base drawing view from a
 * control's frame and the app theme, and records the control id and frame that the view interface
 * exposes. Its menu offers two actions: share the current drawing or clear the canvas. Sharing
 * saves a PNG into app picture storage and sends it through a chooser. Back presses go first to
 * the base view, then, if the drawing has changes, to a confirmation dialog whose answer is kept
 * in ignoreChanges for the next back press.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SDrawView extends DrawView implements BackButtonListener, SView, WantToAppMenu {

    private static final String TAG = SDrawView.class.getName();

    private String controlId;
    private SnappiiFrame frame;
    /**
     * Set once the user confirms leaving in the back dialog, so later back presses skip the
     * prompt; Cancel sets it back to false.
     */
    private boolean ignoreChanges;

    /**
     * Frame width and height are floats truncated to whole pixels, e.g. 320.9 becomes 320.
     * Foreground and background come from the app theme, while the page is always white.
     */
    public static SDrawView createView(Context context, Control control) {
        SnappiiFrame frame = control.getFrame();
        AppTheme theme = SnappiiApplication.getAppTheme();
        Options options = new Options();

        options.width = (int) frame.getWidth();
        options.height = (int) frame.getHeight();

        options.foregroundColor = theme.getForegroundColor();
        options.backgroundColor = theme.getBackgroundColor();

        options.pageColor = Color.WHITE;

        SDrawView drawView = new SDrawView(context, options);
        drawView.setControlId(control.getControlId());
        drawView.setFrame(frame);
        return drawView;
    }

    public SDrawView(Context context, Options options) {
        super(context, options);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> menu = new ArrayList<CustomMenuItem>();

        CustomMenuItem item = new CustomMenuItem();
        // Any failure while saving or sharing is only logged; the user gets no message and no
        // chooser.
        item.action = new Runnable() {
            public void run() {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // saveBitmap writes PNG data.
                    shareIntent.setType("image/png");
                    File file = saveBitmap();
                    Uri uri = FileUtils.convertUriForFileProvider(getContext(), file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    getContext().startActivity(Intent.createChooser(shareIntent, Utils.getLocalString("shareOptionsTitle", "Share Image")));
                } catch (Exception e) {
                    Log.e(TAG, "On share drawing", e);
                }
            }
        };
        item.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_share_mtrl_alpha, null);
        menu.add(item);

        item = new CustomMenuItem();
        item.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clear_white_48dp, null);
        item.action = new Runnable() {
            public void run() {
                clear();
            }
        };
        menu.add(item);
        return menu;
    }

    /**
     * Writes the view's current bitmap to a new file in the app's pictures folder, named by the
     * current time in milliseconds plus .png.
     */
    private File saveBitmap() throws IOException {
        InternalStorageProvider fileStorage = InternalStorageProvider.getInstance();
        File file = fileStorage.getAppStorage().pictures().newFile(Long.toString(System.currentTimeMillis()) + ".png");
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            Bitmap bmp = this.getBitmap();
            // PNG is lossless, so the quality argument 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            // Closing in finally releases the stream even when getBitmap or compress throws; the
            // exception still reaches the caller.
            fos.close();
        }
        return file;
    }

    @Override
    public boolean onBackButtonPressed() {
        // The base drawing view gets the press first; unsaved changes are checked only when it
        // does not take it.
        boolean result = onBackPressed();
        if (!result) {
            // The dialog is shown only for a changed drawing that has not yet been confirmed; the
            // method then returns true at once, before the user answers.
            if (hasChanges() && !ignoreChanges) {
                result = true;
                new AlertDialog.Builder(getContext())
                        .setMessage(Utils.getLocalString("undefinedId", "Do you really want to exit? All your data will be lost."))
                        .setCancelable(false)
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ignoreChanges = false;
                            }
                        })
                        .setPositiveButton(Utils.getLocalString("okButton", "okButton"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Mark the loss as accepted, then replay the activity's back
                                // press; if that press comes back to this method, ignoreChanges
                                // skips the prompt and the base result is returned.
                                ignoreChanges = true;
                                Context context = getContext();
                                // Nothing is replayed when the view's context is not an Activity.
                                if (context instanceof Activity) {
                                    ((Activity) context).onBackPressed();
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
        return result;
    }

}
