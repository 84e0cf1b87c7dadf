/*
 * Builds the lines of the details dialog from the selected groups. It gathers the non-null items
 * and sums their file sizes. For one item it reads bounds, date and location; for several it gives
 * the count. The size line is then inserted at a position that depends on which form was built.
 */
package photo.view.hd.gallery.mediaset;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;

public class MediaInfoFormatter {
    /**
     * The lines of the details dialog: name, type, size, dimensions, date, location and folder of
     * one item; count and total size of several; null for none.
     */
    public static CharSequence[] formatDetails(Context context, ArrayList<MediaGroup> groups) {
        ArrayList<MediaItem> items = new ArrayList<>();
        long size = 0;
        for (MediaGroup group : groups) {
            for (MediaItem item : group.getItems()) {
                if (item != null) {
                    items.add(item);
                    // File.length is 0 for a missing file, so missing files add nothing to the
                    // total.
                    size += new File(item.path).length();
                }
            }
        }
        ArrayList<String> lines = new ArrayList<>();
        if (items.size() > 1) {
            lines.add(line(context, R.string.details_count, String.valueOf(items.size())));
        } else if (items.size() == 1) {
            MediaItem item = items.get(0);
            File file = new File(item.path);
            lines.add(line(context, R.string.details_name, file.getName()));
            lines.add(line(context, R.string.details_type, item.mimeType));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);
            // outWidth stays non-positive when the file is not a decodable picture, for example a
            // video, so no dimensions line is added.
            if (options.outWidth > 0) {
                lines.add(line(context, R.string.details_dimensions, options.outWidth + " x " + options.outHeight));
            }
            // A dateTaken of 0 or less falls back to the file's modification time.
            long date = item.dateTaken > 0 ? item.dateTaken : file.lastModified();
            lines.add(line(context, R.string.details_date, DateFormat.getDateTimeInstance().format(new Date(date))));
            // A location of exactly 0, 0 is treated as none.
            if (item.latitude != 0 || item.longitude != 0) {
                lines.add(line(context, R.string.details_location, item.latitude + ", " + item.longitude));
            }
            lines.add(line(context, R.string.details_path, file.getParent()));
        } else {
            // Nothing selected gives null rather than an empty array.
            return null;
        }
        // For several items the size follows the count at index 1; for one it follows name and
        // type at index 2.
        lines.add(items.size() > 1 ? 1 : 2, line(context, R.string.details_size, Formatter.formatFileSize(context, size)));
        return lines.toArray(new CharSequence[0]);
    }

    private static String line(Context context, int label, String value) {
        return context.getString(label) + ": " + value;
    }
}
