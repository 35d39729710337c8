package com.solrafen.snappii.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

/**
 * A GradientDrawable that can also cast a drop shadow: with setShadow(n) the shape is drawn n
 * pixels smaller on the right and bottom, over a translucent dark copy offset by n pixels.
 */
public class SGradientDrawable extends GradientDrawable {

    private static final int SHADOW_COLOR = Color.argb(0x55, 0, 0, 0);

    private int shadow;
    private float cornerRadius;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shadowRect = new RectF();

    public SGradientDrawable() {
        super();
        shadowPaint.setColor(SHADOW_COLOR);
    }

    public SGradientDrawable(Orientation orientation, int[] colors) {
        super(orientation, colors);
        shadowPaint.setColor(SHADOW_COLOR);
    }

    @Override
    public void setCornerRadius(float radius) {
        super.setCornerRadius(radius);
        this.cornerRadius = radius;
    }

    public void setShadow(int shadow) {
        this.shadow = Math.max(0, shadow);
        invalidateSelf();
    }

    @Override
    public boolean getPadding(Rect padding) {
        boolean hasPadding = super.getPadding(padding);
        if (shadow > 0) {
            padding.right += shadow;
            padding.bottom += shadow;
            return true;
        }
        return hasPadding;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (shadow <= 0 || bounds.width() <= shadow || bounds.height() <= shadow) {
            super.draw(canvas);
            return;
        }
        shadowRect.set(bounds.left + shadow, bounds.top + shadow, bounds.right, bounds.bottom);
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);

        int saveCount = canvas.save();
        float scaleX = (bounds.width() - shadow) / (float) bounds.width();
        float scaleY = (bounds.height() - shadow) / (float) bounds.height();
        canvas.scale(scaleX, scaleY, bounds.left, bounds.top);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
