/*
 * Builds the drawing screen as a vertical layout: a sideways-scrolling row of text buttons on top,
 * and a CanvasFrame below that takes the rest of the height and holds one SignView, fitted to the
 * source aspect ratio and centred. Buttons and dialogs pass tool, colour and size choices straight
 * to the SignView. The SignView reports back through SignListener: history changes enable Undo and
 * Redo, a selection shows Delete, and the start of a text step opens a dialog. The field selected
 * mirrors the SignView's selection and is reset when a tool is chosen, the drawing is cleared, an
 * object is deleted or back ends the selection.
 */
package com.solrafen.snappii.draw.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.draw.tools.TextTool;
import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawing screen content: a tool bar (tools, colour, size, undo, redo, delete) above a SignView that
 * is centred in the free space, with the source size's aspect ratio when one is known. Touches on
 * the free space are passed to the SignView in its own coordinates; a second finger scales the
 * selected object.
 */
public class DrawView extends LinearLayout {

    private static final String TAG = DrawView.class.getSimpleName();
    /**
     * Upper bound, in pixels, for each side of a decoded local image; sampleSize halves the image
     * until both sides fit, so a 5000 x 3000 file is decoded at a quarter, 1250 x 750.
     */
    private static final int MAX_IMAGE_SIDE = 2048;

    /**
     * Tool ids handed to SignView.setTool; each tool button stores its id as its tag, and
     * selectTool compares those tags with the chosen id to highlight one button.
     */
    static final int TOOL_PENCIL = 0;
    static final int TOOL_LINE = 1;
    static final int TOOL_RECTANGLE = 2;
    static final int TOOL_ARROW = 4;
    static final int TOOL_DOUBLE_ARROW = 5;
    static final int TOOL_ELLIPSE = 6;
    static final int TOOL_TEXT = 7;
    static final int TOOL_SELECTION = 8;
    static final int TOOL_ERASER = 9;

