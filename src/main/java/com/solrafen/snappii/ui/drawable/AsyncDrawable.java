package com.solrafen.snappii.ui.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows nothing until the image at the URL is loaded (through the app's image loader), then shows
 * that image, tinted with the tint list if one was set.
 */
public class AsyncDrawable extends Drawable {

    private final Resources resources;
    private Drawable current = new ColorDrawable(Color.TRANSPARENT);
    private ColorStateList tintList;
    private int alpha = 255;
    private ColorFilter colorFilter;

    public AsyncDrawable(String url, Resources resources) {
        this.resources = resources;
        if (StringUtils.isNotBlank(url) && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        setCurrent(new BitmapDrawable(AsyncDrawable.this.resources, loadedImage));
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // keeps showing nothing
                }
            });
        }
    }

    private void setCurrent(Drawable drawable) {
        drawable.setBounds(getBounds());
        drawable.setAlpha(alpha);
        if (colorFilter != null) {
            drawable.setColorFilter(colorFilter);
        }
        if (tintList != null) {
            drawable.setTintList(tintList);
        }
        drawable.setState(getState());
        current = drawable;
        invalidateSelf();
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tintList = tint;
        current.setTintList(tint);
        invalidateSelf();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return current.setState(state);
    }

    @Override
    public boolean isStateful() {
        return tintList != null && tintList.isStateful();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        current.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        current.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return current.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return current.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        current.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        current.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
