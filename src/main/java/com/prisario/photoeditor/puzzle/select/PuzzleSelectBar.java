/*
 * Drives the bottom strip of a picture picker. It owns a SelectImageList, shows it as a horizontal
 * RecyclerView of thumbnails, and keeps a count label and a select button in step with the list's
 * size. Each change goes to imageList first, then to the adapter as a notify call, then to
 * updateState, because the adapter reads the list directly for its count and paths. The clear
 * button empties the list. The select button numbers each image by its position and starts
 * PuzzleActivity with them, passing on save options from the launching intent.
 */
package com.prisario.photoeditor.puzzle.select;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.TouchAreaHelper;
import com.prisario.photoeditor.puzzle.decoration.DividerDecoration;
import com.prisario.photoeditor.puzzle.editor.PuzzleActivity;
import com.prisario.photoeditor.puzzle.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PuzzleSelectBar implements View.OnClickListener {

    private PuzzleSelectActivity activity;

    private RecyclerView recyclerView;
    private View container;
    private TextView countText;
    private View selectView;

    private BottomAdapter adapter;

    /**
     * Handed out through getImageList. The adapter reads it live, so it must change before any
     * notify call.
     */
    private SelectImageList imageList;

    public PuzzleSelectBar(PuzzleSelectActivity activity, View contentView) {
        this.activity = activity;
        // puzzle_spacing is used twice: as padding for the select view's touch area and as the
        // transparent gap between thumbnails.
        int size = activity.getResources().getDimensionPixelOffset(R.dimen.puzzle_spacing);

        imageList = new SelectImageList();
        recyclerView = (RecyclerView) contentView.findViewById(R.id.puzzle_select_recycler);
        container = contentView.findViewById(R.id.puzzle_select_container);
        countText = (TextView) contentView.findViewById(R.id.puzzle_select_count);
        selectView = contentView.findViewById(R.id.puzzle_select_view);
        selectView.setOnClickListener(this);
        contentView.findViewById(R.id.puzzle_select_clear).setOnClickListener(this);

        TouchAreaHelper.expandTouchArea(selectView, size, size, size, size);

        adapter = new BottomAdapter(activity.getLayoutInflater());
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(Color.TRANSPARENT, size, LinearLayoutManager.HORIZONTAL));

        recyclerView.setAdapter(adapter);

        // Sets the first label while the list is still empty, which leaves the select view
        // disabled.
        updateState();
    }

    public void hide() {
        recyclerView.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
    }

    /**
     * Writes the current count into the tip. With zero items the select view is made unclickable
     * and drawn at 30% opacity. For example, 3 images give the tip with 3 and full opacity.
     */
    private void updateState() {
        int count = adapter.getItemCount();
        countText.setText(activity.getString(R.string.puzzle_select_tip, count));
        selectView.setClickable(count > 0);
        selectView.setAlpha(count > 0 ? 1.0f : 0.3f);
    }

    public SelectImageList getImageList() {
        return imageList;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.puzzle_select_clear) {
            imageList.clear();
            adapter.notifyDataSetChanged();
            updateState();
        } else {
            // With zero images there is nothing to edit, so the click does nothing.
            if (imageList.size() <= 0) {
                return;
            }
            Intent intent = new Intent(activity, PuzzleActivity.class);

            // getImages returns the stored list itself, so the index values written here stay on
            // the kept SelectImage objects. With three images they become 0, 1 and 2.
            ArrayList<SelectImage> paths = imageList.getImages();
            for (int i = 0; i < paths.size(); i++) {
                paths.get(i).index = i;
            }
            intent.putParcelableArrayListExtra("images", paths);

            // Save options are copied only when this activity has an intent. The scale falls back
            // to 1.0 when that extra is absent.
            if (activity.getIntent() != null) {
                intent.putExtra("save_dir", activity.getIntent().getStringExtra("save_dir"));
                intent.putExtra("save_image_scale", activity.getIntent().getFloatExtra("save_image_scale", 1.0f));
            }

            recyclerView.getContext().startActivity(intent);
        }
    }

    public void addImage(String path) {
        imageList.addImage(path);
        // The new item was appended, so its position is count minus one. The strip then scrolls to
        // show it.
        adapter.notifyItemInserted(adapter.getItemCount() - 1);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(adapter.getItemCount() - 1);
        updateState();
    }

    public void addImages(List<String> list) {
        imageList.addPaths(list);

        // The inserted range starts at the new count minus list.size(). For example, 2 existing
        // images plus 3 added give positions 2 to 4.
        adapter.notifyItemRangeInserted(adapter.getItemCount() - list.size(), list.size());
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(adapter.getItemCount() - 1);
        updateState();
    }

    public void removeImage(SelectImage image) {
        imageList.removeImage(image);
        // removeImage gives no position back, so the whole data set is refreshed.
        adapter.notifyDataSetChanged();
        updateState();
    }

    public void setImagePath(SelectImage source, String dest) {
        // Every entry equal to source takes the new path, and all thumbnails are rebound so they
        // load it.
        imageList.setImagePath(source, dest);
        adapter.notifyDataSetChanged();
        updateState();
    }

    /**
     * Holds no data of its own: the count and the paths come from imageList each time they are
     * asked for.
     */
    private class BottomAdapter extends RecyclerView.Adapter<BottomItemHolder> {
        private LayoutInflater inflater;

        BottomAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * imageList ignores out-of-range positions. The holder's click calls updateState
         * afterwards.
         */
        void removeAt(int position) {
            imageList.removeAt(position);
            notifyItemRemoved(position);
        }

        @Override
        public BottomItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BottomItemHolder(inflater.inflate(R.layout.item_puzzle_select_bottom, parent, false));
        }

        @Override
        public void onBindViewHolder(BottomItemHolder holder, int position) {
            holder.showImage(imageList.getImagePath(position));
        }

        @Override
        public int getItemCount() {
            return imageList.size();
        }
    }

    private class BottomItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image;
        private ImageView removeButton;

        BottomItemHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.item_puzzle_bottom_image);
            removeButton = (ImageView) view.findViewById(R.id.item_puzzle_bottom_remove);
            removeButton.setOnClickListener(this);
        }

        void showImage(String path) {
            ImageLoader.loadOriginal(image, path);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder is detached or its position is not yet known, so such a
            // tap is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                adapter.removeAt(getAdapterPosition());
                updateState();
            }
        }
    }
}
