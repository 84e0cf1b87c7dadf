/*
 * Builds the free-layout puzzle page: a sticker canvas that holds one sticker per photo, placed
 * from an XML template chosen by photo count, over a background image, plus a horizontal strip of
 * background tiles. attachTo fills the canvas the first time it is attached. The adapter tracks
 * the selected tile, and its holders download remote backgrounds and apply the chosen one. The
 * background path lives in the activity's preferences: it is read when templates load and written
 * by a tile click, a picked image or the load-failure fallback. saveState and restoreState carry
 * each photo's sticker matrix, keyed by its image.
 */
package com.prisario.photoeditor.puzzle.editor.free;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.download.DownloadListener;
import com.prisario.photoeditor.model.download.DownloadManager;
import com.prisario.photoeditor.model.download.DownloadProgressView;
import com.prisario.photoeditor.puzzle.decoration.DividerDecoration;
import com.prisario.photoeditor.puzzle.editor.PuzzleActivity;
import com.prisario.photoeditor.puzzle.editor.PuzzleItem;
import com.prisario.photoeditor.puzzle.editor.PuzzleLayout;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.prisario.photoeditor.puzzle.select.SelectImage;
import com.prisario.photoeditor.view.sticker.StickerTransform;
import com.prisario.photoeditor.view.sticker.StickerView;
import com.lb.library.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeEditorPage implements PuzzleLayout {
    private PuzzleActivity activity;
    private View rootView;
    private ViewGroup container;
    private StickerView stickerView;
    private final RecyclerView recycler;
    private final List<PuzzleItem> items;
    private FreeAdapter adapter;

    public FreeEditorPage(final PuzzleActivity activity, List<PuzzleItem> items) {
        this.activity = activity;
        // The caller's list is kept as is, not copied, so the page and its caller share the same
        // items.
        this.items = items;
        this.rootView = activity.getLayoutInflater().inflate(R.layout.layout_puzzle_editor_free, null);
        this.rootView.findViewById(R.id.puzzle_editor_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchLayout(0);
            }
        });
        container = (ViewGroup) rootView.findViewById(R.id.puzzle_free_container);
        recycler = (RecyclerView) rootView.findViewById(R.id.puzzle_free_recycler);
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);
        int space = activity.getResources().getDimensionPixelOffset(R.dimen.puzzle_spacing);
        recycler.addItemDecoration(new DividerDecoration(Color.TRANSPARENT, space, LinearLayoutManager.HORIZONTAL));
        int halfSpace = space / 2;
        // The tiles get full spacing at the sides and half spacing above and below, while the
        // divider supplies the gaps between them.
        recycler.setPadding(space, halfSpace, space, halfSpace);
        adapter = new FreeAdapter(activity.getLayoutInflater());
        recycler.setAdapter(adapter);
    }

    /**
     * Replaces any content of container with a new StickerView, applies the saved background (or
     * icon 0) and marks its tile. It then reads the template XML for items.size() and adds one
     * sticker per item in list order. templates.get(i) needs the XML to hold at least as many
     * image entries as there are items; on a read error parseTemplates returns an empty list.
     */
    private void loadTemplates() {
        stickerView = StickerView.create(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        container.removeAllViews();
        container.addView(stickerView, params);
        String freeSkin = activity.getPreferences().getFreeSkin();
        if (freeSkin == null) {
            freeSkin = defaultImagePath();
        }
        adapter.selectTemplate(freeSkin);
        applyImage(freeSkin);

        String freeTemplateConfig = TemplateLoader.freeXmlPath(items.size());
        List<TemplateItem> templates = TemplateLoader.parseTemplates(activity, freeTemplateConfig);
        for (int i = 0; i < items.size(); i++) {
            PuzzleItem item = items.get(i);
            StickerTransform sticker = new StickerTransform();
            stickerView.addSticker(sticker, templates.get(i));
            // bindSticker ties the item to this sticker, which saveState and restoreState later
            // reach through getStickerView.
            item.bindSticker(activity, sticker);
            item.refresh();
        }
    }

    @Override
    public void attachTo(ViewGroup parent) {
        parent.removeAllViews();
        parent.addView(rootView);
        // container is empty only before the first load, so attaching again keeps the existing
        // stickers and their positions. selectedIndex is reset to 1 first, which is the tile
        // selectTemplate compares against inside loadTemplates.
        if (container.getChildCount() == 0) {
            adapter.selectedIndex = 1;
            loadTemplates();
        }
    }

    @Override
    public Bitmap createBitmap() {
        // null until attachTo has loaded the canvas for the first time.
        return stickerView == null ? null : stickerView.getStickerBitmap();
    }

    @Override
    public void onImageResult(int requestCode, SelectImage image, String path) {
        // Request code 2 delivers a new background image.
        if (requestCode == 2) {
            applyImage(path);
            adapter.selectTemplate(path);
            activity.getPreferences().setFreeSkin(path);
        } else {
            // Any other code replaces the photo of every item whose image equals the returned one,
            // so several items that hold the same image all change.
            for (PuzzleItem item : items) {
                if (item.getImage().equals(image)) {
                    item.setImagePath(path);
                }
            }
        }
    }

    /**
     * Does nothing before the canvas exists. On load failure it loads icon 0 and stores it as the
     * background, unless the failing path already is that icon, which stops a repeated retry.
     * Returning true from onLoadFailed keeps Glide from passing the failure on to the target, and
     * returning false from onResourceReady lets the target set the bitmap as usual.
     */
    private void applyImage(final String path) {
        if (stickerView != null) {
            ImageLoader.loadSticker(stickerView, path, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                                            boolean isFirstResource) {
                    // Fall back to the default background when the image cannot be loaded.
                    String defaultPath = defaultImagePath();
                    if (!defaultPath.equals(path)) {
                        ImageLoader.loadSticker(stickerView, defaultPath, null);
                        activity.getPreferences().setFreeSkin(defaultPath);
                    }
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            });
        }
    }

    @Override
    public Object saveState() {
        // Keys are the items' images, so two items with equal images share one entry and the later
        // matrix replaces the earlier one. restoreState then sees fewer entries than items and
        // skips the whole restore.
        Map<SelectImage, Matrix> state = new HashMap<>();
        for (PuzzleItem item : items) {
            StickerTransform sticker = item.getStickerView();
            if (sticker != null) {
                state.put(item.getImage(), sticker.getMatrix());
            }
        }
        return state;
    }

    @Override
    public void restoreState(final Object state) {
        // The work runs later on the UI thread through the sticker view's queue. stickerView has
        // to exist already, so the page must have been attached before this is called.
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    Map<SelectImage, Matrix> stateMap = (Map<SelectImage, Matrix>) state;
                    // Whenever the item count differs from the number of saved entries, nothing is
                    // restored.
                    if (items.size() != stateMap.size()) {
                        return;
                    }
                    for (PuzzleItem item : items) {
                        StickerTransform sticker = item.getStickerView();
                        if (sticker != null) {
                            sticker.setMatrix(stateMap.get(item.getImage()));
                        }
                    }
                }
            }
        });
    }

    private String defaultImagePath() {
        return TemplateLoader.freeIconPath(0);
    }

    /**
     * There are 8 tiles. Tile 0 opens the picker for a user image. Tile p ≥ 1 shows bundled icon
     * free_(p-1) as its thumbnail: tiles 1 and 2 apply bundled images, and tiles 3 to 7 apply the
     * downloaded files for templateUrls at the same index. templateNames holds icon paths 0 to 6.
     */
    private class FreeAdapter extends RecyclerView.Adapter<FreeItemHolder> {
        private final int templateCount = 7;
        private final int customTileCount = 1;
        private final List<String> templateNames = new ArrayList<>(templateCount);
        /**
         * Indexed by adapter position. Tiles 0 to 2 are always bound as downloaded and never
         * register a download, so their empty entries are never fetched.
         */
        public String[] templateUrls = new String[]{"", "", "",
                "http://assets.example/toolcollagebg/free_2.jpg",
                "http://assets.example/toolcollagebg/free_3.jpg",
                "http://assets.example/toolcollagebg/free_4.jpg",
                "http://assets.example/toolcollagebg/free_5.jpg",
                "http://assets.example/toolcollagebg/free_6.jpg"};

        private LayoutInflater inflater;
        private int selectedIndex = 1;

        FreeAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            for (int i = 0; i < templateCount; i++) {
                templateNames.add(TemplateLoader.freeIconPath(i));
            }
        }

        void selectTemplate(String path) {
            // A bundled icon path maps to its tile through lastIndexOf + 1; for example,
            // free_1.webp is name 1 and therefore tile 2. A path that is not found gives -1 + 1 =
            // 0, the custom tile. The URL scan afterwards overrides this when the path equals a
            // download's file path.
            int index = templateNames.lastIndexOf(path) + 1;
            for (int i = 0; i < templateUrls.length; i++) {
                if (DownloadManager.getFilePath(templateUrls[i]).equals(path)) {
                    index = i;
                    break;
                }
            }
            if (selectedIndex != index) {
                int oldIndex = selectedIndex;
                selectedIndex = index;
                // Payload 1 sends both tiles down the partial bind, which only toggles the
                // selection marker instead of rebinding the whole tile.
                notifyItemChanged(oldIndex, 1);
                notifyItemChanged(selectedIndex, 1);
            }
            recycler.scrollToPosition(selectedIndex);
        }

        @Override
        public FreeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FreeItemHolder(inflater.inflate(R.layout.item_puzzle_editor_free, parent, false));
        }

        @Override
        public void onBindViewHolder(FreeItemHolder holder, int position) {
            // Index 0 never counts as selected, so when the background is a user-picked image no
            // tile is highlighted.
            holder.bindItem(position, selectedIndex != 0 && selectedIndex == position);
        }

        @Override
        public void onBindViewHolder(FreeItemHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                // With no payloads, the base implementation calls the two-argument
                // onBindViewHolder for a full rebind.
                super.onBindViewHolder(holder, position, payloads);
            } else {
                holder.setItemSelected(selectedIndex != 0 && selectedIndex == position);
            }
        }

        @Override
        public int getItemCount() {
            return customTileCount + templateCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        String getTemplateName(int index) {
            return templateNames.get(index);
        }
    }

    // Download states: 0 not downloaded, 1 waiting, 2 downloading, 3 downloaded.
    private class FreeItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DownloadListener {
        private ImageView imageView;
        private View selectView;
        private final DownloadProgressView progressView;

        FreeItemHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.item_puzzle_editor_free_image);
            selectView = itemView.findViewById(R.id.item_puzzle_editor_free_select);
            progressView = (DownloadProgressView) itemView.findViewById(R.id.download_progress);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (progressView.getState() == 0) {
                progressView.setState(1);
                DownloadManager.download(adapter.templateUrls[getAdapterPosition()], this);
            } else if (progressView.getState() == 3) {
                if (getAdapterPosition() == 0) {
                    activity.pickBackgroundImage();
                } else {
                    String path;
                    // Positions up to 2 use the bundled icon free_(getAdapterPosition() - 1) as the background;
                    // higher values use the downloaded file for the URL at that index.
                    if (getAdapterPosition() <= 2) {
                        applyImage(TemplateLoader.freeIconPath(getAdapterPosition() - 1));
                        // Both lines use index position - 1, so the applied image and the saved
                        // path are the same icon; for example, tile 2 gives free_1.webp.
                        path = adapter.getTemplateName(getAdapterPosition() - 1);
                    } else {
                        path = DownloadManager.getFilePath(adapter.templateUrls[getAdapterPosition()]);
                        applyImage(path);
                    }
                    // The path is stored so that the next loadTemplates starts from this
                    // background.
                    activity.getPreferences().setFreeSkin(path);
                    adapter.selectTemplate(path);
                }
            }
        }

        /**
         * Every tile from 1 up uses a bundled icon as its thumbnail. Tile 0 and tiles 1 to 2 are
         * always marked downloaded. Tiles above 2 take the download manager's current state for
         * their URL and register this holder as a listener for it.
         */
        void bindItem(int position, boolean select) {
            if (position == 0) {
                progressView.setState(3);
                ImageLoader.loadResource(imageView, R.drawable.puzzle_user_defined);
            } else {
                ImageLoader.loadPath(imageView, TemplateLoader.freeIconPath(position - 1));
                if (position > 2) {
                    progressView.setState(DownloadManager.getState(adapter.templateUrls[position]));
                    DownloadManager.addListener(adapter.templateUrls[position], this);
                } else {
                    progressView.setState(3);
                }
            }
            setItemSelected(select);
        }

        public void setItemSelected(boolean selected) {
            selectView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDownloadStart(String url) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Holders are recycled, so the event's URL is checked against the URL for the current
            // position before the view is touched.
            if (url.equals(adapter.templateUrls[getAdapterPosition()])) {
                progressView.setState(2);
                progressView.setProgress(0);
            }
        }

        @Override
        public void onDownloadEnd(String url, boolean succeed) {
            // This returns before the position is used as an index into templateUrls.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (url.equals(adapter.templateUrls[getAdapterPosition()])) {
                if (succeed) {
                    progressView.setState(3);
                    ToastUtil.show(activity, R.string.download_succeed);
                } else {
                    // On failure the state returns to 0, so a later click starts the download
                    // again.
                    progressView.setState(0);
                    ToastUtil.show(activity, R.string.download_failed);
                }
            }
        }

        @Override
        public void onDownloadProgress(String url, long current, long total) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (url.equals(adapter.templateUrls[getAdapterPosition()])) {
                progressView.setState(2);
                // Progress is the fraction current/total; for example, 512 of 2048 bytes gives
                // 0.25. A total of 0 makes the float division yield infinity, or NaN when current
                // is also 0.
                progressView.setProgress((float) current / total);
            }
        }
    }
}
