/*
 * Opens the drawing screen for an image input and waits for its result. execute builds a
 * DrawActivity intent carrying the current image path (when there is one), the source size, brush
 * settings, control id and sharing flag. It tags the result bundle as a draw result and starts the
 * activity with a request code from ActivityResultBus. getTitle supplies the localized option
 * label.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SImageValue;

public class DrawListener implements TitledExecutor {

	private final Context context;
	private Control control;
	private final SImageInputView inputView;

	public DrawListener(Context context, Control control, SImageInputView inputView) {
		this.context = context;
		this.control = control;
		this.inputView = inputView;
	}

	@Override
	public String getTitle() {
		return Utils.getLocalString("drawPhotoOption", "Draw");
	}

	@Override
	public void execute() {
		SBundle sBundle = new SBundle(control.getControlId());

		// The intent is built before the request code is generated, so the bundle already carries
		// its activityResultType entry when it is handed to ActivityResultBus.
		Intent intentDraw = getIntentDraw(sBundle, control.getControlId());
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		Activity activity = (Activity) context;
		activity.startActivityForResult(intentDraw, requestCode);
	}

	private Intent getIntentDraw(SBundle sBundle, String controlId) {
		Intent intent = new Intent(context, DrawActivity.class);

		SImageValue value = inputView.getValue();
		// An empty view sends no image_uri extra, so DrawActivity receives only the size, brush
		// and control settings.
		if (!inputView.isEmpty()) {
			intent.putExtra("image_uri", value.getPath());
		}
		int srcWidth = inputView.getSrcWidth();
		int srcHeight = inputView.getSrcHeight();
		intent.putExtra("src_width", srcWidth);
		intent.putExtra("src_height", srcHeight);
		intent.putExtra("control_id", controlId);
		intent.putExtra("stroke_width", inputView.getBrushSize());
		intent.putExtra("brush_color", inputView.getBrushColor());
		intent.putExtra("is_share_enabled", control.isSharingEnabled());
		sBundle.getBundle().putString("activityResultType", "drawPhotoOption");

		return intent;
	}
}