    /**
     * Swatches of the colour dialog, laid out seven to a row, so these fourteen colours fill two
     * rows.
     */
    private static final int[] PALETTE = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, Color.rgb(0xFF, 0x98, 0x00),
            Color.YELLOW, Color.GREEN, Color.rgb(0x00, 0x80, 0x00), Color.CYAN, Color.BLUE, Color.MAGENTA,
            Color.rgb(0x80, 0x00, 0x80), Color.rgb(0x79, 0x55, 0x48)};

    /**
     * What the canvas looks like: the source size (-1 when unknown), the colours of the tool bar
     * and surroundings, and the page colour under the strokes.
     */
    public static class Options {
        /**
         * A width or height of zero or less means unknown; CanvasFrame then takes the loaded
         * image's size for the aspect ratio, or lets the SignView fill the whole free space when
         * there is no image either.
         */
        public int width = -1;
        public int height = -1;
        public int backgroundColor = Color.LTGRAY;
        public int foregroundColor = Color.BLACK;
        public int pageColor = Color.WHITE;
    }

    /**
     * Turns a point of the view that received the touch into a point of the SignView.
     */
    public interface SignViewPositionMapper {
        Point toSignView(Point point);
    }

    /**
     * Never null: the constructor falls back to default Options.
     */
    private final Options options;
    private final CanvasView signView;
    private final CanvasFrame canvasFrame;
    private final List<TextView> toolButtons = new ArrayList<>();
    private TextView colorButton;
    private TextView undoButton;
    private TextView redoButton;
    private TextView deleteButton;
    /**
     * The last image loaded, kept so CanvasFrame can measure by its aspect ratio and CanvasView
     * can pass it to the SignView again after a resize.
     */
    private Bitmap image;
    /**
     * Mirror of the SignView's selected object, set by SignListener; the Delete button is shown
     * only while it is not null.
     */
    private SelectableTool selected;
    /**
     * Font size for text, in pixels, starting at 20 dp converted for this display; the size dialog
     * reads and updates it.
     */
    private int fontSize;

    public DrawView(Context context, Options options) {
        super(context);
        this.options = options != null ? options : new Options();
        setOrientation(VERTICAL);
        setBackgroundColor(this.options.backgroundColor);

        signView = new CanvasView(context);
        signView.setPageColor(this.options.pageColor);
        fontSize = dp(20);
        signView.setFontSize(fontSize);
        signView.setListener(new SignListener());

        // The tool bar must be built before the calls at the end of the constructor, because
        // selectTool, updateHistoryButtons and updateDeleteButton use the buttons it creates.
        addView(createToolBar(context), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        canvasFrame = new CanvasFrame(context);
        canvasFrame.addView(signView);
        // Height 0 with weight 1 gives the frame all the height the tool bar leaves.
        addView(canvasFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Starts with the pencil highlighted, Undo and Redo disabled and Delete hidden.
        selectTool(TOOL_PENCIL);
        updateHistoryButtons(false, false);
        updateDeleteButton();
    }

    /**
     * Loads the image to draw over: a file path, a file:// or content:// URI, or an http(s) URL
     * (through the image loader when it is set up). Blank means a blank page.
     */
    public void setImageUrl(String url) {
        // A blank url leaves the current image as it is.
        if (StringUtils.isBlank(url)) {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // When the image loader is not set up, an http(s) address is ignored. Spaces are
            // escaped as %20, and the bitmap arrives through the listener once loading completes.
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().loadImage(url.replace(" ", "%20"), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setImage(loadedImage);
                    }
                });
            }
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                setImage(decode(uri));
            }
            else {
                String path = "file".equals(scheme) ? uri.getPath() : url;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // A first pass reads only the size, so the real decode can use a sample size that
                // keeps both sides within MAX_IMAGE_SIDE.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
                // When the file cannot be decoded this gives null, which setImage ignores, so the
                // previous image stays.
                setImage(BitmapFactory.decodeFile(path, opts));
            }
        } catch (Exception e) {
            // Any failure while parsing or reading is only logged; the screen keeps its previous
            // image.
            Log.e(TAG, "setImageUrl " + url, e);
        }
    }

    /**
     * Decodes a ContentResolver URI in the same two passes as the file branch; the stream is
     * opened twice because the bounds pass consumes the first one.
     */
    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            if (in != null) in.close();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        in = getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * Doubles the sample until both sides divided by it are at most MAX_IMAGE_SIDE; zero or
     * negative sizes give 1. Example: 3000 x 1000 gives 2, since 3000 / 2 = 1500 fits.
     */
    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (width / sample > MAX_IMAGE_SIDE || height / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        return sample;
    }

    private void setImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        image = bitmap;
        // The SignView drops an image set before it has a size; CanvasView sets it again once
        // laid out.
        signView.setBitmap(bitmap);
        // Asks the frame to measure again, since a new image can change the aspect ratio it fits
        // the SignView to.
        canvasFrame.requestLayout();
    }

    public void setStrokeWidth(int width) {
        signView.setStrokeWidth(width);
    }

    public float getStrokeWidth() {
        return signView.getStrokeWidth();
    }

    public void setBrushColor(int color) {
        // The Color button's label takes the brush colour, so the current choice is visible in the
        // bar.
        signView.setColor(color);
        if (colorButton != null) {
            colorButton.setTextColor(color);
        }
    }

    public int getBrushColor() {
        return signView.getColor();
    }

    /**
     * The drawing (image, page colour and strokes) without selection marks, at the canvas size.
     */
    public Bitmap getBitmap() {
        return signView.getBitmap();
    }

    public void clear() {
        // Drops the drawing through the SignView and forgets the selection, which hides Delete.
        signView.clear();
        selected = null;
        updateDeleteButton();
    }

    /**
     * True when some visible drawn object would be lost by leaving.
     */
    public boolean hasChanges() {
        return signView.getHasChanges();
    }

    /**
     * A back press first ends the selection of a drawn object; true when it did so.
     */
    public boolean onBackPressed() {
        // Only a selection still marked selected counts; clearTool ends it in the SignView before
        // the mirror is cleared.
        if (selected != null && selected.isSelected()) {
            signView.clearTool();
            selected = null;
            updateDeleteButton();
            return true;
        }
        return false;
    }

    private View createToolBar(Context context) {
        // The bar scrolls sideways so buttons beyond the screen width stay reachable; the button
        // order (tools, then Color, Size, Undo, Redo, Delete) does not follow the tool ids.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        scroll.addView(bar);

        addToolButton(bar, TOOL_PENCIL, "drawToolPencil", "Pencil");
        addToolButton(bar, TOOL_LINE, "drawToolLine", "Line");
        addToolButton(bar, TOOL_ARROW, "drawToolArrow", "Arrow");
        addToolButton(bar, TOOL_DOUBLE_ARROW, "drawToolDoubleArrow", "Double arrow");
        addToolButton(bar, TOOL_RECTANGLE, "drawToolRectangle", "Rectangle");
        addToolButton(bar, TOOL_ELLIPSE, "drawToolEllipse", "Ellipse");
        addToolButton(bar, TOOL_TEXT, "drawToolText", "Text");
        addToolButton(bar, TOOL_ERASER, "drawToolEraser", "Eraser");
        addToolButton(bar, TOOL_SELECTION, "drawToolSelect", "Select");

        colorButton = addButton(bar, Utils.getLocalString("drawColor", "Color"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });
        colorButton.setTypeface(Typeface.DEFAULT_BOLD);
        addButton(bar, Utils.getLocalString("drawSize", "Size"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSizeDialog();
            }
        });
        undoButton = addButton(bar, Utils.getLocalString("drawUndo", "Undo"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                signView.undo();
            }
        });
        redoButton = addButton(bar, Utils.getLocalString("drawRedo", "Redo"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                signView.redo();
            }
        });
        deleteButton = addButton(bar, Utils.getLocalString("drawDelete", "Delete"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is visible only while selected is set, so this passes the object
                // SignListener last reported; the mirror is then cleared, which hides the button
                // again.
                signView.deleteTool(selected);
                selected = null;
                updateDeleteButton();
            }
        });
        return scroll;
    }

    private void addToolButton(LinearLayout bar, final int toolId, String key, String title) {
        TextView button = addButton(bar, Utils.getLocalString(key, title), new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTool(toolId);
            }
        });
        // The tag links the button back to its tool id for the highlight loop in selectTool.
        button.setTag(toolId);
        toolButtons.add(button);
    }

    private TextView addButton(LinearLayout bar, String title, OnClickListener listener) {
        // Every button is a padded, centred text view in the foreground colour; callers keep the
        // returned view when they must change it later.
        TextView button = new TextView(getContext());
        button.setText(title);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(options.foregroundColor);
        button.setPadding(dp(10), dp(12), dp(10), dp(12));
        button.setOnClickListener(listener);
        bar.addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void selectTool(int toolId) {
        // The SignView's current tool is cleared before switching, and the selection mirror
        // dropped with it.
        signView.clearTool();
        signView.setTool(toolId);
        selected = null;
        updateDeleteButton();
        // The chosen tool is shown inverted: page colours swapped with the bar's.
        for (TextView button : toolButtons) {
            // The tag holds a boxed Integer; unboxing makes this a numeric comparison with the id.
            boolean active = ((Integer) button.getTag()) == toolId;
            button.setBackgroundColor(active ? options.foregroundColor : Color.TRANSPARENT);
            button.setTextColor(active ? options.backgroundColor : options.foregroundColor);
        }
    }

    private void updateHistoryButtons(boolean canUndo, boolean canRedo) {
        undoButton.setEnabled(canUndo);
        // A disabled history button stays in place, faded to 40 % opacity.
        undoButton.setAlpha(canUndo ? 1f : 0.4f);
        redoButton.setEnabled(canRedo);
        redoButton.setAlpha(canRedo ? 1f : 0.4f);
    }

    private void updateDeleteButton() {
        deleteButton.setVisibility(selected != null ? VISIBLE : GONE);
    }

    private void showColorDialog() {
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(VERTICAL);
        grid.setPadding(dp(8), dp(8), dp(8), dp(8));
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("drawColor", "Color"))
                .setView(grid)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .create();
        // A new row is started at every seventh swatch, including the first, so row is set before
        // the first addView.
        int perRow = 7;
        LinearLayout row = null;
        for (int i = 0; i < PALETTE.length; i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                grid.addView(row);
            }
            final int color = PALETTE[i];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBrushColor(color);
                    // Picking a swatch applies the colour and closes the dialog at once; Cancel
                    // leaves the brush unchanged.
                    dialog.dismiss();
                }
            });
            LayoutParams params = new LayoutParams(dp(36), dp(36));
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            row.addView(swatch, params);
        }
        dialog.show();
    }

    private void showSizeDialog() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));

        final TextView strokeLabel = new TextView(getContext());
        final SeekBar strokeBar = new SeekBar(getContext());
        // Progress 0..49 stands for line widths 1..50; the current width is truncated and clamped
        // into that range, so a width of 8.6 shows as progress 7.
        strokeBar.setMax(49);
        strokeBar.setProgress(Math.max(0, Math.min(49, (int) getStrokeWidth() - 1)));
        final TextView fontLabel = new TextView(getContext());
        final SeekBar fontBar = new SeekBar(getContext());
        // Font sizes run from dp(8) to dp(72) pixels, stored as an offset from dp(8); at density 2
        // that is 16..144 px, so the starting 40 px is progress 24.
        fontBar.setMax(dp(72) - dp(8));
        fontBar.setProgress(Math.max(0, fontSize - dp(8)));
        // One listener serves both bars and rewrites both labels from their current progress,
        // whichever bar moved.
        SeekBar.OnSeekBarChangeListener labels = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strokeLabel.setText(Utils.getLocalString("drawStrokeWidth", "Line width: %d", strokeBar.getProgress() + 1));
                fontLabel.setText(Utils.getLocalString("drawFontSize", "Text size: %d", fontBar.getProgress() + dp(8)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        strokeBar.setOnSeekBarChangeListener(labels);
        fontBar.setOnSeekBarChangeListener(labels);
        // Called once by hand so both labels show values before the user touches a bar.
        labels.onProgressChanged(strokeBar, strokeBar.getProgress(), false);
        content.addView(strokeLabel);
        content.addView(strokeBar);
        content.addView(fontLabel);
        content.addView(fontBar);

        new AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("drawSize", "Size"))
                .setView(content)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is applied until OK; then the stroke width and font size go to
                        // the SignView, and fontSize keeps the new value for the next dialog.
                        setStrokeWidth(strokeBar.getProgress() + 1);
                        fontSize = fontBar.getProgress() + dp(8);
                        signView.setFontSize(fontSize);
                    }
                })
                .show();
    }

    /** Asks for the text and places it with its top left corner at the touched point. */
    private void showTextDialog(final Point point, final TextTool tool) {
        // The text reaches the tool and the SignView only on OK; with Cancel the claimed touch
        // adds nothing.
        final EditText input = new EditText(getContext());
        input.setMinLines(2);
        new AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("drawToolText", "Text"))
                .setView(input)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tool.setText(input.getText().toString());
                        signView.addText(point, tool);
                    }
                })
                .show();
    }

    private int dp(int value) {
        // Converts dp to pixels for this display, dropping any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class SignListener implements SignView.Listener {
        @Override
        public void historyChanged(boolean canUndo, boolean canRedo) {
            updateHistoryButtons(canUndo, canRedo);
        }

        @Override
        public boolean beforeStartDraw(DrawTool drawTool, Point point) {
            // Text is typed in a dialog, so the text tool claims the touch and adds itself later.
            if (drawTool instanceof TextTool) {
                showTextDialog(point, (TextTool) drawTool);
                return true;
            }
            return false;
        }

        @Override
        public void onObjectSelect(SelectableTool tool) {
            // A selection reported by the SignView shows Delete.
            selected = tool;
            updateDeleteButton();
        }

        @Override
        public void onObjectMoved(SelectableTool tool) {
            // Moving keeps the mirror current without touching the Delete button, which the select
            // callback already showed.
            selected = tool;
        }
    }

    /**
     * The SignView of this screen; it sets the loaded image again once it has a size, because the
     * SignView drops an image it gets before that.
     */
    private class CanvasView extends SignView {
        CanvasView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Runs on each change to a non-empty size, so after every relayout the kept image is
            // set anew and the canvas redrawn.
            if (image != null && w > 0 && h > 0) {
                setBitmap(image);
                redrawCanvas();
            }
        }
    }

    /**
     * The free space around the SignView: it fits the SignView to the source aspect ratio, centres
     * it, and turns its touches into drawing steps.
     */
    private class CanvasFrame extends ViewGroup implements SignViewPositionMapper {
        private final ScaleGestureDetector scaleDetector;
        /**
         * Total scale factor since the current two-finger gesture began; reset to 1 at each
         * gesture start.
         */
        private float scale = 1f;
        /**
         * While true, single-pointer moves are not forwarded, so the fingers of a pinch do not
         * draw.
         */
        private boolean scaling;

        CanvasFrame(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    scale = 1f;
                    scaling = true;
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The detector reports factors step by step; multiplying them gives the total,
                    // so factors 1.1 then 1.2 pass 1.32 to the SignView.
                    scale *= detector.getScaleFactor();
                    signView.elementScaleProgress(scale);
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    scaling = false;
                    // Ends the pinch, so moves are forwarded again.
                    signView.elementScaleFinish();
                }
            });
        }

        @Override
        public Point toSignView(Point point) {
            // Subtracts the SignView's offset inside the frame: with the SignView at left 40, top
            // 0, a touch at (100, 50) becomes (60, 50); touches beside it give negative or too
            // large coordinates, passed on as they are.
            return new Point(point.x - signView.getLeft(), point.y - signView.getTop());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The frame takes all the space it is offered; only the SignView inside it is fitted.
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
            int srcWidth = options.width;
            int srcHeight = options.height;
            // Options win over the image; the image size is used only when the options give no
            // size.
            if ((srcWidth <= 0 || srcHeight <= 0) && image != null) {
                srcWidth = image.getWidth();
                srcHeight = image.getHeight();
            }
            int canvasWidth = width;
            int canvasHeight = height;
            // Without a source size, or before the frame has a size, the SignView fills the frame.
            if (srcWidth > 0 && srcHeight > 0 && width > 0 && height > 0) {
                // Fit the source aspect ratio into the free space.
                if ((long) srcWidth * height > (long) srcHeight * width) {
                    // Cross-multiplying in long compares the ratios without division or int
                    // overflow. Example: space 1000 x 800, source 1920 x 1080: 1920*800 >
                    // 1080*1000, so the source is wider and the height becomes 1000*1080/1920 =
                    // 562; the max keeps at least one pixel.
                    canvasHeight = Math.max(1, (int) ((long) width * srcHeight / srcWidth));
                }
                else {
                    canvasWidth = Math.max(1, (int) ((long) height * srcWidth / srcHeight));
                }
            }
            signView.measure(MeasureSpec.makeMeasureSpec(canvasWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(canvasHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centres the SignView; with 800 px of height and a 562 px canvas the top is (800 -
            // 562) / 2 = 119.
            int left = (r - l - signView.getMeasuredWidth()) / 2;
            int top = (b - t - signView.getMeasuredHeight()) / 2;
            signView.layout(left, top, left + signView.getMeasuredWidth(), top + signView.getMeasuredHeight());
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Every touch, also one over the SignView, is taken here, so the SignView gets its
            // points only through drawStart, onDrawProgress and drawStop, already in its own
            // coordinates.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, so scaling is already set when the move of a
            // pinch is checked below.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch-down starts a step at the touched point, converted to SignView
                    // coordinates.
                    signView.drawStart(toSignView(new Point((int) event.getX(), (int) event.getY())));
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger ends the stroke; the selection stays for scaling.
                    signView.drawStop();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaling && event.getPointerCount() == 1) {
                        // The frame passes itself as the mapper so the SignView can turn the
                        // event's points into its own coordinates.
                        signView.onDrawProgress(event, this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the last finger or a cancelled gesture ends the step.
                    signView.drawStop();
                    break;
                default:
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
