/*
 * Reduces a selection to its only item, if it holds exactly one.
 */
package photo.view.hd.gallery.mediaset;

import java.util.ArrayList;

import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;

public class MediaSelector {
    /** The one selected item, or null when the selection holds none or several. */
    public static MediaItem getSingleItem(ArrayList<MediaGroup> groups) {
        // Every entry counts, nulls included; single keeps the first entry of the last non-empty
        // group. Sizes 0 and 1 give that entry; sizes 1 and 1 give null.
        MediaItem single = null;
        int count = 0;
        if (groups != null) {
            for (MediaGroup group : groups) {
                ArrayList<MediaItem> items = group.getItems();
                count += items.size();
                if (!items.isEmpty()) {
                    single = items.get(0);
                }
            }
        }
        return count == 1 ? single : null;
    }
}
