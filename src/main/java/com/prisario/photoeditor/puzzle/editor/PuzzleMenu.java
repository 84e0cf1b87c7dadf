/*
 * Shows a bottom popup for one PuzzleItem, with replace, flip, rotate and hide buttons and a
 * horizontal list of filter previews. The constructor loads a 100×100 thumbnail of the item's
 * image on a background task and blocks on a latch until it is ready, because every list cell
 * renders its preview from it. Selecting a cell applies that filter index to the item. A touch
 * interceptor lets presses on the areas over the activity's save and back buttons trigger those
 * actions. Dismissing the popup refreshes the template table.
 */
package com.prisario.photoeditor.puzzle.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.ImageRenderer;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.filter.util.FilterFactory;
import com.prisario.photoeditor.puzzle.decoration.DividerDecoration;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.DensityUtil;
import com.lb.library.ScreenUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class PuzzleMenu implements View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {

    private PopupWindow popup;

    private PuzzleItem item;

    private Bitmap thumbnail;

    private PuzzleMenuAdapter adapter;

    private PuzzleActivity activity;

    /**
     * One-shot latch counted down by the thumbnail task; the constructor waits on it before
     * building the filter list.
     */
    private CountDownLatch thumbLatch;

    /**
     * Empty until the first press, when updateTouchAreas computes both areas.
     */
    private RectF saveArea = new RectF();
    private RectF backArea = new RectF();

    /**
     * Set on each ACTION_DOWN and read on the following ACTION_UP, so the action depends on where
     * the press began.
     */
    private boolean inSaveArea;
    private boolean inBackArea;

    public PuzzleMenu(PuzzleItem item) {
        this.activity = (PuzzleActivity) item.getContext();

        thumbLatch = new CountDownLatch(1);
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this background thread until Glide delivers the bitmap at 100×100.
                    thumbnail = Glide.with(activity).asBitmap().load(item.getImage().path).submit(100, 100)
                            .get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    // On failure the bundled original-filter thumbnail drawable is decoded
                    // instead, so the cells still have an image.
                    thumbnail = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.filter_thumb_original);
                } finally {
                    // Placed in finally so the waiting constructor is released whatever the
                    // outcome, including unchecked exceptions.
                    thumbLatch.countDown();
                }

            }
        });

        this.item = item;
        popup = new PopupWindow(activity);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.puzzle_popup));
        popup.setOutsideTouchable(true);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(activity.getResources().getDimensionPixelOffset(R.dimen.puzzle_popup_menu_height));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.popup_photo_menu, null);
        popup.setAnimationStyle(R.style.PuzzlePopupAnimation);
        popup.setContentView(contentView);
        popup.setOnDismissListener(this);
        popup.setTouchInterceptor(this);

        contentView.findViewById(R.id.puzzle_replace).setOnClickListener(this);
        contentView.findViewById(R.id.puzzle_flip_horizontal).setOnClickListener(this);
        contentView.findViewById(R.id.puzzle_flip_vertical).setOnClickListener(this);
        contentView.findViewById(R.id.puzzle_rotate).setOnClickListener(this);
        contentView.findViewById(R.id.puzzle_hide).setOnClickListener(this);

        // The filter list needs the thumbnail, so wait for it to load
        try {
            // Blocks the calling thread until the thumbnail task finishes. If the wait is
            // interrupted, construction goes on with thumbnail possibly still null.
            thumbLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.puzzle_popup_menu_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        int itemMargin = activity.getResources().getDimensionPixelOffset(R.dimen.puzzle_spacing);
        DividerDecoration divider = new DividerDecoration(Color.WHITE, itemMargin, LinearLayoutManager.HORIZONTAL);
        recyclerView.addItemDecoration(divider);
        int halfMargin = itemMargin / 2;
        // Horizontal padding is the full spacing and vertical padding is half of it. For example,
        // a 16px spacing gives 16px left and right and 8px top and bottom.
        recyclerView.setPadding(itemMargin, halfMargin, itemMargin, halfMargin);

        adapter = new PuzzleMenuAdapter(inflater, FilterFactory.createFilterList(activity, new FilterItem()));
        recyclerView.setAdapter(adapter);

        // Highlights the item's current filter without applying it again. With index 0 nothing
        // changes, since 0 is already selected.
        adapter.selectFilter(item.getFilterIndex(), false);
    }

    // Touch areas over the activity's save and back buttons below the popup
    private void updateTouchAreas(Context context) {
        // Example: a popup height of 600px, a status bar of 72px, a 1080px screen and 56dp at 3x
        // density (168px) give a top of 528. The save area then spans x 912 to 1080 and the back
        // area x 0 to 168, both spanning y 528 to 696.
        int areaSize = DensityUtil.dp2px(context, 56.0f);
        int screenWidth = ScreenUtil.getScreenWidth(context);
        int statusBarHeight = ScreenUtil.getStatusBarHeight(context);
        int top = popup.getHeight() - statusBarHeight;
        saveArea.set(screenWidth - areaSize, top, screenWidth, top + areaSize);
        backArea.set(0, top, areaSize, top + areaSize);
    }

    public void show(View anchor) {
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.puzzle_replace) {
            activity.pickImage(item.getImage());
        } else if (v.getId() == R.id.puzzle_flip_horizontal) {
            item.flipHorizontal();
        } else if (v.getId() == R.id.puzzle_flip_vertical) {
            item.flipVertical();
        } else if (v.getId() == R.id.puzzle_rotate) {
            item.rotate();
        } else if (v.getId() == R.id.puzzle_hide) {
            popup.dismiss();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new RectF is empty, so the first press computes the areas, after the popup has its
            // height.
            if (saveArea.isEmpty()) {
                updateTouchAreas(activity);
            }
            inSaveArea = saveArea.contains(event.getX(), event.getY());
            inBackArea = backArea.contains(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (inSaveArea) {
                popup.dismiss();
                activity.saveImage();
            } else if (inBackArea) {
                popup.dismiss();
                activity.onBackPressed();
            }
        }
        // Consuming the event only for the two areas lets every other touch, including a tap
        // outside that dismisses the popup, reach the popup as usual.
        return inSaveArea || inBackArea;
    }

    @Override
    public void onDismiss() {
        // Lets a template panel redraw after edits made from this menu.
        this.item.refreshActivity();
    }

    private class PuzzleMenuAdapter extends RecyclerView.Adapter {

        private final List<FilterItem> filters;
        /**
         * Starts at 0, the unfiltered entry, and is then set to the item's filter index.
         */
        private int selectedIndex = 0;

        private LayoutInflater inflater;

        public PuzzleMenuAdapter(LayoutInflater inflater, List<FilterItem> filters) {
            this.filters = filters;
            this.inflater = inflater;
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PuzzleMenuHolder) holder, position);
        }

        public PuzzleMenuHolder createHolder(ViewGroup parent, int type) {
            return new PuzzleMenuHolder(inflater.inflate(R.layout.item_puzzle_popup_menu, parent, false));
        }

        public void bindHolder(PuzzleMenuHolder holder, int position) {
            holder.bindItem(this.selectedIndex == position);
        }

        public void selectFilter(int index, boolean notify) {
            // Reselecting the current position does nothing, so a click on the filter already
            // selected does not reapply it.
            if (this.selectedIndex == index) {
                return;
            }
            int lastIndex = this.selectedIndex;
            this.selectedIndex = index;
            // Both the old and the new cell are rebound, so only one shows the selected mark.
            notifyItemChanged(lastIndex);
            notifyItemChanged(selectedIndex);
            // The constructor passes false to show the existing filter without reloading; cell
            // clicks pass true to apply the filter.
            if (notify) {
                item.setFilter(index);
            }
        }

    }

    private class PuzzleMenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumb;
        private TextView nameView;
        private View selectedMark;

        private final ImageRenderer filterHelper;

        public PuzzleMenuHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.item_puzzle_popup_image);
            nameView = (TextView) view.findViewById(R.id.item_puzzle_popup_name);
            selectedMark = view.findViewById(R.id.item_puzzle_popup_select);
            view.setOnClickListener(this);
            filterHelper = new ImageRenderer(activity);
            // Every holder renders from the same thumbnail loaded by the constructor.
            filterHelper.setImage(thumbnail);
        }

        public void bindItem(boolean selected) {
            // When getAdapterPosition() returns 0 the plain thumbnail is shown; otherwise the filtered image is
            // rendered in the background and set on the main thread.
            if (this.getAdapterPosition() == 0) {
                thumb.setImageBitmap(thumbnail);
            } else {
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter position doubles as the filter index, matching what
                        // selectFilter passes to PuzzleItem.setFilter.
                        FilterItem filter = FilterFactory.createFilter(getAdapterPosition(), activity);
                        filterHelper.setFilter(filter);
                        final Bitmap bitmap = filterHelper.getFilteredBitmap();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thumb.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }

            int nameResId = adapter.filters.get(this.getAdapterPosition()).getNameResId();
            // A value of -1 marks a filter without its own name, which then shows the generic
            // no-filter label.
            if (nameResId == -1) {
                nameView.setText(R.string.filter_none);
            } else {
                nameView.setText(nameResId);
            }
            selectedMark.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Passing true makes the item reload with the chosen filter.
            adapter.selectFilter(this.getAdapterPosition(), true);
        }

    }
}
