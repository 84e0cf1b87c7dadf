package photo.view.hd.gallery.mediaset;

import java.util.ArrayList;

import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;

/**
 * Feeds a MediaSetManager with folders and items; called on its background threads.
 */
public interface DataSource {
    void loadMediaSets(MediaSetManager manager);

    /** Loads the items at positions from to toExclusive of the folder, newest first. */
    void loadItemsForSet(MediaSetManager manager, MediaFolder set, int from, int toExclusive);

    /** Loads the videos into the Video folder the manager added itself (started). */
    void loadItemsForSets(MediaSetManager manager, ArrayList<MediaFolder> sets, MediaFolder videoSet, int from, int to, boolean started);

    void performOperation(int operation, ArrayList<MediaGroup> groups, Object param);

    void shutdown();
}
