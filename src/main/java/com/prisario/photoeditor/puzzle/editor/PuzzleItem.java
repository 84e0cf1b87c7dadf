/*
 * Wraps one selected image and binds it either to an ImageView or to a sticker. It redraws the
 * image through ImageLoader with a FilterTransformation that holds its flips, rotation and filter.
 * Every edit changes that transformation and calls refresh, which reloads the image path into the
 * current target. Clicking the view or the sticker opens a PuzzleMenu for this item, and removing
 * the sticker hands the item back to PuzzleActivity.removeItem. A target must be bound, and
 * attachClick called, before clicks on an ImageView reach the item.
 */
package com.prisario.photoeditor.puzzle.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.prisario.photoeditor.filter.util.FilterFactory;
import com.prisario.photoeditor.puzzle.image.FilterTransformation;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.prisario.photoeditor.puzzle.image.StickerDrawableTarget;
import com.prisario.photoeditor.puzzle.select.SelectImage;
import com.prisario.photoeditor.view.sticker.StickerHelper;
import com.prisario.photoeditor.view.sticker.StickerTransform;

public class PuzzleItem implements View.OnClickListener, StickerHelper.Listener {

    private PuzzleActivity activity;

    private SelectImage image;
    /**
     * Holds whichever binding is current. bindImageView and bindSticker replace it, and its type
     * decides how clicks, rotation and view lookups behave.
     */
    private BaseTarget<Bitmap> target;

    /**
     * Set only by duplicate; the activity's getFilledItems stops at the first item with this flag.
     */
    private boolean copy;
    private FilterTransformation processor;
    /**
     * Remembered so PuzzleMenu can preselect this filter in its list; it is reset to 0 when the
     * image is replaced.
     */
    private int filterIndex;

    public PuzzleItem(PuzzleActivity activity, SelectImage image) {
        this.activity = activity;
        this.image = image;
        this.processor = new FilterTransformation(this.activity, null);
    }

    public void bindImageView(ImageView imageView) {
        // Detaches the old target's click or sticker listener first, so the previous view stops
        // calling into this item. A null view leaves the item with no target.
        releaseTarget();
        if (imageView != null) {
            // Opaque light grey shown behind the image.
            imageView.setBackgroundColor(0xFFDEDEDE);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.target = new BitmapImageViewTarget(imageView);
        }
    }

    public void attachClick() {
        // Must follow a bind call, because bindImageView does not register a click listener on the
        // ImageView. For stickers it sets the same listener that bindSticker already set.
        if (target != null) {
            if (target instanceof ImageViewTarget) {
                ImageViewTarget viewTarget = (ImageViewTarget) target;
                viewTarget.getView().setOnClickListener(this);
            } else if (target instanceof StickerDrawableTarget) {
                StickerDrawableTarget drawableTarget = (StickerDrawableTarget) target;
                drawableTarget.getCallback().setListener(this);
            }
        }
    }

    public void bindSticker(Context context, StickerTransform sticker) {
        releaseTarget();
        sticker.setListener(this);
        // The target is built with the application context.
        this.target = new StickerDrawableTarget(context.getApplicationContext(), sticker);
    }

    public ImageView getImageView() {
        if (target != null && target instanceof ImageViewTarget) {
            return ((BitmapImageViewTarget) target).getView();
        } else {
            return null;
        }
    }

    public StickerTransform getStickerView() {
        if (target != null && target instanceof StickerDrawableTarget) {
            return ((StickerDrawableTarget) target).getCallback();
        } else {
            return null;
        }
    }

    private void releaseTarget() {
        if (target != null) {
            if (target instanceof ImageViewTarget) {
                ImageViewTarget viewTarget = (ImageViewTarget) target;
                viewTarget.getView().setOnClickListener(null);
            } else if (target instanceof StickerDrawableTarget) {
                StickerDrawableTarget drawableTarget = (StickerDrawableTarget) target;
                drawableTarget.getCallback().setListener(null);
            }
            target = null;
        }
    }

    public void refresh() {
        ImageLoader.loadTransformed(activity, target, image.path, processor);
    }

    public void flipHorizontal() {
        processor.setFlipHorizontal(true);
        refresh();
    }

    public void flipVertical() {
        processor.setFlipVertical(true);
        refresh();
    }

    public void rotate() {
        if (target instanceof StickerDrawableTarget) {
            // Stickers are rotated in place around their center
            StickerTransform stickerTransform = ((StickerDrawableTarget) target).getCallback();
            PointF center = stickerTransform.getCenter();
            stickerTransform.getMatrix().postRotate(90, center.x, center.y);
            stickerTransform.refresh();
            return;
        }

        // Targets other than stickers get the rotation through the processor, and the image is
        // reloaded.
        processor.setRotation(90);
        refresh();
    }

    public void setFilter(int index) {
        this.filterIndex = index;
        // The same index is used by PuzzleMenu's list positions, since both pass it to
        // FilterFactory.createFilter.
        processor.setFilter(FilterFactory.createFilter(index, this.getContext()));
        refresh();
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    @Override
    public void onClick(View v) {
        // Marks the clicked view as selected and every sibling as not selected, then opens the
        // menu anchored to the clicked view.
        ViewGroup parent = (ViewGroup) v.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            view.setSelected(view == v);
        }
        new PuzzleMenu(this).show(v);
    }

    public Context getContext() {
        return activity;
    }

    public void setImagePath(String imagePath) {
        // Writes into the SelectImage object, so a copy made by duplicate, which holds the same
        // object, sees the new path as well.
        image.path = imagePath;
        filterIndex = 0;
        // A new processor, since the old one keeps the flips and rotations it applied.
        processor = new FilterTransformation(this.activity, null);
        refresh();
    }

    public String getImagePath() {
        return image.path;
    }

    @Override
    public void onStickerClick() {
        // A sticker has no view of its own to anchor on, so the menu opens over the activity's
        // content root.
        new PuzzleMenu(this).show(activity.findViewById(android.R.id.content));
    }

    @Override
    public void onStickerRemove() {
        activity.removeItem(this);
    }

    public PuzzleItem duplicate() {
        // The copy shares this item's SelectImage but starts with a fresh processor and filter
        // index 0.
        PuzzleItem item = new PuzzleItem(activity, image);
        item.copy = true;
        return item;
    }

    public boolean isCopy() {
        return copy;
    }

    public void refreshActivity() {
        activity.refreshTemplate();
    }

    public SelectImage getImage() {
        return image;
    }
}
