/*
 * Glide target that wraps a loaded bitmap in a ScaleTypeBitmapDrawable, which center-crops by
 * default, and sets it as the sticker view's skin. On failure it sets Glide's error drawable,
 * which may be null.
 */
package com.prisario.photoeditor.puzzle.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prisario.photoeditor.view.sticker.StickerView;

public class StickerSkinTarget extends SimpleTarget<Bitmap> {
    private StickerView stickerView;

    public StickerSkinTarget(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        ScaleTypeBitmapDrawable drawable = new ScaleTypeBitmapDrawable(bitmap);
        this.stickerView.setSkinDrawable(drawable);
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        super.onLoadFailed(drawable);
        this.stickerView.setSkinDrawable(drawable);
    }
}
