/*
 * Draws with touch tools onto an offscreen ARGB bitmap and shows that bitmap with a border.
 * drawStart builds a tool for the chosen toolId, drawProgress feeds it batches of points, and
 * drawStop saves it into an ordered history. The undoCount newest history entries count as undone.
 * redrawCanvas rebuilds the bitmap each time from the page color or background image, the active
 * history entries and the tool in use, then invalidates so onDraw only copies the bitmap. The
 * bitmap and its canvas exist only once the view has a nonzero size, and a Listener hears of
 * history changes, selections and moves.
 */
package com.solrafen.snappii.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.draw.R;
import com.solrafen.snappii.draw.tools.Arrow1;
import com.solrafen.snappii.draw.tools.Arrow2;
import com.solrafen.snappii.draw.tools.EllipseTool;
import com.solrafen.snappii.draw.tools.EraseTool;
import com.solrafen.snappii.draw.tools.LineTool;
import com.solrafen.snappii.draw.tools.PencilTool;
import com.solrafen.snappii.draw.tools.RectangleTool;
import com.solrafen.snappii.draw.tools.SelectionTool;
import com.solrafen.snappii.draw.tools.TextTool;
import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.HasText;
import com.solrafen.snappii.draw.tools.interfaces.Revertable;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;
import com.solrafen.snappii.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignView extends View {

  private final static String TAG = SignView.class.getSimpleName();
  /**
   * The tool of the gesture in progress; a selection tool stays here after drawStop so it can
   * still be scaled, and it is drawn on top of all history.
   */
  private DrawTool activeTool;
  /**
   * Steps in the order they were made; undone steps stay at the end for redo until a new step
   * calls clearRedoList.
   */
  private ArrayList<DrawTool> history;
  private int undoCount = 0; // number of undone steps at the end of history

  private int fontSize;
  private Paint borderPaint;
  /**
   * drawStart sets 1, drawProgress sets 2 and drawStop sets 3; progress and stop act only in 1 or
   * 2, so once a gesture has stopped, moves after a start the listener refused are ignored.
   */
  private int state;  //0 - none, 1 - start, 2 - active, 3 - stop
  private Paint backgroundPaint;
  private Rect canvasRect;

  /**
   * All drawing goes here; it is recreated on every size change, which drops its earlier pixels.
   */
  private Bitmap bitmap;
  private Canvas backgroundCanvas;
  private Paint bitmapPaint;
  /**
   * The item the latest selection start picked; unselectSelectedElement clears its selected flag
   * before undo, redo, tool changes and export.
   */
  private SelectableTool selectedObject;

  private int borderWidth;
  private int borderColor = Color.GRAY;
  private float strokeWidth;
  private int color;

  private int toolId;
  /**
   * Zero makes the background transparent instead of filled with backgroundPaint.
   */
  private int pageColor;
  private Listener listener;
  /**
   * Scaled to cover the whole bitmap under the drawings whenever the canvas is rebuilt.
   */
  private Bitmap initialBitmap;

  public SignView(Context context) {
    super(context);
    // Needed so onDraw runs for this View; each constructor repeats these steps and init.
    setWillNotDraw(false);
    setDrawingCacheEnabled(true);
    init();
  }

  public SignView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
    setDrawingCacheEnabled(true);
    init();
  }

  public SignView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
    setDrawingCacheEnabled(true);
    init();
  }

  /**
   * Empties history and undo state, repaints only the background and tells the listener nothing
   * can be undone or redone.
   */
  public void clear() {
    history.clear();
    undoCount = 0;
    activeTool = null;
    clearAll();
    onHistoryChanged();
  }

  public void setFontSize(int sizeInPx) {
    this.fontSize = sizeInPx;
    if (activeTool instanceof HasText) {
      HasText hasText = (HasText) activeTool;
      hasText.setTextSize(sizeInPx);
      redrawCanvas();
    }
  }

  /**
   * Starts the text one text height below p so p is its top-left, and lets it run the full view
   * width; with a pixel size of 40 and p at (10,20) it spans (10,60) to (10+width,60).
   */
  public void addText(Point p, TextTool tool) {
    int pixelTextSize = (int) TextTool.getPixelTextSize(fontSize);
    tool.start(new Point(p.x, p.y + pixelTextSize));
    tool.progress(Collections.singletonList(new Point(p.x + getWidth(), p.y + pixelTextSize)));
    tool.stop();
    if (tool.saveInHistory()) {
      addToHistory(tool);
      redrawCanvas();
      onHistoryChanged();
    }

  }

  /**
   * A tool already present is not added again, so saving the kept selection tool after a scale and
   * again after a stop leaves one entry.
   */
  private void addToHistory(DrawTool tool) {
    if (!history.contains(tool))
      history.add(tool);
  }

  public void clearTool() {
    if (activeTool != null) {
      activeTool.cancel();
      activeTool = null;
      redrawCanvas();
    }
  }

  public void deleteTool(SelectableTool selectedViewObject) {
    if (selectedViewObject != null) {
      // Deleting is a new step, so it throws away the undone steps as a new stroke does.
      clearRedoList();
      // The eraser sees only the active steps, not the undone tail removed just before.
      EraseTool eraseTool = new EraseTool(getCurrentHistory());

      eraseTool.hideItem(selectedViewObject);
      addToHistory(eraseTool);
      onHistoryChanged();
      redrawCanvas();
    }
  }

  /**
   * True only when some step that is not undone is a visible selectable item; with 3 entries and
   * undoCount 1 it checks indexes 1 and 0, so steps that are only erasers or hidden items count as
   * no change.
   */
  public boolean getHasChanges() {
    if (!history.isEmpty()) {
      int length = history.size();
      if (length > undoCount) {
        int realLength = 0;
        // Counts the visible selectable ones among the active (not undone) entries.
        for (int i = length - undoCount - 1; i >= 0; i--) {
          DrawTool tool = history.get(i);
          if (tool instanceof SelectableTool && !((SelectableTool) tool).isHidden())
            realLength++;
        }
        if (realLength != 0)
          return true;
      }
    }
    return false;
  }

  public void elementScaleProgress(float scalefactor) {
    // Scaling applies only to a selection tool; other tools ignore it.
    if (activeTool instanceof SelectionTool) {
      ((SelectionTool) activeTool).setScale(scalefactor);
      redrawCanvas();
    }

  }


  public void elementScaleFinish() {
    if (activeTool != null) {
      // Stops the tool and stores it, as drawStop does, but keeps it as the active tool.
      saveActiveToolToHistory();
    }
  }

  public void setPageColor(int pageColor) {
    this.pageColor = pageColor;
    backgroundPaint.setColor(pageColor);
  }

  public int getPageColor() {
    return pageColor;
  }

  public void init() {
    // The border is never thinner than 2 pixels whatever the dimension resource says.
    borderWidth = Math.max(2, getResources().getDimensionPixelSize(R.dimen.sign_view_border_size));
    borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(borderWidth);
    borderPaint.setColor(borderColor);
    backgroundPaint = new Paint();
    backgroundPaint.setStyle(Paint.Style.FILL);
    backgroundPaint.setColor(pageColor);
    //set up drawing area
    history = new ArrayList<>();
  }

  //size assigned to view
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A zero width or height is skipped since a bitmap can't be made with it; otherwise the bitmap
    // is rebuilt, the drawings replayed and the kept background image painted again.
    if (w > 0 && h > 0) {
      canvasRect = new Rect(0, 0, w, h);
      initDrawing();
      clearAll();
      Log.d(TAG, "Sign view layout finish");
      setBitmap(initialBitmap);
    }
  }

  private void initDrawing() {
    Log.d(TAG, "Sign view layout start");
    bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    //drawing canvas
    backgroundCanvas = new Canvas(bitmap);
    backgroundCanvas.drawColor(Color.TRANSPARENT);
    bitmapPaint = new Paint();
    bitmapPaint.setDither(true);
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setFilterBitmap(false);
  }

  public boolean onDrawProgress(MotionEvent event, DrawView.SignViewPositionMapper positionMapper) {
    // Takes the pointer that caused the event and sends its batched historical samples first, then
    // the current point, so the tool gets them in time order in view coordinates.
    int pointerIndex = MotionEventCompat.getActionIndex(event);
    int size = event.getHistorySize();
    ArrayList<Point> points = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      int x = (int) event.getHistoricalX(pointerIndex, i);
      int y = (int) event.getHistoricalY(pointerIndex, i);
      Point point = new Point(x, y);
      point = positionMapper.toSignView(point);
      points.add(point);
    }
    Point point = new Point((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
    point = positionMapper.toSignView(point);
    points.add(point);

    return drawProgress(points);
  }

  public boolean drawStop() {
    // Saves the finished tool, then drops it unless it is a selection tool, which stays active so
    // the selected item can keep being moved or scaled.
    boolean action = (state == 1 || state == 2);
    if (action) {
      state = 3;
      if (activeTool != null) {
        saveActiveToolToHistory();
      }
      if (!(activeTool instanceof SelectionTool)) {
        activeTool = null;
        redrawCanvas();
      }
    }
    return action;
  }

  private void saveActiveToolToHistory() {
    // stop is called before saveInHistory so the tool can decide from its final state; tools that
    // decline are not stored and are gone once dropped.
    activeTool.stop();
    if (activeTool.saveInHistory()) {
      addToHistory(activeTool);
      onHistoryChanged();
      redrawCanvas();
    }
  }

  private boolean drawProgress(final List<Point> points) {
    boolean action = state == 1 || state == 2;
    if (action) {
      state = 2;
      if (activeTool != null) {
        activeTool.progress(points);
        // Each move of a selection tool reports the selected item to the listener.
        if (activeTool instanceof SelectionTool && listener != null) {
          listener.onObjectMoved(selectedObject);
        }
      }

      redrawCanvas();
    }
    return action;
  }

  public boolean drawStart(final Point point) {
    // The redo tail is dropped and a new tool made even if the listener then takes the gesture.
    clearRedoList();
    activeTool = createDrawingTool(toolId);
    // When the listener returns true it has handled the touch, so the tool is not started and
    // state is left as it was; the method still returns true.
    boolean consume = !(listener != null && listener.beforeStartDraw(activeTool, point));
    if (consume) {
      state = 1;

      activeTool.start(point);
      if (activeTool instanceof SelectionTool) {
        selectedObject = ((SelectionTool) activeTool).getSelectedItem();
        if (listener != null) {
          listener.onObjectSelect(selectedObject);
        }
      }
      redrawCanvas();
    }
    return true;
  }

  private void clearRedoList() {
    int size = history.size();
    // With 5 entries and undoCount 2 this removes indexes 3 and 4.
    history.subList(size - undoCount, size).clear();
    undoCount = 0;
  }

  private DrawTool createDrawingTool(int toolsId) {
    DrawTool result;
    // Any id not listed gets a pencil; each new tool then takes the current color, stroke width
    // and font size if it supports them.
    switch (toolsId) {
      case DrawView.TOOL_LINE:
        result = new LineTool();
        break;
      case DrawView.TOOL_RECTANGLE:
        result = new RectangleTool();
        break;
      case DrawView.TOOL_ELLIPSE:
        result = new EllipseTool();
        break;
      case DrawView.TOOL_TEXT:
        result = new TextTool();
        break;
      case DrawView.TOOL_ERASER:
        result = new EraseTool(getCurrentHistory());
        break;
      case DrawView.TOOL_ARROW:
        result = new Arrow1();
        break;
      case DrawView.TOOL_DOUBLE_ARROW:
        result = new Arrow2();
        break;
      case DrawView.TOOL_SELECTION:
        result = new SelectionTool(getCurrentHistory());
        break;
      default:
        result = new PencilTool();
    }

    if (result instanceof HasColor) {
      ((HasColor) result).setColor(color);
    }

    if (result instanceof StrokeWidth) {
      ((StrokeWidth) result).setStrokeWidth(strokeWidth);
    }

    if (result instanceof HasText) {
      ((HasText) result).setTextSize(fontSize);
    }

    return result;
  }

  private List<DrawTool> getCurrentHistory() {
    // A live view of the active prefix of history, not a copy, handed to eraser and selection
    // tools.
    return history.subList(0, history.size() - undoCount);
  }

  //draw view

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap != null)
      canvas.drawBitmap(bitmap, 0, 0, null);
    canvas.drawRect(canvasRect, borderPaint);
  }

  public void redrawCanvas() {
    drawBackgroundImage();
    int historySize = history.size();
    if (historySize > 0) {
      int stepToDraw = historySize - undoCount;
      Log.d(TAG, "redrawCanvas: steps=" + stepToDraw);
      // Walks newest to oldest so revertable steps in the undone tail are undone and earlier ones
      // redone, matching their effect to undoCount before anything is drawn.
      for (int i = historySize - 1; i >= 0; i--) {
        DrawTool tool = history.get(i);
        if (tool instanceof Revertable) {
          Revertable revertableTool = (Revertable) tool;
          if (i >= stepToDraw) {
            if (!revertableTool.reverted())
              revertableTool.undo();
          }
          else {
            if (revertableTool.reverted()) {
              revertableTool.redo();
            }
          }
        }
      }

      // Selection tools are drawn first so every other drawing lies on top of them.
      for (int i = 0; i < stepToDraw; i++) {
        DrawTool tool = history.get(i);
        if (tool instanceof SelectionTool) {
          tool.draw(backgroundCanvas);
        }
      }

      // Other tools are drawn oldest first, so newer strokes cover older ones, unless shouldDraw
      // says no.
      for (int i = 0; i < stepToDraw; i++) {
        DrawTool tool = history.get(i);
        if (!(tool instanceof SelectionTool) && tool.shouldDraw()) {
          tool.draw(backgroundCanvas);
        }
      }

    }


    if (activeTool != null) {
      activeTool.draw(backgroundCanvas);
    }

    invalidate();
  }


  public Bitmap getBitmap() {
    // Deselects first so the selection mark does not end up in the image, then returns a copy of
    // the bitmap.
    unselectSelectedElement();
    redrawCanvas();
    return bitmap != null ? Bitmap.createBitmap(bitmap) : null;
  }

  public void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
    borderPaint.setColor(borderColor);
  }

  public void setStrokeWidth(float width) {
    this.strokeWidth = width;
    if (activeTool instanceof StrokeWidth) {
      ((StrokeWidth) activeTool).setStrokeWidth(width);
      redrawCanvas();
    }
  }

  public float getStrokeWidth() {
    return strokeWidth;
  }

  //update color

  public void setColor(int newColor) {
    this.color = newColor;
    if (activeTool instanceof HasColor) {
      ((HasColor) activeTool).setColor(color);
      redrawCanvas();
    }
  }

  public int getColor() {
    return color;
  }

  public void setBitmap(Bitmap initBitmap) {

    // An image given before the bitmap exists is not kept, so it is not applied at the next size
    // change.
    if (initBitmap != null && bitmap != null && backgroundCanvas != null) {
      initialBitmap = initBitmap;
      drawBackgroundImage();
      invalidate();
    }
    else {
      initialBitmap = null;
    }
  }

  private void drawBackgroundImage() {
    if (backgroundCanvas != null && bitmap != null) {
      if (initialBitmap != null) {
        backgroundCanvas.drawBitmap(initialBitmap, new Rect(0, 0, initialBitmap.getWidth(), initialBitmap.getHeight()), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmapPaint);
      }
      else {
        drawBackgroundColor();
      }
    }
  }

  private void drawBackgroundColor() {
    // Zero clears every pixel to transparent; any other color fills the bitmap.
    if (pageColor == 0) {
      backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    else {
      backgroundCanvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), backgroundPaint);
    }
  }

  //clear the painting

  private void clearAll() {
    if (bitmap != null && backgroundCanvas != null) {
      drawBackgroundColor();
    }
    redrawCanvas();
  }

  public void redo() {
    unselectSelectedElement();
    // Below zero nothing is redrawn and the count is reset; the listener is told in both cases.
    undoCount--;
    if (undoCount < 0) {
      undoCount = 0;
    }
    else {
      redrawCanvas();
    }
    onHistoryChanged();
  }

  public void undo() {
    unselectSelectedElement();
    // The count can't exceed the history size; at that limit nothing is redrawn.
    undoCount++;
    int size = history.size();
    if (undoCount > size) {
      undoCount = size;
    }
    else {
      redrawCanvas();
    }
    onHistoryChanged();
  }

  private void onHistoryChanged() {
    if (listener != null) {
      // Undo is possible while active steps remain, redo while any step is undone.
      listener.historyChanged(undoCount < history.size(), undoCount > 0);
    }
  }

  public void setTool(int toolId) {
    this.toolId = toolId;
    // Changing tools deselects the current item; the new tool is made only at the next drawStart.
    unselectSelectedElement();
  }

  private void unselectSelectedElement() {
    if (selectedObject != null) {
      selectedObject.setSelected(false);
      redrawCanvas();
    }
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public interface Listener {
    void historyChanged(boolean canUndo, boolean canRedo);

    /**
     * Returning true takes the touch away from the view, so no tool starts.
     */
    boolean beforeStartDraw(DrawTool drawTool, Point point);

    void onObjectSelect(SelectableTool tool);

    void onObjectMoved(SelectableTool tool);
  }

}
