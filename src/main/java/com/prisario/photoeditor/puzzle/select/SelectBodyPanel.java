/*
 * Drives the main grid: a 4-column RecyclerView of the current bucket's images, the title, the
 * back and menu buttons and the selection bar. showBucket and reloadImages each start an
 * ImageLoadTask that shows the activity's loading dialog, queries MediaStore in the background and
 * hands the resulting path list to the adapter. A tap on a cell returns the path in pick mode or
 * adds it to the selection bar otherwise; a tap on the cell's preview icon opens the preview pager
 * at that position.
 */
package com.prisario.photoeditor.puzzle.select;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.puzzle.PuzzleActivityManager;
import com.prisario.photoeditor.puzzle.decoration.GridSpacingDecoration;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.lb.library.DensityUtil;
import com.lb.library.FileUtil;
import com.lb.library.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SelectBodyPanel implements View.OnClickListener {

    private PuzzleSelectActivity activity;
    private ImageAdapter imageAdapter;
    private TextView titleView;
    private ContentResolver contentResolver;
    private ImageBucket currentBucket;
    private PuzzleSelectBar selectedPanel;
    /**
     * In pick mode the selection bar is hidden and cells have no preview icon, so a tap can only
     * return a single path.
     */
    private boolean pickMode;

    public SelectBodyPanel(PuzzleSelectActivity activity, View root, boolean pickMode) {
        this.activity = activity;
        this.pickMode = pickMode;
        this.selectedPanel = new PuzzleSelectBar(activity, root);
        if (pickMode) selectedPanel.hide();
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.puzzle_body_recycler);
        recyclerView.setHasFixedSize(true);
        imageAdapter = new ImageAdapter(activity.getLayoutInflater());
        contentResolver = activity.getContentResolver();
        // Four equal columns with 2 dp of transparent spacing between cells.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        recyclerView
                .addItemDecoration(new GridSpacingDecoration(DensityUtil.dp2px(this.activity,
                        2.0f), Color.TRANSPARENT));
        recyclerView.setAdapter(imageAdapter);
        root.findViewById(R.id.puzzle_back).setOnClickListener(this);
        root.findViewById(R.id.puzzle_menu).setOnClickListener(this);
        titleView = (TextView) root.findViewById(R.id.puzzle_title);
    }


    private class ImageAdapter extends RecyclerView.Adapter {
        private List<String> paths;
        private LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ImageHolder) holder, position);
        }

        ImageAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Replaces the whole list and redraws every cell; the list is kept, so the preview pager
         * gets the same instance.
         */
        void setPaths(List<String> paths) {
            this.paths = paths;
            notifyDataSetChanged();
        }

        public ImageHolder createHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(inflater.inflate(R.layout.item_puzzle_select_body, parent, false));
        }

        public void bindHolder(ImageHolder holder, int position) {
            holder.bind(paths.get(position));
        }

        @Override
        public int getItemCount() {
            // Before the first load finishes, paths is null and the grid shows no cells.
            return paths != null ? paths.size() : 0;
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String path;
        private ImageView imageView;
        private ImageView previewView;

        ImageHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.item_puzzle_body_image);
            this.previewView = (ImageView) itemView.findViewById(R.id.item_puzzle_body_preview);
            itemView.setOnClickListener(this);
            // Both the cell and its preview icon route to onClick, which tells them apart by view
            // identity.
            if (pickMode) this.previewView.setVisibility(View.GONE);
            else this.previewView.setOnClickListener(this);
        }

        void bind(String path) {
            this.path = path;
            ImageLoader.loadOriginal(imageView, path);
        }

        @Override
        public void onClick(View v) {
            if (v == previewView) {
                activity.showPreview(imageAdapter.paths, getAdapterPosition());
            } else {
                if (pickMode) {
                    activity.returnImagePath(path);
                } else {
                    // When the selection bar's list reports full, a toast is shown and nothing is
                    // added.
                    if (selectedPanel.getImageList().isFull()) {
                        ToastUtil.show(activity, R.string.puzzle_select_overstep_tip);
                    } else {
                        PuzzleActivityManager.clearValues();
                        selectedPanel.addImage(path);
                    }
                }
            }
        }
    }

    public void showBucket(ImageBucket bucket) {
        // Must be set before the task starts, because queryImages reads currentBucket on the
        // background thread.
        currentBucket = bucket;
        titleView.setText(bucket.name);
        // Each call starts a separate task on a new cached pool, so loads can overlap and
        // whichever finishes last sets the grid.
        new ImageLoadTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    private class ImageLoadTask extends AsyncTask<Void, Integer, List<String>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background query starts; showImages dismisses it.
            activity.getLoadingDialog().show();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return queryImages(params);
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            showImages(paths);
        }

        protected List<String> queryImages(Void... params) {
            List<String> paths = new ArrayList<>();
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Bracketed names are quoted SQLite identifiers; column 0 is the stored file path and
            // column 1 the display name.
            String[] projection = {"[_data]", "_display_name"};
            String selection = null;
            String[] selectionArgs = null;
            // A bucketId of 0 (the all-images entry) leaves selection null and lists every
            // external image.
            if (currentBucket.bucketId != 0) {
                selection = "[bucket_id] = ?";
                selectionArgs = new String[]{String.valueOf(currentBucket.bucketId)};
            }
            // Newest first by capture time.
            String sortOrder = "[datetaken] DESC";
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(0);
                    // A path that exists on disk is kept as is; only missing files go to the
                    // fallback below.
                    if (FileUtil.exists(path)) {
                        paths.add(path);
                    } else {
                        // Stored path is stale: look in its folder for an image with the same base name
                        try {
                            // For a stale /sdcard/DCIM/IMG_01.jpg with display name IMG_01.jpg,
                            // fileName becomes "IMG_01" and /sdcard/DCIM is scanned for a file
                            // whose absolute path contains it. A name without a dot or an
                            // unreadable folder throws, and the catch skips that row.
                            int index = path.lastIndexOf("/");
                            String parent = path.substring(0, index);
                            File[] files = new File(parent).listFiles();
                            String name = cursor.getString(1);
                            index = name.lastIndexOf(".");
                            String fileName = name.substring(0, index);
                            for (File item : files) {
                                if (item.isFile() && item.exists()) {
                                    path = item.getAbsolutePath();
                                    // Skips paths already listed and files whose MIME type does
                                    // not contain "image".
                                    if (path.contains(fileName) && !paths.contains(path)
                                            && FileUtil.getMimeType(path).contains("image")) {
                                        paths.add(path);
                                        // Only the first matching file is added per stale row.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Closed whether or not any rows were read.
            if (cursor != null) cursor.close();
            return paths;
        }

        protected void showImages(List<String> paths) {
            // The dialog is dismissed before the adapter is updated, even when the list is empty.
            activity.getLoadingDialog().dismiss();
            imageAdapter.setPaths(paths);
        }
    }

    @Override
    public void onClick(View v) {
        // Back goes through the activity's own back handling, so an open preview or drawer is
        // closed before the activity finishes.
        if (v.getId() == R.id.puzzle_back) activity.onBackPressed();
        else if (v.getId() == R.id.puzzle_menu) activity.openDrawer();
    }

    public PuzzleSelectBar getSelectedPanel() {
        return selectedPanel;
    }

    /**
     * Re-queries with the current bucket, so showBucket must have run first; the activity calls it
     * in onCreate.
     */
    public void reloadImages() {
        new ImageLoadTask().executeOnExecutor(Executors.newCachedThreadPool());
    }
}
