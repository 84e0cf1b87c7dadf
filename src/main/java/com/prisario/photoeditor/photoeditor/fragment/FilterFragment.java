/*
 * Lets the user pick one preset filter for the cached current bitmap from a horizontal list, where
 * each row shows a thumbnail rendered with that filter. selectedIndex and currentFilter track the
 * choice, and entry 0 is treated as no filter. Changing the selection notifies the old and new
 * rows with a payload, so only their borders are redrawn. Holding the image or the compare button
 * shows entry 0. OK either renders the GPU result on a background thread or, for entry 0, returns
 * the original bitmap unchanged.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.prisario.photoeditor.filter.ImageRenderer;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.FilterFactory;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.GPUImageView;

import java.util.List;

public class FilterFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private PhotoEditorActivity activity;
    private int selectedIndex;
    private FilterAdapter adapter;
    private FilterItem currentFilter;
    private Bitmap thumbnailBitmap;
    private Bitmap originalBitmap;
    private GPUImageView gpuImageView;
    /**
     * Non-empty payload for notifyItemChanged. It makes bindHolderPartial re-highlight a row
     * instead of rebinding it fully, which would render its thumbnail again.
     */
    int changePayload = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, null);
        view.setOnTouchListener(this);
        originalBitmap = BitmapCache.getInstance().getCurrentBitmap();
        int height = originalBitmap.getHeight();
        int width = originalBitmap.getWidth();
        // thumbnails use a centered square crop at one fifth of the size
        if (height > 10 && width > 10) {
            float wh = (float) height / width;
            Matrix matrix = new Matrix();
            float scale = 1.0f / 5f;
            matrix.postScale(scale, scale);
            // Crops the centered square of the shorter side, then scales it by 1/5. For example, a
            // 4000x3000 bitmap (wh 0.75) takes x = (4000 - 3000) / 2 = 500, a 3000x3000 square,
            // and yields 600x600.
            if (wh > 1.0f) {
                thumbnailBitmap = Bitmap.createBitmap(originalBitmap, 0, (height - width) / 2, width, width, matrix, false);
            } else if (wh < 1.0f) {
                thumbnailBitmap = Bitmap.createBitmap(originalBitmap, (width - height) / 2, 0, height, height, matrix, false);
            } else {
                thumbnailBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, false);
            }
        } else {
            // Bitmaps 10 px or smaller on a side are used as the thumbnail directly, as the same
            // object.
            thumbnailBitmap = originalBitmap;
        }
        gpuImageView = (GPUImageView) view.findViewById(R.id.gpuimage);
        int backgroundColor = activity.getResources().getColor(R.color.content_background_color);
        // Each background channel is turned into a 0 to 1 float, e.g. 128 gives about 0.502.
        gpuImageView.setColorAdjust(
                (float) Color.red(backgroundColor) / 255,
                (float) Color.green(backgroundColor) / 255,
                (float) Color.blue(backgroundColor) / 255);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.filter_recyclerview);
        final int spacing = activity.getResources().getDimensionPixelSize(R.dimen.recycler_view_item_space);
        // Every item gets spacing on both sides, so two neighbours end up 2 * spacing apart.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = spacing;
                outRect.right = spacing;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        List<FilterItem> filterItems = FilterFactory.createFilterList(activity, gpuImageView.getFilter());
        selectedIndex = 0;
        // The first entry starts selected, matching the unfiltered image set on the next lines.
        currentFilter = filterItems.get(selectedIndex);
        gpuImageView.setImage(originalBitmap);
        adapter = new FilterAdapter(filterItems);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.filter_compare_btn).setOnTouchListener(this);
        gpuImageView.setOnTouchListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (id == R.id.ok_btn) {
            // With entry 0 still selected, no GPU pass runs and the unmodified original bitmap is
            // handed back.
            if (selectedIndex != 0) {
                activity.showProgress(true);
                gpuImageView.setVisibility(View.GONE);
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = gpuImageView.getGPUImage().getFilteredBitmap();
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
            } else {
                activity.setEditedBitmap(originalBitmap);
                activity.onBackPressed();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.filter_compare_btn || v.getId() == R.id.gpuimage) {
            if (selectedIndex != 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Entry 0 is shown while the touch is held and the chosen filter is
                        // restored on release; each change is followed by an explicit redraw.
                        gpuImageView.setFilter(adapter.items.get(0));
                        gpuImageView.renderFrame();
                        v.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        gpuImageView.setFilter(currentFilter);
                        gpuImageView.renderFrame();
                        v.setPressed(false);
                        break;
                }
            } else {
                // With no filter chosen, the event is not consumed; after a false ACTION_DOWN this
                // view gets no further events of that gesture.
                return false;
            }
        }
        return true;
    }

    /**
     * Each holder owns its own ImageRenderer preloaded with the shared thumbnail, so thumbnails
     * render independently of the main preview.
     */
    private class FilterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbView;
        private final TextView nameView;
        private final ImageRenderer thumbRenderer;

        public FilterHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.filter_thumb);
            nameView = (TextView) itemView.findViewById(R.id.filter_name);
            itemView.setOnClickListener(this);
            thumbRenderer = new ImageRenderer(activity);
            thumbRenderer.setImage(thumbnailBitmap);
        }

        @Override
        public void onClick(View v) {
            // A click on the row that is already selected is ignored.
            if (selectedIndex == getAdapterPosition()) {
                return;
            }
            currentFilter = adapter.items.get(getAdapterPosition());
            gpuImageView.setFilter(currentFilter);
            gpuImageView.renderFrame();
            // The old row is notified before selectedIndex changes and the new row after, so
            // highlight removes one border and draws the other.
            adapter.notifyItemChanged(selectedIndex, changePayload);
            selectedIndex = getAdapterPosition();
            adapter.notifyItemChanged(selectedIndex, changePayload);
        }

        public void bind(final int position) {
            highlight(position);
            if (position == 0) {
                thumbView.setImageBitmap(thumbnailBitmap);
            } else {
                // Rows other than 0 get a filter created by the factory from the position and
                // render it off the UI thread. The result is applied on the UI thread.
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        FilterItem filter = FilterFactory.createFilter(position, activity);
                        thumbRenderer.setFilter(filter);
                        final Bitmap bitmap = thumbRenderer.getFilteredBitmap();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // a holder rebound meanwhile keeps its new row's thumbnail
                                if (getAdapterPosition() == position) {
                                    thumbView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
            // The name comes from the list item, not from the filter built for the thumbnail.
            int resid = adapter.items.get(position).getNameResId();
            // -1 marks the entry without a filter
            if (resid == -1) {
                nameView.setText(R.string.filter_none);
            } else {
                nameView.setText(resid);
            }
        }

        /**
         * The selected row gets the border drawable as its FrameLayout foreground and every other
         * row has it cleared, so recycled holders lose stale borders.
         */
        private void highlight(int position) {
            if (selectedIndex == position) {
                ((FrameLayout) itemView).setForeground(adapter.borderDrawable);
            } else {
                ((FrameLayout) itemView).setForeground(null);
            }
        }
    }

    /**
     * Raw adapter whose overrides forward to the typed createHolder and bind helpers, casting each
     * holder to FilterHolder.
     */
    private class FilterAdapter extends RecyclerView.Adapter {
        private final List<FilterItem> items;
        private final Drawable borderDrawable;

        public FilterAdapter(List<FilterItem> items) {
            this.items = items;
            borderDrawable = ContextCompat.getDrawable(activity, R.drawable.filter_border);
        }

        public FilterHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.photo_edit_filter_item, parent, false);
            return new FilterHolder(view);
        }

        public void bindHolder(FilterHolder holder, int position) {
            holder.bind(position);
        }


        /**
         * Empty payloads go to the base three-argument bind, which calls the two-argument
         * onBindViewHolder for a full bind. Any payload only redraws the border.
         */
        public void bindHolderPartial(FilterHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                holder.highlight(position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FilterHolder) holder, position);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            bindHolderPartial((FilterHolder) holder, position, payloads);
        }
    }
}
