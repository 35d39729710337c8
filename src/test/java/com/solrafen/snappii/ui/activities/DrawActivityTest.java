/*
 * Opens the drawing screen from the signature input of a launched app, sets a line width in the
 * size dialog and draws one horizontal line with touch events. It then finishes with the done
 * item, hands the result back to the form screen, and checks that the input holds a non-empty PNG.
 * Drawing is then opened again to check that the new launch carries the saved image and the chosen
 * width, and that the reopened canvas is black at its centre, where the line ran. Native graphics
 * mode makes the pixel read reflect what was actually drawn.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.AppLauncher;
import com.solrafen.snappii.AppSteps;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.ui.view.CaptureDriver;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.form.FormScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Draw" on the signature input opens the drawing screen, whose PNG becomes the input's value; the next drawing keeps the line width and shows the earlier strokes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DrawActivityTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        AppLauncher.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        AppLauncher.stopStandIns();
    }

    @Test
    public void drawingFillsSignatureInput() throws Exception {
        Activity screen = CaptureDriver.startApp();
        SImageInputView input = CaptureDriver.find(screen, "draw_sign");
        IntentForResult started = openDraw(screen, input);
        // The first launch asks for a source width of 300 with sharing enabled.
        assertEquals(300, started.intent.getIntExtra("src_width", 0));
        assertTrue(started.intent.getBooleanExtra("is_share_enabled", false));

        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, started.intent).setup().get();
        // the user picks a line width of 25
        AppSteps.find(draw.getWindow().getDecorView(), "Size").performClick();
        AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) shadowOf(size).getView()).getChildAt(1)).setProgress(24);
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CaptureDriver.run(300);
        // and draws a line across the middle of the page
        ViewGroup frame = (ViewGroup) page(draw).getParent();
        // The line runs at the page's vertical middle, from 5 pixels inside its left edge to 5
        // inside its right, so it crosses the centre pixel checked on the reopened drawing.
        int y = page(draw).getTop() + page(draw).getHeight() / 2;
        // Down at time 0, move at 10 and up at 20 form one continuous stroke.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, page(draw).getLeft() + 5, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, page(draw).getRight() - 5, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, page(draw).getRight() - 5, y, 0));
        draw.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // The screen must have finished with RESULT_OK before its result intent is handed to the
        // form screen.
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // Delivers the drawing screen's result to the form screen as the answer to the request
        // openDraw captured, which is what fills the input's value.
        CaptureDriver.answer(screen, started, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        String path = input.getValue().getPath();
        assertTrue("no PNG at " + path, new File(path).length() > 0 && path.endsWith(".png"));

        // drawing again starts over the saved signature, with the line width chosen
        IntentForResult again = openDraw(screen, input);
        // The second launch points at the saved file and carries the width 25 set earlier.
        assertEquals(path, again.intent.getStringExtra("image_uri"));
        assertEquals(25, again.intent.getIntExtra("stroke_width", 0));
        DrawActivity reopened = Robolectric.buildActivity(DrawActivity.class, again.intent).setup().get();
        CaptureDriver.run(300);
        Bitmap shown = FormScreen.find(reopened.getWindow().getDecorView(), DrawView.class, null).getBitmap();
        // The centre is black because the line drawn through the middle is shown again as the
        // starting picture.
        assertEquals(Color.BLACK, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /** The drawing screen's page (the canvas in its frame). */
    private static View page(Activity draw) {
        // The page is child 0 of the DrawView's second child; the touch coordinates above are read
        // from this view.
        return ((ViewGroup) FormScreen.find(draw.getWindow().getDecorView(), DrawView.class, null).getChildAt(1)).getChildAt(0);
    }

    private static IntentForResult openDraw(Activity screen, SImageInputView input) {
        input.performClick();
        CaptureDriver.run(300);
        // Clicking the input shows a dialog that lists its actions, and the Draw entry is found by
        // its text.
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int draw = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // The loop does not stop at a match, so if several items read Draw, the last one is
            // used.
            if ("Draw".equals(String.valueOf(actions.getAdapter().getItem(i)))) {
                draw = i;
            }
        }
        assertTrue("no Draw action", draw >= 0);
        actions.performItemClick(null, draw, draw);
        CaptureDriver.run(300);
        // The drawing screen is started for a result; it is read from the form screen's queue of
        // started activities, which also removes it from that queue.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no drawing screen started", started);
        return started;
    }
}
