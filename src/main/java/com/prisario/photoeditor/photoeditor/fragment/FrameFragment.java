/*
 * Lets the user pick one of 13 list entries for the current photo, where row 0 leaves the image
 * unchanged, and hands the result to PhotoEditorActivity. onCreateView takes the bitmap from
 * BitmapCache and builds a small square preview for the row thumbnails. It shows the full image in
 * a GPUImageView and fills a horizontal RecyclerView whose row positions index the shared filters
 * list. Tapping a row moves that list entry into the view, building a frame bitmap sized to the
 * image's aspect ratio for FrameFilter entries, and moves the selection border. OK either returns
 * the original for row 0 or reads the filtered bitmap off the UI thread, and onDestroyView frees
 * the frame bitmaps.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.FrameElevenFilter;
import com.prisario.photoeditor.filter.FrameFilter;
import com.prisario.photoeditor.filter.FrameTenFilter;
import com.prisario.photoeditor.filter.FrameTwelveFilter;
import com.prisario.photoeditor.filter.ImageRenderer;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.GPUImageView;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.DensityUtil;
import com.lb.library.ScreenUtil;

import java.util.ArrayList;

public class FrameFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private PhotoEditorActivity activity;
    private GPUImageView gpuImageView;
    /**
     * Row count for both the adapter and the filters list; the centering math in onCreateView also
     * multiplies by it, so all three stay in step.
     */
    private final int filterCount = 13;
    private FrameAdapter adapter;
    /**
     * The filter last handed to gpuImageView; it is taken from filters rather than built fresh, so
     * onDestroyView can later recycle its frame bitmap.
     */
    private FilterItem currentFilter;
    private ArrayList<FilterItem> filters;
    /**
     * Adapter position of the selected row; 0 is the view's own starting filter, which OK treats
     * as no change.
     */
    private int currentIndex;

    /**
     * originalBitmap is the full-size image that is shown and returned; previewBitmap is its
     * square center crop, possibly shrunk, given to every row's renderer.
     */
    private Bitmap originalBitmap, previewBitmap;

    /**
     * Kept so the row click handler can size frame bitmaps to the original's aspect ratio.
     */
    private int imageHeight, imageWidth;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException under any other host activity; every later use of
        // activity relies on it.
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frame, null);
        view.setOnTouchListener(this);
        // Must be read before the adapter is set, because FrameHolder constructors pass
        // previewBitmap to their renderers.
        originalBitmap = BitmapCache.getInstance().getCurrentBitmap();
        imageHeight = originalBitmap.getHeight();
        imageWidth = originalBitmap.getWidth();
        Matrix matrix = new Matrix();
        float heightScale = (float) imageHeight / imageWidth;
        // Shrinks to a fifth when either side exceeds a fifth of the matching screen size; on a
        // 1080x1920 screen a 300x200 image is scaled (300 > 216), while a 200x300 image is not.
        if ((imageWidth > ScreenUtil.getScreenWidth(activity) / 5) || ((imageHeight > ScreenUtil.getScreenHeight(activity) / 5))) {
            matrix.postScale(0.2f, 0.2f);
        }
        // Takes the center square along the longer side: a 1000x1500 image has heightScale 1.5, so
        // the crop starts at y = 250, is 1000x1000, and the 0.2 scale makes it 200x200.
        if (heightScale > 1) {
            previewBitmap = Bitmap.createBitmap(originalBitmap, 0, (imageHeight - imageWidth) / 2, imageWidth, imageWidth, matrix, false);
        } else if (heightScale < 1) {
            previewBitmap = Bitmap.createBitmap(originalBitmap, (imageWidth - imageHeight) / 2, 0, imageHeight, imageHeight, matrix, false);
        } else {
            previewBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, imageWidth, imageHeight, matrix, false);
        }
        gpuImageView = (GPUImageView) view.findViewById(R.id.gpuimage);
        int color = activity.getResources().getColor(R.color.content_background_color);
        // Channels are passed as fractions, so 255 becomes 1.0 and 0 stays 0.
        gpuImageView.setColorAdjust(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
        // Must come after gpuImageView is found above, because createFilter(0) asks it for its
        // current filter.
        filters = createFilters();
        currentIndex = 0;
        currentFilter = filters.get(currentIndex);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.frame_recyclerview);
        final int itemSpace = activity.getResources().getDimensionPixelSize(R.dimen.recycler_view_item_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = itemSpace;
                outRect.right = itemSpace;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        adapter = new FrameAdapter();
        recyclerView.setAdapter(adapter);
        // Pixels by which the 13 rows, each 56dp wide plus itemSpace on both sides, overflow the
        // screen; a negative value is the slack left over.
        int recyclerViewWidth = DensityUtil.dp2px(activity, 56f) * filterCount + itemSpace * 2 * filterCount - ScreenUtil.getScreenWidth(activity);
        // Center the list when all items are narrower than the screen
        if (recyclerViewWidth < 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            // Rows totalling 1000px on a 1080px screen give -80, so each side gets a 40px margin.
            params.rightMargin = params.leftMargin = -recyclerViewWidth / 2;
        }
        // The main view gets the full-size original; only the thumbnails use previewBitmap.
        gpuImageView.setImage(originalBitmap);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if (clickId == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (clickId == R.id.ok_btn) {
            // Row 0 leaves the image unchanged, so the original is returned without a GPU read.
            if (currentIndex != 0) {
                activity.showProgress(true);
                // The view stays hidden and the progress indicator shown until the UI-thread
                // callback below closes the fragment.
                gpuImageView.setVisibility(View.GONE);
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Rendered on the background thread; the result goes back through
                        // runOnUiThread because the activity calls below touch views.
                        final Bitmap result = gpuImageView.getGPUImage().getFilteredBitmap();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showProgress(false);
                                activity.setEditedBitmap(result);
                                activity.onBackPressed();
                            }
                        });
                    }
                });
            } else {
                activity.setEditedBitmap(originalBitmap);
                activity.onBackPressed();
            }
        }
    }

    private ArrayList<FilterItem> createFilters() {
        ArrayList<FilterItem> filters = new ArrayList<>();
        for (int i = 0; i < filterCount; i++) {
            // The list index equals the adapter position, which onClick relies on through
            // filters.get(getAdapterPosition()).
            filters.add(i, createFilter(i));
        }
        return filters;
    }

    /**
     * Builds a new filter for a row: row 0 reuses gpuImageView's current filter, rows 10 to 12 get
     * their own classes, and every other row gets a plain FrameFilter whose bitmap is set on
     * click. createFilters and bindFilter both call it, so thumbnails use instances separate from
     * the list.
     */
    private FilterItem createFilter(int position) {
        switch (position) {
            case 0:
                return gpuImageView.getFilter();
            case 10:
                return new FrameTenFilter(activity);
            case 11:
                return new FrameElevenFilter(activity);
            case 12:
                return new FrameTwelveFilter(activity);
            default:
                return new FrameFilter();
        }
    }

    /**
     * Maps rows 1 to 9 onto frame0 to frame8, one behind the row number; any other row, including
     * 0 and 10 to 12, falls back to frame0.
     */
    public int getFrameResId(int position) {
        int resId = R.drawable.frame0;
        switch (position) {
            case 1:
                resId = R.drawable.frame0;
                break;
            case 2:
                resId = R.drawable.frame1;
                break;
            case 3:
                resId = R.drawable.frame2;
                break;
            case 4:
                resId = R.drawable.frame3;
                break;
            case 5:
                resId = R.drawable.frame4;
                break;
            case 6:
                resId = R.drawable.frame5;
                break;
            case 7:
                resId = R.drawable.frame6;
                break;
            case 8:
                resId = R.drawable.frame7;
                break;
            case 9:
                resId = R.drawable.frame8;
                break;
        }
        return resId;
    }

    /**
     * Stretches the row's frame drawable to exactly outWidth by outHeight and draws it into a new
     * bitmap, so the frame follows the requested size rather than the drawable's own.
     */
    public Bitmap createFrameBitmap(int position, int outWidth, int outHeight) {
        int resId = getFrameResId(position);
        Drawable drawable = ContextCompat.getDrawable(activity, resId);
        drawable.setBounds(0, 0, outWidth, outHeight);
        // Uses ARGB_4444 from Lollipop on and ARGB_8888 before it.
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only list entries that are FrameFilter instances hold frame bitmaps to free.
        for (int i = 0; i < filters.size(); i++) {
            FilterItem filterItem = filters.get(i);
            if (filterItem instanceof FrameFilter) {
                ((FrameFilter) filterItem).recycleBitmap();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch on the root keeps taps from reaching views behind the fragment.
        return true;
    }

    /**
     * One thumbnail row, a photo thumbnail with a frame image on top, with its own ImageRenderer
     * seeded with previewBitmap instead of one shared across rows.
     */
    private class FrameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbView, frameView;
        private ImageRenderer processor;

        public FrameHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.filter_thumb);
            frameView = (ImageView) itemView.findViewById(R.id.filter_frame);
            itemView.setOnClickListener(this);
            processor = new ImageRenderer(activity);
            processor.setImage(previewBitmap);
        }

        public void bindFilter(final int position) {
            // Only the selected row shows the adapter's shared border drawable as its foreground.
            if (currentIndex == position) {
                ((FrameLayout) itemView).setForeground(adapter.borderDrawable);
            } else {
                ((FrameLayout) itemView).setForeground(null);
            }
            final FilterItem filter = createFilter(position);
            // Entries other than row 0 that are not FrameFilter are rendered through the row's
            // renderer; the frame image is cleared first so a reused holder shows no leftover
            // overlay.
            if (position != 0 && !(filter instanceof FrameFilter)) {
                frameView.setImageDrawable(null);
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        processor.setFilter(filter);
                        final Bitmap thumb = processor.getFilteredBitmap();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // a holder rebound meanwhile keeps its new row's thumbnail
                                if (getAdapterPosition() == position) {
                                    thumbView.setImageBitmap(thumb);
                                }
                            }
                        });
                    }
                });
            } else {
                // Row 0 and FrameFilter rows skip rendering and show the preview, with that row's
                // frame drawable layered on top for every row except 0.
                thumbView.setImageBitmap(previewBitmap);
                if (position == 0) {
                    frameView.setImageDrawable(null);
                } else {
                    frameView.setImageResource(getFrameResId(position));
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the selected row does nothing, so its frame bitmap is not rebuilt.
            if (currentIndex == getAdapterPosition()) {
                return;
            }
            currentFilter = filters.get(getAdapterPosition());
            if (currentFilter instanceof FrameFilter) {
                ((FrameFilter) currentFilter).recycleBitmap();
                int bitmapHeight, bitmapWidth;
                float heightScale = (float) imageHeight / imageWidth;
                // Landscape: a 1600x1200 image (scale 0.75) on a 1080px-wide screen gets a
                // 1080x810 frame.
                if (heightScale < 1) {
                    bitmapWidth = ScreenUtil.getScreenWidth(activity);
                    bitmapHeight = (int) (bitmapWidth * heightScale);
                } else if (heightScale > 1) {
                    bitmapHeight = gpuImageView.getWidth();
                    bitmapWidth = (int) (bitmapHeight / heightScale);
                } else {
                    bitmapHeight = bitmapWidth = ScreenUtil.getScreenWidth(activity);
                }
                ((FrameFilter) currentFilter).setBitmap(createFrameBitmap(getAdapterPosition(), bitmapWidth, bitmapHeight));
            }
            gpuImageView.setFilter(currentFilter);
            gpuImageView.renderFrame();
            // The old row is refreshed before currentIndex moves so it loses its border, and the
            // new row after so it gains it.
            adapter.notifyItemChanged(currentIndex);
            currentIndex = getAdapterPosition();
            adapter.notifyItemChanged(currentIndex);
        }
    }

    /**
     * A raw RecyclerView.Adapter; onCreateViewHolder and onBindViewHolder forward to typed helpers
     * that cast to FrameHolder.
     */
    private class FrameAdapter extends RecyclerView.Adapter {

        /**
         * Loaded once and shared as the foreground of whichever row is selected.
         */
        private Drawable borderDrawable;

        public FrameAdapter() {
            borderDrawable = ContextCompat.getDrawable(activity, R.drawable.filter_border);
        }

        public FrameHolder createHolder(ViewGroup parent, int viewType) {
            return new FrameHolder(LayoutInflater.from(activity).inflate(R.layout.frame_item, parent, false));
        }

        public void bindHolder(FrameHolder holder, int position) {
            holder.bindFilter(position);
        }

        @Override
        public int getItemCount() {
            // Must match the size of filters, since row clicks index it by adapter position.
            return filterCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FrameHolder) holder, position);
        }
    }
}
