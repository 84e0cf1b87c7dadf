/*
 * Reads images and videos from the media store through the external files table, newest first.
 * loadMediaSets groups rows by bucket into folders on the MediaSetManager, and loadItemsForSet
 * pages a folder's rows into it. The Video folder the manager adds itself is paged with every
 * video. performOperation rotates pictures by writing EXIF and the store. shutdown stops any
 * loading loop through a volatile flag.
 */
package photo.view.hd.gallery.mediaset;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import photo.view.hd.gallery.activity.base.MyApplication;
import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;
import photo.view.hd.gallery.tool.MathUtils;

/**
 * The media store's images and videos: folders by bucket for the main screen, all images for the
 * slide show.
 */
public class PhotoDataSource implements DataSource {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    /**
     * Media types 1 and 3 are MediaStore's image and video types.
     */
    private static final String MEDIA = "media_type IN (1,3)";
    /**
     * Newest date taken first, ties broken by the newest id, so paging sees a stable order.
     */
    private static final String ORDER = "datetaken DESC, _id DESC";
    private static final String[] ITEM_COLUMNS = {"_id", "_data", "mime_type", "media_type", "datetaken", "orientation"};

    /**
     * Taken from MyApplication.instance, so this class must be created after the application's
     * onCreate.
     */
    private final ContentResolver resolver = MyApplication.instance.getContentResolver();
    /**
     * Written by shutdown on one thread and read by the loading loop on another, hence volatile.
     */
    private volatile boolean stopped;

    /**
     * Adds the buckets not listed yet, and replaces those whose count changed so they load again
     * from the newest item.
     */
    @Override
    public void loadMediaSets(MediaSetManager manager) {
        // Keyed by bucket id in the order buckets first appear, which under ORDER is the order of
        // their newest item.
        LinkedHashMap<Long, String> dirs = new LinkedHashMap<>();
        LinkedHashMap<Long, Integer> counts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(FILES, new String[]{"bucket_id", "_data"}, MEDIA, null, ORDER);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Each row overwrites the bucket's directory, so it is the parent of the bucket's
                // last row.
                dirs.put(id, new File(cursor.getString(1)).getParent());
                counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
            }
        } finally {
            cursor.close();
        }
        // Compared with parent paths, which carry no trailing slash.
        String videoDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Video";
        for (Long id : dirs.keySet()) {
            MediaFolder set = manager.findSetById(id);
            if (dirs.get(id).equals(videoDir)) {
                // Its videos are listed by the Video folder that the manager adds itself.
                continue;
            } else if (set == null) {
                set = manager.addSet(id, this);
            } else if (set.getTotalCount() != counts.get(id)) {
                set = manager.replaceSet(id, this);
            } else {
                continue;
            }
            // Only new or replaced folders reach here; unchanged ones keep their loaded items.
            set.path = dirs.get(id);
            set.name = new File(set.path).getName();
            set.setTotalCount(counts.get(id));
        }
    }

    @Override
    public void loadItemsForSet(MediaSetManager manager, MediaFolder set, int from, int toExclusive) {
        String videoDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Video/";
        // The Video folder the manager adds itself (id of its path with the slash) holds all videos.
        boolean allVideos = set.id == videoDir.toLowerCase().hashCode();
        Cursor cursor = resolver.query(FILES, ITEM_COLUMNS, allVideos ? "media_type=3" : MEDIA + " AND bucket_id=?",
                allVideos ? null : new String[]{String.valueOf(set.id)}, ORDER);
        if (cursor == null) {
            return;
        }
        // A move may have attached items to the folder already: the rows it holds are skipped, so
        // that none is listed twice and none is left out.
        HashSet<Long> held = new HashSet<>();
        for (MediaItem item : set.getItems()) {
            if (item != null) {
                held.add(item.id);
            }
        }
        try {
            // The cursor starts at its first row, but loaded grows only for attached rows, so held
            // rows use none of the quota: from 10 to 30 attaches 20 new rows. The loop also ends
            // on shutdown or at the last row.
            for (int loaded = from; loaded < toExclusive && !stopped && cursor.moveToNext(); ) {
                if (!held.contains(cursor.getLong(0))) {
                    manager.attachItem(readItem(cursor), set);
                    loaded++;
                }
            }
            // The total is every row of the query, held ones included.
            set.setTotalCount(cursor.getCount());
        } finally {
            cursor.close();
        }
    }

    @Override
    public void loadItemsForSets(MediaSetManager manager, ArrayList<MediaFolder> sets, MediaFolder videoSet, int from, int to, boolean started) {
        if (videoSet != null && started) {
            // Resumes after what the video folder already holds: from 0 with 40 loaded starts at
            // 40.
            loadItemsForSet(manager, videoSet, Math.max(from, videoSet.numLoaded), to);
        }
    }

    private MediaItem readItem(Cursor cursor) {
        MediaItem item = new MediaItem();
        item.id = cursor.getLong(0);
        item.path = cursor.getString(1);
        item.mimeType = cursor.getString(2);
        // Stored as 1 for a video and 0 otherwise, the values getMediaType is compared with
        // elsewhere.
        item.mediaType = cursor.getInt(3) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? 1 : 0;
        item.dateTaken = cursor.getLong(4);
        item.orientation = cursor.getInt(5);
        Uri base = item.mediaType == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The content URI comes from the images or video collection by id, which performOperation
        // later updates.
        item.contentUri = ContentUris.withAppendedId(base, item.id).toString();
        if (item.mediaType == 0) {
            try {
                float[] latLong = new float[2];
                // Only pictures are read for GPS; a failed read leaves 0, 0, which the details
                // dialog shows as no location.
                if (new ExifInterface(item.path).getLatLong(latLong)) {
                    item.latitude = latLong[0];
                    item.longitude = latLong[1];
                }
            } catch (IOException ignored) {
            }
        }
        return item;
    }

    /** Any operation but delete, copy and move: rotates the pictures by param degrees. */
    @Override
    public void performOperation(int operation, ArrayList<MediaGroup> groups, Object param) {
        // param must be a Float holding degrees.
        float degrees = (Float) param;
        for (MediaGroup group : groups) {
            // Iterates a copy of the group's list.
            for (MediaItem item : new ArrayList<>(group.getItems())) {
                if (item == null || item.getMediaType() != 0) {
                    continue;
                }
                float angle = MathUtils.normalizeAngle(item.orientation + degrees);
                try {
                    ExifInterface exif = new ExifInterface(item.path);
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(MathUtils.degreesToOrientation(angle)));
                    exif.saveAttributes();
                } catch (IOException e) {
                    // A failed EXIF write skips the store update too, so file and store keep the
                    // same orientation.
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.ORIENTATION, (int) angle);
                resolver.update(Uri.parse(item.contentUri), values, null, null);
                // The in-memory item and its folder are updated only after the store update.
                item.orientation = angle;
                if (item.parentSet != null) {
                    item.parentSet.setChanged(true);
                }
            }
        }
    }

    @Override
    public void shutdown() {
        // Only sets the flag; a loop already running stops at its next row.
        stopped = true;
    }

    /** The paths of all pictures, newest first. */
    public ArrayList<String> getImagePaths() {
        // Reads the images collection with no filter, so videos are not included.
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }
}
