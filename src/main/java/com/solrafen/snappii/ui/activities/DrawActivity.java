/*
 * Hosts a freehand drawing screen and returns the finished drawing as a PNG file path. Start
 * parameters come from the launching intent or from saved state, and a DrawView is built from them
 * and from the app theme. The canvas is written to a new timestamped PNG in app picture storage
 * whenever state is saved, the drawing is shared or the user taps done. On save, the file URI
 * replaces imageUrl, so a recreated activity reloads the strokes as an image. Back presses go
 * first to the view and then through a confirm-exit dialog.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class DrawActivity extends BaseActivity {
    public static final String TAG = DrawActivity.class.getSimpleName();

    /**
     * Canvas created in onCreate; every save, share and result path reads its bitmap, brush colour
     * and stroke width from it.
     */
    private DrawView drawView;

    private String imageUrl;
    private String controlId;
    private int brushColor;
    private int strokeWidth;
    /**
     * Requested canvas size; -1 when the caller gave none, passed straight to DrawView.Options.
     */
    private int srcWidth;
    private int srcHeight;
    private boolean isTransparentDrawing;
    private boolean sharingEnabled;
    /**
     * Set once the user confirms leaving in the exit dialog, so the repeated onBackPressed call
     * skips the dialog and finishes.
     */
    private boolean ignoreChanges;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the activity is being recreated, so its values take
        // precedence over the original intent extras, including the file URI of the last save.
        obtainParameters(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        DrawView.Options options = new DrawView.Options();
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        options.width = srcWidth;
        options.height = srcHeight;
        options.backgroundColor = appTheme.getBackgroundColor();
        options.foregroundColor = appTheme.getForegroundColor();
        // Transparent drawings get a transparent page colour; all others get a white page.
        options.pageColor = isTransparentDrawing ? Color.TRANSPARENT : Color.WHITE;
        drawView = new DrawView(this, options);
        drawView.setImageUrl(imageUrl);
        drawView.setStrokeWidth(strokeWidth);
        drawView.setBrushColor(brushColor);
        getContentContainer().addView(drawView);
    }

    /**
     * Keys and defaults must match those written in onSaveInstanceState; missing keys give an
     * empty URL, -1 sizes, stroke width 10 and black.
     */
    private void obtainParameters(Bundle parameters) {
        imageUrl = parameters.getString("image_uri", "");
        srcWidth = parameters.getInt("src_width", -1);
        srcHeight = parameters.getInt("src_height", -1);
        strokeWidth = parameters.getInt("stroke_width", 10);
        brushColor = parameters.getInt("brush_color", Color.BLACK);
        isTransparentDrawing = parameters.getBoolean("transparent_drawing", false);
        controlId = parameters.getString("control_id", "");
        // controlId is read just above this line because updateSharingEnabled looks the control up
        // by it.
        updateSharingEnabled(parameters.getBoolean("is_share_enabled", true));
    }

    /**
     * The flag can only be narrowed: when the caller allows sharing and a DrawingInput control
     * with this id exists, that control's own setting wins, while a caller's false is kept as is.
     */
    private void updateSharingEnabled(boolean enabled) {
        sharingEnabled = enabled;

        if (sharingEnabled && StringUtils.isNotBlank(controlId)) {
            Control control = SnappiiApplication.getConfig().getControlById(controlId);

            if (control instanceof DrawingInput) {
                DrawingInput drawingInput = (DrawingInput) control;
                sharingEnabled = drawingInput.isSharingEnabled();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A failed save is logged and the previous imageUrl is stored instead, so the restored
        // view shows the older image.
        try {
            this.imageUrl = "file://" + saveBitmap().getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "onSaveInstanceState", e);
        }

        outState.putString("image_uri", imageUrl);
        outState.putInt("src_width", srcWidth);
        outState.putInt("src_height", srcHeight);
        // The view's stroke width is cast to int here, dropping any fraction, while done() puts it
        // into the result uncast.
        outState.putInt("stroke_width", (int) drawView.getStrokeWidth());
        outState.putInt("brush_color", drawView.getBrushColor());
        outState.putBoolean("transparent_drawing", isTransparentDrawing);
        outState.putBoolean("is_share_enabled", sharingEnabled);
    }

    /**
     * Each call writes a new file named by the current millisecond time, so repeated saves create
     * separate files. The stream is closed in finally even when compression throws, and the
     * IOException reaches the caller.
     */
    private File saveBitmap() throws IOException {
        File file = InternalStorageProvider
                .getInstance()
                .getAppStorage()
                .pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");
        file.createNewFile();
        FileOutputStream out = new FileOutputStream(file);
        try {
            Bitmap bmp = drawView.getBitmap();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.draw_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShare = menu.findItem(R.id.menu_share);
        // Hides the share action when either the caller or the DrawingInput control disabled
        // sharing.
        menuShare.setVisible(sharingEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;

        switch (item.getItemId()) {
            case R.id.menu_done:
                done();
                isProcessed = true;
                break;
            case R.id.menu_clear:
                drawView.clear();
                isProcessed = true;
                break;
            case R.id.menu_share:
                // The drawing is saved to a fresh file and passed as a FileProvider URI so the
                // receiving app can read it; any failure is only logged.
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    File file = saveBitmap();
                    share.putExtra(Intent.EXTRA_STREAM, FileUtils.convertUriForFileProvider(this, file, true));
                    startActivity(Intent.createChooser(share, Utils.getLocalString("shareOptionsTitle", "Share Image")));
                } catch (Exception e) {
                    Log.e(TAG, "On share drawing", e);
                }
                isProcessed = true;
                break;
        }

        // Items not matched above are passed to the base class.
        return isProcessed || super.onOptionsItemSelected(item);
    }

    private void done() {
        try {
            final Intent intent = new Intent();
            intent.putExtra("image_uri", saveBitmap().getAbsolutePath());
            intent.putExtra("brush_color", drawView.getBrushColor());
            intent.putExtra("stroke_width", drawView.getStrokeWidth());

            setResult(Activity.RESULT_OK, intent);

            finish();
        } catch (Exception e) {
            Log.e(TAG, "On save drawing", e);
            Toast.makeText(this, Utils.getLocalString("drawSaveErrorMessage", "The drawing could not be saved."), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // If view catched events first, do nothing and return
        boolean catched = drawView.onBackPressed();

        // When the view did not consume the press and the user has not confirmed yet, a
        // non-cancelable dialog consumes this press. OK sets ignoreChanges and calls onBackPressed
        // again, which then reaches the finish branch; Cancel leaves the flag false.
        if (!catched && !ignoreChanges) {
            catched = true;
            new AlertDialog.Builder(this)
                    .setMessage(Utils.getLocalString("undefinedId",
                            "Do you really want to exit? All your data will be lost."))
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
                            ignoreChanges = true;
                            onBackPressed();
                        }
                    })
                    .create()
                    .show();
        }

        // Reached only when the view ignored the press and the user already confirmed; the result
        // is RESULT_CANCELED with an empty intent.
        if (!catched) {
            super.onBackPressed();

            final Intent intent = new Intent();
            this.setResult(Activity.RESULT_CANCELED, intent);
            this.finish();
        }
    }

    @Override
    protected void onBack() {
        // Routes the base activity's back callback through the same confirm-exit handling.
        onBackPressed();
    }
}
