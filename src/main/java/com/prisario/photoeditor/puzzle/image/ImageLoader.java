/*
 * Static helpers that start Glide loads into image views, custom targets and sticker views. A
 * static block sizes transformed loads to the display. Paths that do not start with "/" are
 * treated as relative to the app's assets and given the android_asset URL prefix. Most loads skip
 * both the memory and disk caches, so each call decodes the source again.
 */
package com.prisario.photoeditor.puzzle.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.view.sticker.StickerView;

public class ImageLoader {
    private static int longSide;
    private static int shortSide;
    public static String[] stickerPaths;

    static {
        // The diagonal in inches comes from the pixel counts divided by dpi. For 1080x1920 at 400
        // dpi it is sqrt(2.7² + 4.8²) ≈ 5.5, which is under 6, so the full sides 1080 and 1920 are
        // kept. A diagonal of 6 inches or more halves both sides.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2.0d) + Math.pow(metrics.heightPixels / metrics.ydpi, 2.0d)) >= 6.0d) {
            shortSide = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
            longSide = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
        } else {
            shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
            longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        // Holds 27 full asset URLs, PNG for 0 to 6 and WebP for 7 to 26, matching getStickerPath
        // once the asset prefix is added.
        stickerPaths = new String[]{"file:///android_asset/sticker/sticker0.png", "file:///android_asset/sticker/sticker1.png", "file:///android_asset/sticker/sticker2.png", "file:///android_asset/sticker/sticker3.png", "file:///android_asset/sticker/sticker4.png", "file:///android_asset/sticker/sticker5.png", "file:///android_asset/sticker/sticker6.png", "file:///android_asset/sticker/sticker7.webp", "file:///android_asset/sticker/sticker8.webp", "file:///android_asset/sticker/sticker9.webp", "file:///android_asset/sticker/sticker10.webp", "file:///android_asset/sticker/sticker11.webp", "file:///android_asset/sticker/sticker12.webp", "file:///android_asset/sticker/sticker13.webp", "file:///android_asset/sticker/sticker14.webp", "file:///android_asset/sticker/sticker15.webp", "file:///android_asset/sticker/sticker16.webp", "file:///android_asset/sticker/sticker17.webp", "file:///android_asset/sticker/sticker18.webp", "file:///android_asset/sticker/sticker19.webp", "file:///android_asset/sticker/sticker20.webp", "file:///android_asset/sticker/sticker21.webp", "file:///android_asset/sticker/sticker22.webp", "file:///android_asset/sticker/sticker23.webp", "file:///android_asset/sticker/sticker24.webp", "file:///android_asset/sticker/sticker25.webp", "file:///android_asset/sticker/sticker26.webp"};
    }

    /**
     * Returns a relative path, .png for stickers 0 to 6 and .webp from 7 on. The asset prefix is
     * added later by the loaders.
     */
    public static String getStickerPath(int sticker) {
        return "sticker/sticker" + sticker + (sticker < 7 ? ".png" : ".webp");
    }

    /**
     * A null asset is ignored. A path starting with "/" is loaded as a file path, and anything
     * else gets the asset prefix.
     */
    public static void loadAsset(ImageView iv, String asset) {
        if (asset != null) {
            if (!asset.startsWith("/")) {
                asset = "file:///android_asset/" + asset;
            }
            Glide.with(iv.getContext()).load(asset).into(iv);
        }
    }

    /**
     * Shows the same drawable as placeholder and on error, and caches the decoded resource on
     * disk.
     */
    public static void loadOriginal(ImageView iv, String asset) {
        Glide.with(iv.getContext()).load(asset).placeholder(R.drawable.puzzle_error).error(R.drawable.puzzle_error).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(iv);
    }

    /**
     * The override asks for at most shortSide by shortSide. Because caches are skipped, the
     * transformation runs on every call, which matters for the one-shot flags in
     * FilterTransformation.
     */
    public static void loadTransformed(Context context, BaseTarget<Bitmap> target, String path, BitmapTransformation transformation) {
        Glide.with(context).asBitmap().load(path).override(shortSide, shortSide).error(R.drawable.puzzle_error).format(DecodeFormat.PREFER_ARGB_8888).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(transformation).into(target);
    }

    /**
     * The path must not be null. The decoded bitmap goes to a StickerSkinTarget, which hands it to
     * the sticker view, and the listener sees the result first.
     */
    public static void loadSticker(StickerView sv, String stickerPath, RequestListener<Bitmap> listener) {
        if (!stickerPath.startsWith("/")) {
            stickerPath = "file:///android_asset/" + stickerPath;
        }
        Glide.with(sv.getContext()).asBitmap().load(stickerPath).format(DecodeFormat.PREFER_ARGB_8888).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(listener).into(new StickerSkinTarget(sv));
    }

    public static void loadResource(ImageView iv, int resId) {
        loadObject(iv, resId);
    }

    /**
     * The path must not be null, because startsWith is called on it before loading.
     */
    public static void loadPath(ImageView iv, String path) {
        if (!path.startsWith("/")) {
            path = "file:///android_asset/" + path;
        }
        loadObject(iv, path);
    }

    /**
     * Accepts any model Glide can load, such as a resource id or a path string.
     */
    public static void loadObject(ImageView iv, Object object) {
        Glide.with(iv.getContext()).load(object).error(R.drawable.puzzle_error).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv);
    }

    /**
     * Decodes on the calling thread without Glide. decodeByteArray returns null for data it cannot
     * decode, and that null is both cached and set on the view.
     */
    public static void loadBytes(ImageView iv, byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        BitmapCache.getInstance().setBitmap(bitmap);
        iv.setImageBitmap(bitmap);
    }
}
