package photo.view.hd.gallery.model;

import java.util.ArrayList;

/**
 * A selected folder and its selected items; null items stand for the whole folder.
 */
public class MediaGroup {
    public MediaFolder set;
    public ArrayList<MediaItem> items;

    public MediaGroup(MediaFolder set, ArrayList<MediaItem> items) {
        this.set = set;
        this.items = items;
    }

    /** The selected items, or the folder's loaded items for a whole-folder group. */
    public ArrayList<MediaItem> getItems() {
        return items != null ? items : set.getItems();
    }
}
