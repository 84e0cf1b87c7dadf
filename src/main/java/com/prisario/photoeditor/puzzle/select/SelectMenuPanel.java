/*
 * Fills the drawer's folder list: loadBuckets runs a BucketLoadTask that groups external images by
 * bucket in a single MediaStore query, then prepends an "all images" entry and hands the list to
 * the adapter. Each row shows a cover, name and count; tapping it asks the activity to close the
 * drawer and show that bucket, but only while the drawer is idle.
 */
package com.prisario.photoeditor.puzzle.select;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.puzzle.decoration.DividerDecoration;
import com.prisario.photoeditor.puzzle.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SelectMenuPanel {
    private PuzzleSelectActivity activity;
    private MenuAdapter menuAdapter;
    private ContentResolver contentResolver;

    public SelectMenuPanel(PuzzleSelectActivity activity, View root) {
        this.activity = activity;
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.puzzle_menu_recycler);
        menuAdapter = new MenuAdapter(activity.getLayoutInflater());
        contentResolver = activity.getContentResolver();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerDecoration(0xFF303030, 1, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(menuAdapter);
    }

    private class MenuAdapter extends RecyclerView.Adapter {
        private List<ImageBucket> buckets;
        private LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((MenuHolder) holder, position);
        }

        MenuAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        void setBuckets(List<ImageBucket> buckets) {
            this.buckets = buckets;
            notifyDataSetChanged();
        }

        public MenuHolder createHolder(ViewGroup parent, int viewType) {
            return new MenuHolder(inflater.inflate(R.layout.item_puzzle_select_menu, parent, false));
        }

        public void bindHolder(MenuHolder holder, int position) {
            holder.bind(buckets.get(position));
        }

        @Override
        public int getItemCount() {
            return buckets != null ? buckets.size() : 0;
        }
    }

    private class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageBucket bucket;

        private ImageView coverView;
        private TextView nameView, countView;

        MenuHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.coverView = (ImageView) itemView.findViewById(R.id.item_puzzle_menu_image);
            this.nameView = (TextView) itemView.findViewById(R.id.item_puzzle_menu_name);
            this.countView = (TextView) itemView.findViewById(R.id.item_puzzle_menu_count);
        }

        void bind(ImageBucket bucket) {
            this.bucket = bucket;
            ImageLoader.loadOriginal(coverView, bucket.coverPath);
            nameView.setText(bucket.name);
            // Shows the count in parentheses after the name, e.g. " (12)".
            countView.setText(" (" + bucket.imageCount + ")");
        }

        @Override
        public void onClick(View v) {
            // Taps during a drag or settle are ignored, so touching a row mid-slide does not
            // switch buckets.
            if (activity.getDrawerState() == DrawerLayout.STATE_IDLE) activity.selectBucket(bucket);
        }
    }

    private class BucketLoadTask extends AsyncTask<Void, Integer, List<ImageBucket>> {
        @Override
        protected List<ImageBucket> doInBackground(Void... params) {
            return queryBuckets(params);
        }

        @Override
        protected void onPostExecute(List<ImageBucket> buckets) {
            showBuckets(buckets);
        }

        protected List<ImageBucket> queryBuckets(Void... params) {
            List<ImageBucket> buckets = new ArrayList<>();
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Per group: the row count, the bucket id, its display name and the path of the row
            // kept by HAVING, which becomes the cover.
            String[] projection = {"count([_id])",
                    "[bucket_id]", "[bucket_display_name]", "[_data]"};
            // The selection closes the WHERE clause early to group rows per bucket, keeping the newest image as cover
            String selection = "[_size] > -1 ) GROUP BY [bucket_id] HAVING ([datetaken] = max([datetaken])";
            // Folders are ordered by name, ignoring case.
            String sortOrder = "[bucket_display_name] COLLATE NOCASE ASC";
            Cursor cursor = contentResolver.query(uri, projection, selection, null, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ImageBucket bucket = new ImageBucket();
                    // The column indices follow the projection order.
                    bucket.imageCount = cursor.getInt(0);
                    bucket.bucketId = cursor.getInt(1);
                    bucket.name = cursor.getString(2);
                    bucket.coverPath = cursor.getString(3);
                    buckets.add(bucket);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return buckets;
        }

        protected void showBuckets(List<ImageBucket> buckets) {
            ImageBucket all = ImageBucket.createAll(activity);
            // The all-images cover is the first bucket's cover, which is the alphabetically first
            // folder; with no buckets it stays null.
            if (!buckets.isEmpty()) all.coverPath = buckets.get(0).coverPath;
            int count = 0;
            for (ImageBucket bucket : buckets) {
                // The total is the sum of the bucket counts: buckets of 3 and 5 images give 8.
                count += bucket.imageCount;
            }
            all.imageCount = count;
            // Inserted at index 0, so the all-images entry is always the first row, even when no
            // buckets were found.
            buckets.add(0, all);
            menuAdapter.setBuckets(buckets);
        }
    }

    public void loadBuckets() {
        // Each call uses a new cached pool, so repeated refreshes can run at the same time; the
        // last one to finish sets the list.
        new BucketLoadTask().executeOnExecutor(Executors.newCachedThreadPool());
    }
}
