package photo.view.hd.gallery.model;

import java.util.ArrayList;

import photo.view.hd.gallery.mediaset.DataSource;

/**
 * One folder (media store bucket) with the items loaded so far. Not equal-by-value: folders are
 * hash keys while they change.
 */
public class MediaFolder {
    /** The media store BUCKET_ID: the lower-cased directory path's hashCode. */
    public long id;
    public String name = "";
    public String path;
    public boolean isLocal;
    public int numLoaded;
    /** Oldest and newest date of the loaded items, in milliseconds. */
    public long rangeStart;
    public long rangeEnd;
    private boolean changed;

    private final ArrayList<MediaItem> items = new ArrayList<>();
    /** -1 until the folder is counted. */
    private int totalCount = -1;
    /** numLoaded when totalCount was last set. */
    private int countedLoaded;

    public MediaFolder() {
    }

    /** A folder fed by a data source lies on the device. */
    public MediaFolder(DataSource dataSource) {
        isLocal = dataSource != null;
    }

    public void ensureCapacity(int capacity) {
        items.ensureCapacity(capacity);
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public int getNumItems() {
        return items.size();
    }

    /** Integer.MAX_VALUE while not counted, so that the manager loads the folder and learns it. */
    public int getTotalCount() {
        return totalCount < 0 ? Integer.MAX_VALUE : Math.max(totalCount, numLoaded);
    }

    public void setTotalCount(int count) {
        totalCount = count;
        countedLoaded = numLoaded;
    }

    public void addItem(MediaItem item) {
        items.add(item);
        numLoaded = items.size();
        if (item != null) {
            rangeStart = rangeStart == 0 ? item.dateTaken : Math.min(rangeStart, item.dateTaken);
            rangeEnd = Math.max(rangeEnd, item.dateTaken);
        }
    }

    public void removeItem(MediaItem item) {
        items.remove(item);
        numLoaded = items.size();
    }

    /** Drops the loaded items; items attached or removed since the last count still count. */
    public void clear() {
        if (items.size() != countedLoaded) {
            updateCounts();
        }
        items.clear();
        numLoaded = 0;
        countedLoaded = 0;
    }

    public int getType() {
        return 0;
    }

    /** A folder counted empty is gone; one not counted yet is still valid. */
    public boolean isValid() {
        return totalCount != 0;
    }

    /** Adds the items attached or removed since the last count to the total. */
    public void updateCounts() {
        numLoaded = items.size();
        setTotalCount(Math.max(totalCount, 0) + numLoaded - countedLoaded);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
