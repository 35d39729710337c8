/*
 * Draws on a SignView laid out at 100 by 100 px and reads its bitmap pixels to check the pencil,
 * rectangle, eraser and selection tools together with undo and delete. Each stroke is a start, one
 * move event and a stop, with an identity mapping from event points to view points. Native
 * graphics mode makes Robolectric render real pixels, so colors can be read back.
 */
package com.solrafen.snappii.draw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SignViewTest {

    /**
     * With a single move event, a pencil stroke is a straight segment from the start to the end,
     * and the rectangle tool takes the two points as opposite corners.
     */
    private static void stroke(SignView view, int x1, int y1, int x2, int y2) {
        view.drawStart(new Point(x1, y1));
        // The arguments are downTime 0, eventTime 10, action, x, y and metaState 0. The event is
        // recycled once it has been used.
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0);
        view.onDrawProgress(move, new DrawView.SignViewPositionMapper() {
            @Override
            public Point toSignView(Point point) {
                return point;
            }
        });
        move.recycle();
        view.drawStop();
    }

    /** A 100 x 100 px white page with a red pen 6 px wide. */
    private static SignView redPenOnWhitePage() {
        SignView view = new SignView(RuntimeEnvironment.getApplication());
        view.setPageColor(Color.WHITE);
        view.setColor(Color.RED);
        view.setStrokeWidth(6);
        // Measuring and laying out with exact 100 px specs gives the view its size before any
        // drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        return view;
    }

    /** Strokes drawn with pencil and rectangle reach the saved PNG; an undone stroke does not. */
    @Test
    public void savedBitmapHoldsDrawnStrokesButNotUndoneOne() {
        SignView view = redPenOnWhitePage();

        stroke(view, 10, 20, 90, 20);       // pencil
        view.setTool(DrawView.TOOL_RECTANGLE);
        stroke(view, 20, 40, 80, 60);       // rectangle
        view.setTool(DrawView.TOOL_PENCIL);
        stroke(view, 10, 80, 90, 80);       // pencil, undone below
        view.undo();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        view.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        // Decoding the PNG bytes checks the pixels as saved, not just as held in memory; PNG keeps
        // the colors exact.
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());

        // Each probe sits on a stroke's center line, within the 6 px width, so y 20 covers rows 17
        // to 23.
        assertEquals(Color.RED, saved.getPixel(50, 20));
        assertEquals(Color.RED, saved.getPixel(50, 40));   // rectangle top edge
        assertEquals(Color.WHITE, saved.getPixel(50, 50)); // rectangle inside stays empty
        assertEquals(Color.WHITE, saved.getPixel(50, 80));
    }

    /** An erased line leaves the other one as a change; a delete after an undo is a new step that removes the object. */
    @Test
    public void eraseAndDeleteAfterUndo() {
        SignView view = redPenOnWhitePage();
        // The one-slot array lets the anonymous listener hand the selected tool back to the test.
        SelectableTool[] picked = new SelectableTool[1];
        view.setListener(new SignView.Listener() {
            public void historyChanged(boolean canUndo, boolean canRedo) { }
            public boolean beforeStartDraw(DrawTool drawTool, Point point) { return false; }
            public void onObjectSelect(SelectableTool tool) { picked[0] = tool; }
            public void onObjectMoved(SelectableTool tool) { }
        });

        stroke(view, 10, 15, 90, 15);       // line A
        stroke(view, 10, 85, 90, 85);       // line B
        view.setTool(DrawView.TOOL_ERASER);
        // The vertical eraser path from y 70 to 98 at x 50 crosses B at y 85 but never reaches A
        // at y 15.
        stroke(view, 50, 70, 50, 98);       // erases B
        assertTrue(view.getHasChanges());   // A is still drawn
        view.setTool(DrawView.TOOL_SELECTION);
        // A zero-length stroke on A's line acts as a tap that selects A.
        stroke(view, 50, 15, 50, 15);       // selects A
        // Undo reverts the erase, not the selection, which is why B shows red again below.
        view.undo();                        // B is back
        // Deleting after the undo counts as a new step, so A is gone at y 15 while B stays.
        view.deleteTool(picked[0]);

        Bitmap saved = view.getBitmap();
        assertEquals(Color.WHITE, saved.getPixel(50, 15));
        assertEquals(Color.RED, saved.getPixel(50, 85));
    }
}
