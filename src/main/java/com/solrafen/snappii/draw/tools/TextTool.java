package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solrafen.snappii.draw.tools.interfaces.HasText;

import java.util.ArrayList;
import java.util.List;

/**
 * Text typed by the user. The start point is the baseline of the first line; the x of the end point
 * is the right edge the lines are wrapped at.
 */
public class TextTool extends ShapeTool implements HasText {

    private String text = "";

    private static final int DEFAULT_TEXT_SIZE = 24;

    public TextTool() {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(DEFAULT_TEXT_SIZE);
    }

    /**
     * Height in pixels of a line of text of the given font size: the distance from the top of the
     * tallest glyphs to the baseline, never less than the size itself.
     */
    public static float getPixelTextSize(int textSize) {
        // A fresh paint, so the result depends only on the size and not on this tool's paint;
        // ascent() is negative above the baseline, hence the minus.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        return Math.max(textSize, -p.ascent());
    }

    public void setText(String text) {
        // Null becomes empty text, so hasShape and lines never see null.
        this.text = text == null ? "" : text;
    }

    @Override
    public void setTextSize(int sizeInPx) {
        // Sizes below 1 are raised to 1.
        paint.setTextSize(Math.max(1, sizeInPx));
    }

    @Override
    protected boolean hasShape() {
        // Text of only spaces and line breaks has no shape.
        return !text.trim().isEmpty();
    }

    private float wrapWidth() {
        float width = last().x - first().x;
        // When the end point is not right of the start point, lines are never wrapped.
        return width > 0 ? width : Float.MAX_VALUE;
    }

    /** Splits the text at line breaks and wraps each line at the right edge. */
    private List<String> lines() {
        List<String> result = new ArrayList<>();
        float width = wrapWidth();
        // A limit of -1 keeps trailing empty parts, so "a\n" gives two lines and the blank second
        // line counts in the height.
        for (String line : text.split("\n", -1)) {
            // An empty line is kept as a blank line; the loop below adds nothing for it.
            if (line.isEmpty()) {
                result.add(line);
            }
            while (line.length() > 0) {
                int count = paint.breakText(line, true, width, null);
                // breakText gives 0 when even the first character is wider than the width; taking
                // one character anyway keeps the loop moving.
                if (count <= 0) {
                    count = 1;
                }
                if (count < line.length()) {
                    // Breaks after the last space at or before the cut, keeping the space at the
                    // end of the piece. For example "ab cd" cut at 3 becomes "ab " and "cd". A
                    // space at index 0 is not used, so a piece is never empty.
                    int space = line.lastIndexOf(' ', count);
                    if (space > 0) {
                        count = space + 1;
                    }
                }
                result.add(line.substring(0, count));
                line = line.substring(count);
            }
        }
        return result;
    }

    @Override
    protected void drawShape(Canvas canvas) {
        float y = first().y;
        for (String line : lines()) {
            canvas.drawText(line, first().x, y, paint);
            // Each following line's baseline is one font spacing lower.
            y += paint.getFontSpacing();
        }
    }

    @Override
    protected RectF shapeBounds() {
        List<String> lines = lines();
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        float top = first().y + paint.ascent();
        // The last baseline is (lines - 1) font spacings below the first, so 3 lines span 2
        // spacings plus the descent.
        float bottom = first().y + (lines.size() - 1) * paint.getFontSpacing() + paint.descent();
        return new RectF(first().x, top, first().x + width, bottom);
    }
}
