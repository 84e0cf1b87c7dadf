/*
 * Drives the template mode of the puzzle editor. It lists template icons for the current number of
 * original images in a horizontal RecyclerView. When one is chosen, it loads that XML and builds a
 * TableLayout with one PhotoView per cell, each bound to a PuzzleItem, then shows the table's drag
 * container. The stroke button cycles the gap through PuzzleSpacing, and both the gap and each
 * image count's chosen template are saved in preferences. The panel also renders the final bitmap,
 * keeps per-image display matrices across state saves and applies picked images to matching items.
 */
package com.prisario.photoeditor.puzzle.editor.template;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.puzzle.decoration.DividerDecoration;
import com.prisario.photoeditor.puzzle.editor.PuzzleActivity;
import com.prisario.photoeditor.puzzle.editor.PuzzleItem;
import com.prisario.photoeditor.puzzle.editor.PuzzleLayout;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.prisario.photoeditor.puzzle.select.SelectImage;
import com.prisario.photoeditor.view.photoview.PhotoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplatePanel implements View.OnClickListener, PuzzleLayout {

    /**
     * Shared with the activity. showTemplate may append duplicates, so the list can grow beyond
     * the original images.
     */
    private final List<PuzzleItem> items;
    private PuzzleActivity activity;
    private PuzzleSpacing spacingState;

    private View rootView;
    private ImageView strokeImage;
    private ViewGroup tableContainer;
    private TemplateAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TableLayout tableLayout;
    private final int imageCount;

    public TemplatePanel(PuzzleActivity activity, List<PuzzleItem> items) {
        this.activity = activity;
        this.items = items;
        spacingState = new PuzzleSpacing();
        spacingState.setSpacing(activity.getPreferences().getPuzzleStroke());
        rootView = activity.getLayoutInflater().inflate(R.layout.layout_puzzle_editor_template, null);
        rootView.findViewById(R.id.puzzle_editor_free).setOnClickListener(this);

        tableContainer = rootView.findViewById(R.id.puzzle_table_container);
        strokeImage = rootView.findViewById(R.id.puzzle_template_stroke);
        rootView.findViewById(R.id.puzzle_template_stroke_view).setOnClickListener(this);
        // No table exists yet at this point, so this only sets the stroke icon.
        updateStroke();
        // Copies are not counted: 3 originals plus 2 copies select the 3-image templates.
        int imageCount = 0;
        for (PuzzleItem item : items) {
            if (!item.isCopy())
                imageCount++;
        }
        this.imageCount = imageCount;
        RecyclerView templateRecycler = rootView.findViewById(R.id.puzzle_template_recycler);
        templateRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        templateRecycler.setLayoutManager(layoutManager);
        int spacing = activity.getResources().getDimensionPixelOffset(R.dimen.puzzle_spacing);
        templateRecycler.addItemDecoration(new DividerDecoration(Color.TRANSPARENT, spacing, LinearLayoutManager.HORIZONTAL));
        templateRecycler.setPadding(spacing, spacing / 2, spacing, spacing / 2);
        adapter = new TemplateAdapter(activity.getLayoutInflater(), imageCount);
        templateRecycler.setAdapter(adapter);
    }

    private void showTemplate(int index) {
        // Without items there is no first item to duplicate below, so nothing is shown.
        if (items.isEmpty())
            return;
        String templatePath = TemplateLoader.getTemplatePath(imageCount, index);
        TableTemplate template = TemplateLoader.loadTable(activity.getApplicationContext(), templatePath);
        // A failed load keeps whatever table is already shown.
        if (template == null)
            return;
        tableLayout = new TableLayout(activity);
        tableLayout.setTableSize(template.getRowCount(), template.getColumnCount());
        // The ratio columns/rows makes the measured height rows·cellWidth·(columns/rows) =
        // columns·cellWidth, so the grid comes out square apart from the gaps. For example, 2 rows
        // and 3 columns give cells 1.5 times as tall as wide.
        tableLayout.setItemRatio(template.getColumnCount() / (float) template.getRowCount());
        tableLayout.setSpacing(spacingState.getSpacingPx(activity));
        tableLayout.setSpacingColor(Color.WHITE);

        List<TableLayout.LayoutParams> cells = template.getCells();
        int cellsSize = cells.size();
        int itemSize = items.size();
        // Extra cells beyond the item count get duplicates of the first item. These are appended
        // to items and stay there for later templates.
        for (int i = 0; i < cellsSize; i++) {
            PuzzleItem item;
            if (i < itemSize) {
                item = items.get(i);
            } else {
                item = items.get(0).duplicate();
                items.add(item);
            }
            PhotoView imageView = new PhotoView(activity);
            imageView.setCheckBounds(true);
            imageView.setOnClickListener(item);
            item.bindImageView(imageView);
            item.refresh();
            TableLayout.LayoutParams params = cells.get(i);
            tableLayout.addView(imageView, params);
        }

        // 设置图片的交换监听
        tableLayout.setOnTableSwapListener(new TableTouchHelper.OnTableSwapListener() {
            @Override
            public void onSwap(View draggedChild, View targetChild) {
                // 交换图片
                for (int i = 0; i < items.size(); i++) {
                    PuzzleItem item = items.get(i);
                    if (item.getImageView() == draggedChild) {
                        item.bindImageView((ImageView) targetChild);
                        item.refresh();
                    } else if (item.getImageView() == targetChild) {
                        item.bindImageView((ImageView) draggedChild);
                        item.refresh();
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    PuzzleItem item = items.get(i);
                    item.attachClick();
                }
            }
        });
        // The table sits inside the helper's FrameLayout so the floating drag image can be drawn
        // over it.
        showInContainer(tableLayout.getDraggingContainer());
    }

    @Override
    public void attachTo(ViewGroup container) {
        container.removeAllViews();
        container.addView(rootView);
        // Only the first attach builds a table, using the template index saved for this image
        // count. Later attaches reuse the existing one.
        if (tableContainer.getChildCount() == 0) {
            adapter.selectedIndex = activity.getPreferences().getTemplateIndex(imageCount);
            layoutManager.scrollToPosition(adapter.selectedIndex);
            showTemplate(adapter.selectedIndex);
        }
    }

    private void showInContainer(View tableLayout) {
        tableLayout.setBackgroundColor(Color.WHITE);
        tableContainer.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        tableContainer.addView(tableLayout, params);
    }

    @Override
    public Bitmap createBitmap() {
        // Returns null until a template has been shown.
        if (tableLayout == null)
            return null;
        return tableLayout.getTableBitmap();
    }

    @Override
    public void onImageResult(int requestCode, SelectImage image, String path) {
        // Only results of request code 1 are applied. Every item whose image equals the result
        // gets the new path.
        if (requestCode == 1) {
            for (PuzzleItem item : items) {
                if (item.getImage().equals(image))
                    item.setImagePath(path);
            }
        }
    }

    @Override
    public Object saveState() {
        // Matrices are keyed by each item's image. Items whose images are equal share a key, and
        // the last one wins.
        Map<SelectImage, Matrix> states = new HashMap<>();
        for (PuzzleItem item : items) {
            PhotoView view = (PhotoView) item.getImageView();
            if (view != null) {
                states.put(item.getImage(), view.getAttacher().getDisplayMatrix());
            }
        }
        return states;
    }

    @Override
    public void restoreState(Object state) {
        if (state != null) {
            Map<SelectImage, Matrix> states = (Map<SelectImage, Matrix>) state;
            // Restoring is skipped unless the saved map has exactly one entry per item.
            if (items.size() != states.size())
                return;
            for (PuzzleItem item : items) {
                PhotoView view = (PhotoView) item.getImageView();
                if (view != null) {
                    view.getAttacher().setDisplayMatrix(states.get(item.getImage()));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.puzzle_editor_free) {
            activity.switchLayout(1);
        } else {
            spacingState.nextSpacing();
            activity.getPreferences().setPuzzleStroke(spacingState.getSpacing());
            updateStroke();
        }
    }

    private void updateStroke() {
        strokeImage.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), spacingState.getStrokeResId(), activity.getTheme()));
        if (tableLayout != null) {
            // setSpacing calls requestLayout, so the open table is re-laid out with the new gap.
            tableLayout.setSpacing(spacingState.getSpacingPx(activity));
        }
    }

    public TableLayout getTableLayout() {
        return tableLayout;
    }

    private class TemplateAdapter extends RecyclerView.Adapter<TemplateHolder> {
        private final int itemCount;
        /**
         * attachTo sets this directly from preferences without notifying, before the first bind.
         */
        private int selectedIndex = 0;
        private LayoutInflater inflater;
        private int imageCount;

        TemplateAdapter(LayoutInflater inflater, int imageCount) {
            this.inflater = inflater;
            this.imageCount = imageCount;
            itemCount = TemplateLoader.getTemplateCount(imageCount);
        }

        @Override
        public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TemplateHolder(inflater.inflate(R.layout.item_puzzle_editor_template, parent, false));
        }

        @Override
        public void onBindViewHolder(TemplateHolder holder, int position) {
            holder.bindTemplate(TemplateLoader.getIconPath(imageCount, position), selectedIndex == position);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Re-selecting the current template does nothing. Otherwise both the old and new rows are
         * rebound to move the mark, the table is rebuilt and the choice is saved for this image
         * count.
         */
        void selectItem(int position) {
            if (selectedIndex != position) {
                int lastSelect = selectedIndex;
                selectedIndex = position;
                notifyItemChanged(lastSelect);
                notifyItemChanged(selectedIndex);
                showTemplate(position);
                activity.getPreferences().setTemplateIndex(imageCount, position);
            }
        }
    }

    private class TemplateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image;
        private View selectMark;

        TemplateHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_puzzle_editor_template_image);
            selectMark = itemView.findViewById(R.id.item_puzzle_editor_template_select);
            itemView.setOnClickListener(this);
        }

        void bindTemplate(String templatePath, boolean selected) {
            selectMark.setVisibility(selected ? View.VISIBLE : View.GONE);
            ImageLoader.loadAsset(image, templatePath);
        }

        @Override
        public void onClick(View v) {
            adapter.selectItem(getAdapterPosition());
        }
    }


}
