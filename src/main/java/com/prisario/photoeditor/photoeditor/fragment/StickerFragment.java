/*
 * Puts sticker images over the bitmap currently held in BitmapCache and writes the result back to
 * the hosting PhotoEditorActivity. A horizontal RecyclerView lists sticker thumbnails. Tapping one
 * places it on the StickerView, or first fetches it through DownloadManager; each view holder
 * listens for its own sticker URL. OK renders the stickers off the UI thread at the source
 * bitmap's size, hands the bitmap to the activity and goes back, while cancel only goes back.
 * onAttach must run before onCreateView, because the view setup reads the activity field.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.download.DownloadConfig;
import com.prisario.photoeditor.model.download.DownloadListener;
import com.prisario.photoeditor.model.download.DownloadManager;
import com.prisario.photoeditor.model.download.DownloadProgressView;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.sticker.DeleteIconEvent;
import com.prisario.photoeditor.photoeditor.sticker.DrawableSticker;
import com.prisario.photoeditor.photoeditor.sticker.RotateIconEvent;
import com.prisario.photoeditor.photoeditor.sticker.StickerIcon;
import com.prisario.photoeditor.photoeditor.sticker.StickerView;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.DensityUtil;
import com.lb.library.IoUtil;
import com.lb.library.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class StickerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Set in onAttach by casting the host context, so hosting this fragment in any other activity
     * fails with a ClassCastException.
     */
    private PhotoEditorActivity activity;
    /**
     * Read once when the view is created; its width and height set the size of the bitmap produced
     * on OK.
     */
    private Bitmap sourceBitmap;
    private StickerView stickerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, null);
        // onTouch returns true for every event, so touches on empty parts of this view are
        // consumed and not passed to views behind the fragment.
        view.setOnTouchListener(this);
        sourceBitmap = BitmapCache.getInstance().getCurrentBitmap();
        stickerView = (StickerView) view.findViewById(R.id.sticker_view);
        // Posted so it runs after layout, when getWidth and getHeight return the measured size
        // rather than 0.
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                // fit the sticker view to the bitmap's aspect ratio
                float bitmapRatio = (float) sourceBitmap.getHeight() / sourceBitmap.getWidth();
                int width = stickerView.getWidth();
                int height = stickerView.getHeight();
                float viewRatio = (float) height / width;
                ViewGroup.LayoutParams layoutparams =
                        stickerView.getLayoutParams();
                // Example: a 1000x2000 bitmap (ratio 2.0) in a 1080x1500 view (about 1.39) is
                // relatively taller, so the width becomes 1500 / 2.0 = 750 and the height stays.
                // Equal ratios leave the params untouched.
                if (bitmapRatio > viewRatio) {
                    layoutparams.width = (int) (height / bitmapRatio);
                } else if (bitmapRatio < viewRatio) {
                    layoutparams.height = (int) (width * bitmapRatio);
                }
                stickerView.setLayoutParams(layoutparams);
            }
        });

        // 10dp converted to pixels for the current density, then used as the radius of both corner
        // icons.
        int iconMargin = DensityUtil.dp2px(activity, 10f);
        Drawable deleteDrawable = VectorDrawableCompat.create(activity.getResources(),
                R.drawable.vector_sticker_delete, null);
        StickerIcon deleteIcon = new StickerIcon(deleteDrawable, 0);
        deleteIcon.setIconRadius(iconMargin);
        deleteIcon.setIconEvent(new DeleteIconEvent());

        Drawable rotateDrawable = VectorDrawableCompat.create(activity.getResources(),
                R.drawable.vector_sticker_rotate, null);
        StickerIcon rotateIcon = new StickerIcon(rotateDrawable, 3);
        rotateIcon.setIconRadius(iconMargin);
        rotateIcon.setIconEvent(new RotateIconEvent());
        stickerView.setIcons(Arrays.asList(deleteIcon, rotateIcon));
        stickerView.setLocked(false);
        stickerView.setConstrained(true);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.sticker_recyclerview);
        final int itemSpace = activity.getResources().getDimensionPixelSize(R.dimen.recycler_view_item_space);
        // Each item gets itemSpace pixels on both its left and right, so neighbouring thumbnails
        // end up 2 * itemSpace apart.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = itemSpace;
                outRect.right = itemSpace;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new StickerAdapter());
        ((ImageView) view.findViewById(R.id.sticker_image)).setImageBitmap(sourceBitmap);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // With stickers placed, the bitmap is rendered on a background thread and going back waits
        // for it; with none, the source bitmap is passed on unchanged and the fragment closes at
        // once.
        if (vId == R.id.ok_btn) {
            if (stickerView.getStickerCount() > 0) {
                activity.showProgress(true);
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Passing the source dimensions makes the output match the original
                        // image's resolution, whatever size the sticker view has on screen.
                        final Bitmap bitmap = stickerView.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        // The progress, result and navigation calls touch the activity's UI, so
                        // they are sent back to the main thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showProgress(false);
                                activity.setEditedBitmap(bitmap);
                                activity.onBackPressed();
                            }
                        });
                    }
                });
                // Returning here skips the onBackPressed below, which would otherwise close the
                // editor before the rendered bitmap arrives.
                return;
            } else {
                activity.setEditedBitmap(sourceBitmap);
            }
            activity.onBackPressed();
        } else if (vId == R.id.cancel_btn) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the download listeners added in bind, so downloads that finish later do not call
        // back into holders of a destroyed view.
        DownloadManager.clearListeners();
    }

    /**
     * Shows one thumbnail with its download state and reacts to taps. As a DownloadListener it
     * updates the progress view for the URL at its current adapter position.
     */
    private class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DownloadListener {

        private final ImageView thumb;
        private final DownloadProgressView progress;

        public StickerViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.sticker_item_thumb);
            progress = (DownloadProgressView) itemView.findViewById(R.id.download_progress);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            ImageLoader.loadObject(thumb, (Object) ImageLoader.stickerPaths[position]);
            // the first seven stickers are bundled in the assets, the rest are downloaded
            if (position > 6) {
                String url = DownloadConfig.STICKER_URLS[position];
                progress.setState(DownloadManager.getState(url));
                // A listener is added on every bind, and a recycled holder can still be registered
                // for an earlier URL. That is why each callback below compares the reported path
                // with the URL at its current position.
                DownloadManager.addListener(url, StickerViewHolder.this);
            } else {
                progress.setState(3);
            }
        }

        @Override
        public void onClick(View v) {
            String url = DownloadConfig.STICKER_URLS[getAdapterPosition()];
            // states: 0 not downloaded, 1 waiting, 2 downloading, 3 ready
            int state = !TextUtils.isEmpty(url) ? DownloadManager.getState(url) : 3;
            // Taps while the sticker is waiting or downloading are ignored, so no second download
            // starts for the same URL.
            if (state == 2 || state == 1) {
                return;
            } else if (state == 0) {
                // Shows the waiting state right away, before DownloadManager reports a start.
                progress.setState(1);
                DownloadManager.download(DownloadConfig.STICKER_URLS[getAdapterPosition()], this);
            } else {
                loadSticker();
            }
        }

        @SuppressLint("CheckResult")
        private void loadSticker() {
            // The canvas holds at most 7 stickers; a tap at that count shows the limit dialog
            // instead of adding another.
            if (stickerView.getStickerCount() >= 7) {
                PhotoEditorUtils.showStickerTips(activity);
            } else {
                final int pos = getAdapterPosition();
                // Positions 0 to 6 decode from the asset file; later positions load the downloaded
                // file from DownloadManager's path for that URL.
                if (pos < 7) {
                    String assetPath = ImageLoader.getStickerPath(pos);
                    InputStream inputStream = null;
                    Drawable drawable;
                    try {
                        drawable = Drawable.createFromStream((inputStream =
                                activity.getAssets().open(assetPath)), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the thumbnail's drawable is used instead,
                        // so a sticker is still added.
                        drawable = thumb.getDrawable();
                    } finally {
                        IoUtil.closeQuietly(inputStream);
                    }
                    stickerView.addSticker(new DrawableSticker(drawable));
                } else {
                    // Memory and disk caching are turned off, so the file is decoded fresh each
                    // time. The sticker is added later, when Glide delivers the drawable.
                    Glide.with(activity).load(DownloadManager.getFilePath(DownloadConfig.STICKER_URLS[getAdapterPosition()])).skipMemoryCache(true).
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    stickerView.addSticker(new DrawableSticker(resource));
                                }
                            });
                }
            }
        }

        @Override
        public void onDownloadStart(String path) {
            // NO_POSITION means the holder is no longer tied to an item; returning avoids indexing
            // STICKER_URLS with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (path.equals(DownloadConfig.STICKER_URLS[getAdapterPosition()])) {
                progress.setState(2);
                progress.setProgress(0f);
            }
        }

        @Override
        public void onDownloadEnd(String path, boolean success) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (path.equals(DownloadConfig.STICKER_URLS[getAdapterPosition()])) {
                if (success) {
                    progress.setState(3);
                    ToastUtil.show(activity, R.string.download_succeed);
                    // After a successful download the sticker is placed at once, so a single tap
                    // on an item that is not downloaded ends with the sticker on the canvas.
                    loadSticker();
                } else {
                    // Resetting to state 0 lets the next tap start the download again.
                    progress.setState(0);
                    ToastUtil.show(activity, R.string.download_failed);
                }
            }
        }

        @Override
        public void onDownloadProgress(String path, long downloaded, long total) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (path.equals(DownloadConfig.STICKER_URLS[getAdapterPosition()])) {
                progress.setState(2);
                // Sets the fraction done, e.g. 512 of 2048 bytes gives 0.25.
                progress.setProgress((float)downloaded / total);
            }
        }
    }

    /**
     * Item count comes from ImageLoader.stickerPaths. The holders index
     * DownloadConfig.STICKER_URLS by the same position, so that array needs at least as many
     * entries.
     */
    private class StickerAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createStickerViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindStickerViewHolder((StickerViewHolder) holder, position);
        }

        public StickerViewHolder createStickerViewHolder(ViewGroup viewGroup, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(activity).
                    inflate(R.layout.sticker_item, viewGroup, false));
        }

        public void bindStickerViewHolder(StickerViewHolder holder, int position) {
            holder.bind(position);
        }


        @Override
        public int getItemCount() {
            return ImageLoader.stickerPaths.length;
        }
    }
}
