/*
 * Holds file and media helpers: a storage check, copying or moving an item's file with the
 * matching media store update, and a power-of-two sample size for bitmap decoding.
 */
package photo.view.hd.gallery.tool;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import photo.view.hd.gallery.model.MediaItem;

public class MediaUtils {
    public static boolean isValidStorage(String path) {
        File dir = new File(path);
        // A missing path, or a directory without read or write access, fails.
        return dir.isDirectory() && dir.canRead() && dir.canWrite();
    }

    /** False when the file is gone, or when a move would leave it where it is. */
    public static boolean canTransfer(MediaItem item, String toDir, boolean isMove) {
        File file = new File(item.path);
        // Paths are compared as written, not in canonical form.
        return file.exists() && !(isMove && new File(toDir).equals(file.getParentFile()));
    }

    /**
     * Copies or moves the item's file into toDir (under a free name) and tells the media store: a
     * move updates the item's row, a copy inserts one. A move into DCIM/Favorite records where the
     * file came from under "id" + its name, for unfavorite.
     */
    public static MediaItem transfer(ContentResolver resolver, MediaItem item, String toDir, boolean isMove) {
        File source = new File(item.path);
        File dir = new File(toDir);
        // When the directory cannot be made, the copy below throws and the unchanged item is
        // returned.
        dir.mkdirs();
        String name = source.getName();
        // For "IMG.jpg" dot is 3, and names taken in turn become "IMG_1.jpg", "IMG_2.jpg" and so
        // on; a name without a dot gets the suffix at its end.
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        File target = new File(dir, name);
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, name.substring(0, dot) + "_" + i + name.substring(dot));
        }
        // A move first tries a rename, which only works on the same filesystem. A copy, or a
        // failed rename, falls back to a stream copy, and a move then deletes the source.
        if (!(isMove && source.renameTo(target))) {
            try {
                copy(source, target);
            } catch (IOException e) {
                // On failure the input item itself is returned and the media store is left alone;
                // on success the result is always a new object.
                return item;
            }
            if (isMove) {
                source.delete();
            }
        }
        // Only the file metadata carries over; parentSet and attachState stay at their defaults.
        MediaItem result = new MediaItem();
        result.path = target.getAbsolutePath();
        result.mimeType = item.mimeType;
        result.mediaType = item.mediaType;
        result.dateTaken = item.dateTaken;
        result.orientation = item.orientation;
        result.latitude = item.latitude;
        result.longitude = item.longitude;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, result.path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
        if (isMove) {
            String favorite = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Favorite";
            if (dir.getAbsolutePath().equals(favorite)) {
                // The key joins "id" with the new file name, and the value is the directory the
                // file left.
                SettingsStore.putString("id" + target.getName(), source.getParent());
            }
            // A move rewrites the existing row, so the id and content URI stay the same.
            resolver.update(Uri.parse(item.contentUri), values, null, null);
            result.id = item.id;
            result.contentUri = item.contentUri;
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, item.mimeType);
            Uri base = item.mediaType == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = resolver.insert(base, values);
            // When the insert returns null, the id is -1 and the content URI ends in "/-1".
            result.id = uri == null ? -1 : ContentUris.parseId(uri);
            result.contentUri = ContentUris.withAppendedId(base, result.id).toString();
        }
        return result;
    }

    /** The power of two that brings the decoded picture's longer side down to max or less. */
    public static int sampleSize(BitmapFactory.Options bounds, int max) {
        // Integer division: for 4000x3000 with max 1080, 4000 and then 2000 are too big, and
        // 4000/4 = 1000 fits, so the result is 4.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > max) {
            sample *= 2;
        }
        return sample;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            // The loop stops at end of stream, where read returns -1; try-with-resources closes
            // both streams even when a read or write throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
