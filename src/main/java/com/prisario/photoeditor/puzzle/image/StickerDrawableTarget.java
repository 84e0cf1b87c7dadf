/*
 * Glide target that wraps a loaded bitmap in a BitmapDrawable using the context's resources and
 * passes it to the StickerTransform callback. On failure it passes Glide's error drawable instead,
 * which may be null when none is set.
 */
package com.prisario.photoeditor.puzzle.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prisario.photoeditor.view.sticker.StickerTransform;

public class StickerDrawableTarget extends SimpleTarget<Bitmap> {
    private StickerTransform callback;
    private Context context;

    public StickerDrawableTarget(Context context, StickerTransform stickerTransform) {
        this.callback = stickerTransform;
        this.context = context;
    }

    /**
     * Returns the same callback given to the constructor.
     */
    public StickerTransform getCallback() {
        return this.callback;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), bitmap);
        this.callback.setDrawable(bitmapDrawable);
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        super.onLoadFailed(drawable);
        this.callback.setDrawable(drawable);
    }
}
