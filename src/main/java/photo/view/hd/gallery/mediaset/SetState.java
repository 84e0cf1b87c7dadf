/*
 * Keeps a synchronized list of media items and, on demand, splits them into date groups: one per
 * calendar day, or one per month when the span exceeds 31 days. Adding and removing only mark the
 * grouping stale. getItemStates rebuilds it lazily through setSelection. Each rebuild, and each
 * clear, makes a new list, so this class never changes a list after handing it out.
 */
package photo.view.hd.gallery.mediaset;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaItem;

/**
 * The items of one folder grouped by date: by day, or by month when they span more than a month.
 */
public class SetState {
    /**
     * 31 days in milliseconds, 2,678,400,000; the 31L keeps the product in long arithmetic so it
     * does not overflow int.
     */
    private static final long MONTH = 31L * 24 * 3600 * 1000;

    private final ArrayList<MediaItem> items = new ArrayList<>();
    private ArrayList<ItemState> itemStates = new ArrayList<>();
    private long span;
    /**
     * Set only when add or remove really changes the items, and cleared only after a rebuild.
     */
    private boolean regroup;

    public SetState(int type) {
    }

    public synchronized void clear() {
        items.clear();
        itemStates = new ArrayList<>();
    }

    public synchronized void update(long span, int totalCount) {
        this.span = span;
    }

    public synchronized void add(MediaItem item) {
        // A duplicate item is ignored, so it lands in one group only.
        if (!items.contains(item)) {
            items.add(item);
            regroup = true;
        }
    }

    public synchronized void remove(MediaItem item) {
        regroup |= items.remove(item);
    }

    public synchronized ArrayList<ItemState> getItemStates() {
        if (regroup) {
            setSelection(null, true);
        }
        return itemStates;
    }

    /** Groups the items again when regroup is set. */
    public synchronized void setSelection(Object selection, boolean regroup) {
        if (!regroup) {
            return;
        }
        // A span of exactly MONTH still groups by day; a span of 40 days groups by month.
        boolean byMonth = span > MONTH;
        // Keys are formatted in the device's default time zone, and Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat format = new SimpleDateFormat(byMonth ? "yyyyMM" : "yyyyMMdd", Locale.US);
        // Groups keep the order in which each key first appears in items; they are not sorted by
        // date.
        LinkedHashMap<String, ItemState> groups = new LinkedHashMap<>();
        for (MediaItem item : items) {
            String key = format.format(new Date(item.dateTaken));
            ItemState group = groups.get(key);
            if (group == null) {
                // The group's date is that of its first item, which bind later turns into the
                // caption.
                group = new ItemState(item.dateTaken, byMonth);
                groups.put(key, group);
            }
            group.addItem(item);
        }
        itemStates = new ArrayList<>(groups.values());
        this.regroup = false;
    }

    /** One group; its name is the date caption. */
    public static class ItemState extends MediaFolder {
        private final long date;
        private final boolean byMonth;

        ItemState(long date, boolean byMonth) {
            this.date = date;
            this.byMonth = byMonth;
            setTotalCount(0);
        }

        public void bind(Context context) {
            name = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | (byMonth ? DateUtils.FORMAT_NO_MONTH_DAY : 0));
        }

        public int getCount() {
            return getNumItems();
        }
    }
}
