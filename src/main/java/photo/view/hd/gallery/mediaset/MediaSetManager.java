/*
 * Keeps the ordered list of media folders for a gallery screen and decides, on a background loop,
 * which folders and items stay loaded. startThreads runs a thread that asks the DataSource to load
 * the folders, and the first addSet after that starts the loop in run. Each loop pass re-sorts the
 * list, gives first items to folders near the visible range (or loads more of the open folder),
 * frees folders out of range, builds a filtered folder and reports through the Listener. Callers
 * read through getCount and getItem, whose results depend on currentIndex and selection mode.
 * Copy, move and delete each run on a new thread and take the same monitor as the loop's load
 * work.
 */
package photo.view.hd.gallery.mediaset;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.activity.MainActivity;
import photo.view.hd.gallery.data.filter.MediaFilter;
import photo.view.hd.gallery.data.store.MediaStoreQuery;
import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;
import photo.view.hd.gallery.tool.MediaUtils;
import photo.view.hd.gallery.tool.Range;

/**
 * Implements Runnable so the instance itself is the body of the loop thread created in
 * startThreads.
 */
public final class MediaSetManager implements Runnable {

    private Context context;
    private Listener listener;
    private DataSource dataSource;

    /**
     * Positions on screen, set by updateRange. While browsing, the loop gives folders in this
     * window their first eight items; with a folder open, its end drives how far that folder is
     * loaded.
     */
    private Range visibleRange = new Range();
    /**
     * Wider window derived from visibleRange; on a browsing pass, folders outside it lose their
     * loaded items and their selection state.
     */
    private Range preloadRange = new Range();
    private MediaFilter mediaFilter;
    /**
     * Built by the loop from the open folder's loaded items that match mediaFilter. Null means not
     * built yet, and getCount and getItem then read the open folder itself.
     */
    private MediaFolder filteredSet;
    /**
     * Replaced by a freshly sorted list on every loop pass, so code that locks on this list locks
     * whichever instance it read at that moment.
     */
    private ArrayList<MediaFolder> mediaSets = new ArrayList<>();
    private MediaFolder videoSet;
    /**
     * Set by requestRefresh and passed to onSetUpdated by the next loop pass.
     */
    private boolean notifyFlag;
    private boolean refreshPending = false;
    /**
     * Set by nearly every mutator; the loop does its load and free work only on a pass where this
     * is true and the activity is not paused.
     */
    private boolean changed = false;
    /**
     * One-slot folder reused by getItem to hand out a single item of the open folder; each call
     * overwrites the slot.
     */
    private MediaFolder placeholderSet = new MediaFolder();
    private boolean selecting = false;
    /**
     * True while the media scanner is running; the loop then empties the folder list on each pass.
     */
    private boolean initializing;
    private boolean loading;
    /**
     * Selection state per folder, keyed by folder instance. attachItem creates entries; the loop
     * drops them for folders leaving the preload window or when another folder is open. Guarded by
     * its own lock.
     */
    private HashMap<MediaFolder, SetState> itemStates = new HashMap<>(32);
    /**
     * Position of the open folder in mediaSets, or -1 while browsing the folder list. Several
     * readers reset it to 0 when it points past the end.
     */
    private int currentIndex = -1;
    /** Held while the sets are sorted and while a folder is opened or left, so a sort never reopens a folder just left. */
    private final Object indexLock = new Object();
    /**
     * Created by startThreads but started by the first addSet after that.
     */
    private Thread mediaThread = null;
    private Thread setsThread = null;
    /**
     * Set on the main thread after a copy or move of chosen items; cleared only through
     * setPasteReady.
     */
    private boolean pasteReady = false;
    private boolean deleteDone = false;
    private boolean dirty;
    /**
     * When false, a merge in applyToSet shifts currentIndex up by one.
     */
    private boolean hasFavorite;

    /**
     * Set by run once it has ensured a Video folder; together with a local first folder it keeps
     * that folder from being removed while empty.
     */
    boolean started = false;

    public boolean isPasteReady() {
        return pasteReady;
    }

    public void setPasteReady(boolean pasteReady) {
        this.pasteReady = pasteReady;
    }

    /**
     * Runs on the main thread, so the message and broadcast happen there rather than on the worker
     * threads that send them. 0 follows a copy or move of chosen items; 1 follows an operation on
     * chosen items that left their folder empty.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pasteReady = true;
                    ((MainActivity) context).showMessage(context.getString(R.string.paste_msg_1), 1000);
                    break;

                case 1:
                    deleteDone = true;
                    Intent intent = new Intent();
                    intent.setAction("delete_finish");
                    context.sendBroadcast(intent);
                    break;

            }
            super.handleMessage(msg);
        }
    };

    public void setHasFavorite(boolean hasFavorite){
        this.hasFavorite = hasFavorite;
    }

    /**
     * onSetReloaded is called on the caller's thread before a mode, filter or operation change;
     * onSetUpdated and onSetChanged are called only from the loop thread.
     */
    public interface Listener {
        void onSetChanged(MediaSetManager setManager);

        void onSetUpdated(MediaSetManager setManager, boolean notifyFlag);

        void onSetReloaded(MediaSetManager setManager);
    }

    /**
     * Only stores its arguments; nothing loads until startThreads. placeholderSet gets room for
     * the one slot getItem uses.
     */
    public MediaSetManager(Context context, DataSource dataSource, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.dataSource = dataSource;
        placeholderSet.ensureCapacity(1);
        loading = true;
    }

    /**
     * Shuts down the data source before interrupting the loop thread; each thread stops at its
     * next interrupt check or sleep. Every folder is cleared as well as the list, so folders still
     * referenced elsewhere lose their items too.
     */
    public void release() {
        if (mediaThread != null) {
            dataSource.shutdown();
            mediaThread.interrupt();
            mediaThread = null;
        }

        if (setsThread != null) {
            setsThread.interrupt();
            setsThread = null;
        }

        int n = mediaSets.size();
        for (int i = 0; i < n; ++i) {
            MediaFolder set = mediaSets.get(i);
            set.clear();
        }

        synchronized (mediaSets) {
            mediaSets.clear();
        }

        for (SetState state : itemStates.values()) {
            if (state != null) {
                state.clear();
            }
        }
        itemStates.clear();
        listener = null;
        dataSource = null;
        placeholderSet = null;
    }

    /**
     * An unchanged window returns early, so it does not schedule a pass.
     */
    public void updateRange(int start, int end) {
        if (start == visibleRange.start && end == visibleRange.end)
            return;
        visibleRange.start = start;
        visibleRange.end = end;
        // The preload window is the 48-wide block holding start, widened by 24 on each side: start
        // 100 gives 96 - 24 = 72 to 168; start 10 gives -24 to 72.
        preloadRange.start = start / 48 * 48 - 24;
        preloadRange.end = preloadRange.start + 96;
        changed = true;
    }

    /**
     * Dropping the old filtered folder makes the next pass rebuild it from the open folder; the
     * loop requests the refresh once it builds it.
     */
    public void setFilter(MediaFilter filter) {
        mediaFilter = filter;
        filteredSet = null;

        if (listener != null) {
            listener.onSetReloaded(this);
        }

        changed = true;
    }

    /**
     * Going back to the unfiltered folder needs no rebuild, only a refresh, which is requested
     * only when a listener is attached.
     */
    public void clearFilter() {
        mediaFilter = null;
        filteredSet = null;

        if (listener != null) {
            listener.onSetReloaded(this);
            requestRefresh(true);
        }

        changed = true;
    }

    /**
     * Scans the whole list, so with several folders named Video the last one wins. With none, it
     * returns the folder cached by an earlier call, or null.
     */
    public MediaFolder findVideoSet() {
        MediaFolder mediaFolder = null;
        if (mediaSets != null){
            for (int i = 0; i < mediaSets.size(); i++){
                mediaFolder = mediaSets.get(i);
                if (mediaFolder != null && mediaFolder.name != null && mediaFolder.name.equals("Video")){
                    videoSet = mediaFolder;
                }
            }
        }else {
            return null;
        }

        return videoSet;
    }

    /**
     * Returns the live list; the loop swaps in a new instance on each pass.
     */
    public ArrayList<MediaFolder> getMediaSets() {
        return mediaSets;
    }

    /**
     * An id of -1 is never looked up and yields null. An exception during the scan, such as an
     * index past a list that shrank on another thread, also yields null.
     */
    public MediaFolder findSetById(long id) {
        MediaFolder result = null;
        if(id != -1){
            try{
                int size = mediaSets.size();
                for(int i = 0; i< size; i++){
                    if(mediaSets.get(i).id == id){
                        result = mediaSets.get(i);
                        break;
                    }
                }
            }catch (Exception e){
                return null;
            }

        }
        return result;
    }

    /**
     * Folders with a pinned name go first in the fixed order of sortByOrder; the rest follow in
     * their current relative order. Example: [Trips, Video, Camera, Pets] becomes [Camera, Video,
     * Trips, Pets]. The input list is left unchanged; a new list is returned.
     */
    private ArrayList<MediaFolder> sortSets(ArrayList<MediaFolder> mediaSets) {
        Log.d("sortMediaSet", "sortMediaSet");
        ArrayList<MediaFolder> pinnedSets = new ArrayList<MediaFolder>();
        ArrayList<MediaFolder> otherSets = new ArrayList<MediaFolder>();
        Log.d("addddd", "copyMediaSets==" + otherSets.hashCode() + ", mediaSets===" + mediaSets.hashCode());
        for (int i = 0; i < mediaSets.size(); i++) {
            MediaFolder mediaFolder = mediaSets.get(i);
            // Both the localized camera name and the literal Camera are pinned.
            if (TextUtils.equals(mediaFolder.name, context.getResources().getString(R.string.camera)) || TextUtils.equals(mediaFolder.name, "Camera")) {
                pinnedSets.add(mediaFolder);
            } else if (TextUtils.equals(mediaFolder.name, "Favorite")) {
                pinnedSets.add(mediaFolder);
            } else if (TextUtils.equals(mediaFolder.name, "Collage")) {
                pinnedSets.add(mediaFolder);
            } else if (TextUtils.equals(mediaFolder.name, "Video")) {
                pinnedSets.add(mediaFolder);
            } else if (TextUtils.equals(mediaFolder.name, "Screenshots")) {
                pinnedSets.add(mediaFolder);
            }
            else if (TextUtils.equals(mediaFolder.name, "download")) {
                pinnedSets.add(mediaFolder);
            } else {
                otherSets.add(mediaFolder);
            }
        }
        sortByOrder(pinnedSets);
        pinnedSets.addAll(otherSets);
        return pinnedSets;
    }

    /**
     * Receives only pinned folders, whose names are all keys of this map, so the unboxing in
     * compareFolders never meets a missing key. Collections.sort is stable, so folders of equal
     * rank keep their order. If the localized camera name is Camera itself, the second put gives
     * it rank 1.
     */
    private void sortByOrder(ArrayList<MediaFolder> sets) {
        final HashMap<String, Integer> order = new HashMap<>();
        order.put(context.getResources().getString(R.string.camera), 0);
        order.put("Camera", 1);
        order.put("Favorite", 2);
        order.put("Collage", 3);
        order.put("Video", 4);
        order.put("Screenshots", 5);
        order.put("download", 6);

        Collections.sort(sets, new Comparator<MediaFolder>() {
            @Override
            public int compare(MediaFolder o1, MediaFolder o2) {
                return compareFolders(o1, o2);
            }

            public int compareFolders(MediaFolder f1, MediaFolder f2) {
                if (order.get(f1.name) < order.get(f2.name)) return -1;
                if (order.get(f1.name) > order.get(f2.name)) return 1;
                return 0;
            }
        });
    }

    public MediaFolder getFilteredSet() {
        return filteredSet;
    }

    /**
     * The new folder carries only its id; the caller fills in its name and other fields. The first
     * call after startThreads starts the loop thread.
     */
    public synchronized MediaFolder addSet(long id, DataSource dataSource) {
        MediaFolder set = new MediaFolder(dataSource);
        set.id = id;
        Log.d("jack id", "id===" + id);
        mediaSets.add(set);
        if (mediaThread != null && !mediaThread.isAlive()) {
            mediaThread.start();
        }
        changed = true;
        return set;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Adds the item to the folder on every call, but to the folder's SetState only while
     * attachState is 0, so a second attach leaves one selection entry. The state is created on
     * first use and updated with the loaded-range width and total before each add.
     */
    public void attachItem(MediaItem item, MediaFolder set) {
        if (item == null)
            return;

        item.parentSet = set;

        set.addItem(item);

        synchronized (itemStates) {
            if (item.attachState == 0) {
                SetState state = itemStates.get(set);
                if (state == null) {
                    state = new SetState(set.getType());
                    itemStates.put(set, state);
                }

                state.update(set.rangeEnd - set.rangeStart, set.getTotalCount());
                state.add(item);
                item.attachState = 1;
            }
        }

        changed = true;
    }

    /**
     * attachState is left at 1, so attaching this item again later does not put it back into a
     * SetState.
     */
    public void detachItem(MediaItem item, MediaFolder set) {
        set.removeItem(item);

        synchronized (itemStates) {
            SetState state = itemStates.get(set);
            if (state != null) {
                state.remove(item);
            }
        }

        changed = true;
    }

    /**
     * Only sets flags; the next loop pass calls onSetUpdated once with the latest notifyFlag, so
     * several requests before it collapse into one call.
     */
    public void requestRefresh(boolean notifyFlag) {
        refreshPending = true;
        this.notifyFlag = notifyFlag;
    }

    /**
     * Three cases: browsing (no valid open folder) counts folders; an open folder counts the
     * filtered folder's items if built, else its own; selection mode counts the open folder's
     * SetState entries, or 0 without a folder or state.
     */
    public int getCount() {
        // Resetting to 0 opens the first folder when currentIndex ran past a list that shrank; on
        // an empty list the count below is still 0.
        if (this.currentIndex >= this.mediaSets.size()) {
            this.currentIndex = 0;
        }
        int currentIndex = this.currentIndex;
        ArrayList<MediaFolder> sets = this.mediaSets;
        int currentCount = sets.size();

        if (!selecting) {
            if (currentIndex == -1 || currentIndex >= currentCount)
                currentCount = sets.size();
            else {
                MediaFolder set = filteredSet == null ? sets.get(currentIndex) : filteredSet;
                currentCount = set.getNumItems();
            }
            return currentCount;
        }

        if (currentIndex == -1 || currentIndex >= currentCount) {
            currentCount = 0;
        } else {
            MediaFolder set = sets.get(currentIndex);

            SetState state = itemStates.get(set);
            if (state != null) {
                currentCount = state.getItemStates().size();
            } else {
                currentCount = 0;
            }
        }
        return currentCount;
    }

    /**
     * Mirrors getCount. Browsing returns the folder at index; an open folder returns
     * placeholderSet holding only the item at index, so the result must be used before the next
     * call; selection mode returns the SetState entry after binding it to the context. Indexes
     * past the end give null.
     */
    public MediaFolder getItem(int index) {
        if (index < 0)
            return null;
        if (this.currentIndex >= this.mediaSets.size()) {
            this.currentIndex = 0;
        }
        ArrayList<MediaFolder> sets = this.mediaSets;
        int currentCount = sets.size();
        int currentIndex = this.currentIndex;

        if (!selecting) {
            if (currentIndex == -1 || currentIndex >= currentCount) {
                if (index >= currentCount)
                    return null;

                return this.mediaSets.get(index);
            } else {
                // The slot is created once so that set(0, ...) below has a position to overwrite.
                if (this.placeholderSet.getNumItems() == 0) {
                    this.placeholderSet.addItem(null);
                }

                MediaFolder set = filteredSet == null ? this.mediaSets
                        .get(currentIndex) : filteredSet;
                ArrayList<MediaItem> items = set.getItems();
                if (index >= set.getNumItems())
                    return null;

                ArrayList<MediaItem> subItems = placeholderSet.getItems();
                subItems.set(0, items.get(index));
                return placeholderSet;
            }
        }

        if (currentIndex == -1 || currentIndex >= currentCount) {
            return null;
        } else {
            MediaFolder set = sets.get(currentIndex);

            SetState state = itemStates.get(set);
            if (state == null) {
                return null;
            } else {
                ArrayList<SetState.ItemState> itemStates = state.getItemStates();
                if (itemStates.size() > index) {
                    SetState.ItemState itemState = itemStates.get(index);
                    itemState.bind(context);
                    return itemState;
                } else {
                    return null;
                }
            }
        }
    }

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only creates the loop thread; addSet starts it. The folder thread loads folders once, waits
     * while the media scanner runs, and reloads them if it had to wait.
     */
    public void startThreads() {
        loading = true;

        mediaThread = new Thread(this);

        mediaThread.setName("MediaTask");
        final MediaSetManager manager = this;

        setsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (context == null) return;

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                final DataSource dataSource = manager.dataSource;

                if (dataSource != null) {
                    dataSource.loadMediaSets(manager);
                }

                // Cleared here and set again inside the wait, so it stays true only while a scan
                // is in progress.
                manager.initializing = false;

                // Wait while the media store is still being prepared
                for (; MediaStoreQuery.isMediaScannerScanning(context.getContentResolver()); ) {
                    // An interrupt from release ends the wait; loading then stays true.
                    if (Thread.interrupted()) return;

                    manager.initializing = true;

                    try {
                        if (context == null) return;
                        manager.showToast(context.getResources()
                                .getString(R.string.initializing), Toast.LENGTH_LONG);

                        // Polls the scanner every six seconds, repeating the toast each time.
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                // True only if the wait ran at least once; folders loaded before the scan may have
                // been emptied by the loop meanwhile, so they are loaded again.
                if (manager.initializing) {
                    manager.showToast(context.getResources().getString(
                            R.string.loading_new), Toast.LENGTH_LONG);
                    manager.initializing = false;

                    if (dataSource != null) {
                        dataSource.loadMediaSets(manager);
                    }

                }

                manager.loading = false;
            }
        });

        setsThread.setName("MediaSets");
        setsThread.start();
    }

    private void showToast(String message, int length) {
        showToast(message, length, false);
    }

    /**
     * Skipped while the activity is paused. The toast is posted to the activity's handler because
     * a Toast must be created on a thread with a Looper.
     */
    private void showToast(final String message, final int length, final boolean centerGravity) {
        if (context == null || ((MainActivity) context).isPaused())
            return;

        final Handler handler = ((MainActivity) context).getHandler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context == null)
                    return;
                Toast toast = Toast
                        .makeText(context, message, length);
                if (centerGravity) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }

                toast.show();
            }
        });
    }

    /**
     * Ensures a Video folder exists, then loops until interrupted: sort, deliver a pending
     * refresh, sleep, and, when something changed and the activity is visible, load or free
     * folders and build the filtered folder.
     */
    @Override
    public void run() {
        final DataSource localDataSource = dataSource;
        // Read once, so whether the first folder is local decides for the whole loop if an empty
        // Video folder is kept.
        boolean hasLocal = mediaSets.size() > 0 && mediaSets.get(0).isLocal;

        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < mediaSets.size(); i++) {
            names.add(mediaSets.get(i).name);
        }
        // The Video folder's id is the hash of its lowercased path, the scheme applyToSet uses for
        // destinations, so a later copy there finds this folder. File.getName ignores the trailing
        // slash, giving the name Video.
        if (!names.contains("Video")) {
            final String localPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/DCIM/" + "Video/";
            long setId = localPath.toLowerCase().hashCode();
            MediaFolder videoFolder = findSetById(setId);
            if (videoFolder == null) {
                videoFolder = addSet(setId, getDataSource());
                videoFolder.name = new File(localPath).getName();
            }
            // Set even when a folder with that id already existed.
            started = true;
        }

        // The first sleep is 10 ms; later passes default to 300 ms, cut to 100 ms after a pass
        // that gave a folder its first items.
        int retryDelay = 10; // In milliseconds

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (localDataSource != null) {
            while (!Thread.interrupted()) {
                Log.d("hasFavorite", "hasFavorite===" + hasFavorite + ", names==" + names.toString());
                try {
                    // Every pass sorts into a new list and replaces mediaSets with it, so a list
                    // obtained earlier from getMediaSets is the previous instance. addSet takes the
                    // same lock, so a folder added meanwhile is not lost with the old list. The open
                    // folder stays open where the sort puts it (e.g. after a new Favorite folder).
                    ArrayList<MediaFolder> copy = new ArrayList<MediaFolder>();
                    synchronized (this) {
                        copy.addAll(mediaSets);
                        if (copy.size() > 0) {
                            synchronized (indexLock) {
                                MediaFolder current = getCurrent();
                                mediaSets = sortSets(copy);
                                // indexOf gives -1 if the open folder is no longer in the list,
                                // which returns to the folder list.
                                if (current != null) currentIndex = mediaSets.indexOf(current);
                            }
                        }
                    }
                    if (refreshPending) {
                        refreshPending = false;

                        if (listener != null) {
                            listener.onSetUpdated(this, notifyFlag);
                        }

                        Thread.sleep(retryDelay); // Retry soon.
                    } else if (initializing) {
                        // While the scanner runs each pass empties the list; the folder thread
                        // reloads it once scanning ends.
                        synchronized (mediaSets) {
                            mediaSets.clear();
                        }
                        Thread.sleep(retryDelay); // Retry soon.
                    } else {
                        Thread.sleep(retryDelay); // Retry soon.
                    }
                    retryDelay = 300;

                    // changed is cleared before the work, so anything that sets it during this
                    // pass, such as attachItem or removeSet, schedules another pass. While the
                    // activity is paused the flag stays set until it resumes.
                    if (changed) {
                        if (!((MainActivity) context).isPaused()) {
                            changed = false;
                            ArrayList<MediaFolder> sets = this.mediaSets;
                            // applyToSet and deleteSet hold this lock too: a pass never loads a
                            // folder while a move or delete has taken some of its items but not all.
                            synchronized (this) {
                            // Within this block sets and mediaSets are one instance: only this
                            // thread replaces mediaSets, and it does so under the lock just taken.
                            synchronized (sets) {
                                if (this.currentIndex >= this.mediaSets.size()) {
                                    this.currentIndex = 0;
                                }

                                int index = this.currentIndex;

                                // After the clamp only an empty list still fails this check; it is
                                // then treated as browsing.
                                if (index >= sets.size())
                                    index = -1;

                                // Preload sets
                                if (index == -1) {
                                    // Browsing: visible folders come first. allowPreload lets at
                                    // most one folder receive its first eight items per pass.
                                    int count = sets.size();
                                    retryDelay = 300;
                                    boolean allowPreload = true;
                                    Range range = visibleRange;
                                    for (int i = 0; i < count; ++i) {
                                        if (i >= range.start && i <= range.end && allowPreload) {
                                            Log.d("mediaTask", "size111==" + i);
                                            MediaFolder set = sets.get(i);
                                            int numLoaded = set.numLoaded;
                                            int total = set.getTotalCount();
                                            if (numLoaded < total) {
                                                // Only folders not fully loaded and holding fewer
                                                // than eight items are topped up; loadItemsForSets
                                                // also receives the whole list and the Video folder.
                                                if (numLoaded < 8) {
                                                    localDataSource.loadItemsForSet(this, set, numLoaded, 8);
                                                    localDataSource.loadItemsForSets(this, mediaSets, findVideoSet(), 0, 8, started);
                                                    // A folder still empty after loading is removed and
                                                    // the scan of the visible range ends. The Video
                                                    // folder added by this loop is kept while hasLocal
                                                    // and started hold, and the scan ends there too.
                                                    if (set.getTotalCount() == 0) {
                                                        if (hasLocal) {
                                                            if (set.name.equals("Video")) {
                                                                if (started) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        Log.d("jajaja", "name111==" + set.name);
                                                        sets.remove(set);
                                                        break;
                                                    }
                                                    if (listener != null) {
                                                        listener.onSetUpdated(this, false);
                                                    }
                                                    allowPreload = false;
                                                    retryDelay = 100;
                                                }
                                            }
                                            // Invalid folders are removed the same way, with the
                                            // same exception for the Video folder.
                                            if (!set.isValid()) {
                                                if (!(hasLocal && set.name.equals("Video") && started)) {
                                                    sets.remove(set);
                                                    if (listener != null) {
                                                        listener.onSetUpdated(this, false);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Recounted because the first loop may have removed a folder.
                                    count = sets.size();
                                    Range preload = preloadRange;
                                    // Folders inside the wider window may get their first items if
                                    // no visible folder did this pass. Folders outside it lose
                                    // their SetState, except the kept Video folder, and all loaded
                                    // items; with window -24 to 72, a folder at position 80 is
                                    // freed.
                                    for (int i = 0; i < count; ++i) {
                                        MediaFolder set = sets.get(i);
                                        if (i >= preload.start && i <= preload.end) {
                                            if (allowPreload) {
                                                int numLoaded = set.numLoaded;
                                                int total = set.getTotalCount();
                                                if (numLoaded < total) {
                                                    if (numLoaded < 8) {
                                                        localDataSource.loadItemsForSet(this, set, numLoaded, 8);
                                                        if (set.getTotalCount() == 0) {
                                                            if (hasLocal) {
                                                                if (set.name.equals("Video")) {
                                                                    if (started) {
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            sets.remove(set);
                                                            Log.d("jajaja", "name333==" + set.name);

                                                            break;
                                                        }

                                                        if (listener != null) {
                                                            listener.onSetUpdated(this, false);
                                                        }
                                                        allowPreload = false;
                                                        retryDelay = 100;
                                                    }
                                                }
                                            }
                                        } else if (i < preload.start || i > preload.end) {
                                            synchronized (itemStates) {
                                            SetState state = itemStates.get(set);
                                            if (state != null) {
                                                if (!(hasLocal && set.name.equals("Video") && started)) {
                                                    state.clear();
                                                    Log.d("jajaja", "name444==" + set.name);
                                                    itemStates.remove(set);
                                                }
                                            }
                                            }

                                            if (set.getNumItems() != 0) {
                                                set.clear();
                                            }
                                        }
                                    }
                                }

                                // Open folder: every other folder loses its state and items, so
                                // only the open folder's items stay in memory.
                                if (index != -1) {
                                    int count = mediaSets.size();
                                    for (int i = 0; i < count; ++i) {
                                        if (i != index) {
                                            MediaFolder set = sets.get(i);
                                            synchronized (itemStates) {
                                            SetState state = itemStates
                                                    .get(set);
                                            if (state != null) {
                                                state.clear();
                                                itemStates.remove(set);
                                            }
                                            }

                                            if (set.getNumItems() != 0) {
                                                set.clear();
                                            }
                                        }
                                    }

                                    int numLoaded = sets.get(index).numLoaded;
                                    int endIndex = visibleRange.end;
                                    // In selection mode the sum of the entries' item counts
                                    // replaces the visible end as the load target.
                                    if (selecting && itemStates != null) {
                                        SetState state = itemStates.get(sets.get(index));
                                        if (state != null) {
                                            ArrayList<SetState.ItemState> items = state.getItemStates();
                                            int total = 0;
                                            for (int i = 0, size = items.size(); i < size; ++i) {
                                                SetState.ItemState item = items.get(i);
                                                total += item.getCount();
                                            }
                                            endIndex = total;
                                        } else {
                                            endIndex = 0;
                                        }
                                    }

                                    int nextLoadCount = 60;
                                    // Rounded up to the next multiple of 60, strictly beyond: end
                                    // 75 gives 120, end 120 gives 180, end 0 gives 60.
                                    endIndex = (endIndex / nextLoadCount) * nextLoadCount + nextLoadCount;

                                    MediaFolder set = sets.get(index);
                                    // Items from numLoaded up to endIndex are requested. Listeners
                                    // hear of it when the load emptied the folder or changed
                                    // numLoaded.
                                    if (numLoaded < set.getTotalCount()) {
                                        localDataSource.loadItemsForSet(this, set, numLoaded, endIndex);
                                        if (set.getTotalCount() == 0) {
                                            Log.d("jajaja", "name666==" + set.name);
                                            sets.remove(set);
                                            if (listener != null) listener.onSetUpdated(this, false);
                                        }

                                        if (numLoaded != set.numLoaded
                                                && listener != null) {
                                            listener.onSetUpdated(this, false);
                                        }
                                    }
                                }

                                // Read once so a setFilter from another thread during this pass
                                // cannot mix two filters.
                                MediaFilter filter = mediaFilter;

                                // Built once per filter from items already loaded, so later loads
                                // into the open folder do not reach it until setFilter runs again.
                                // While browsing nothing is built, but a refresh is still
                                // requested on each such pass.
                                if (filter != null && filteredSet == null) {
                                    if (index != -1) {
                                        MediaFolder set = sets.get(index);
                                        ArrayList<MediaItem> items = set
                                                .getItems();
                                        int count = set.getNumItems();
                                        MediaFolder newSet = new MediaFolder();
                                        newSet.ensureCapacity(count);
                                        filteredSet = newSet;
                                        for (int i = 0; i < count; i++) {
                                            MediaItem item = items.get(i);
                                            if (filter.matches(item)) {
                                                newSet.addItem(item);
                                            }
                                        }
                                        newSet.updateCounts();
                                        newSet.setChanged(true);
                                    }
                                    requestRefresh(true);
                                }

                            }
                            }
                            // Sent after every processed pass, even one that loaded nothing.
                            if (listener != null) {
                                listener.onSetChanged(this);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Pass -1 to go back to the folder list. Leaving a folder other than the first clears it when
     * it holds no items. A refresh and a change are flagged so the loop loads for the new mode.
     */
    public void setCurrentIndex(int index) {
        if (listener != null) {
            listener.onSetReloaded(this);
        }

        if (this.currentIndex >= mediaSets.size()) {
            this.currentIndex = 0;
        }

        if (this.currentIndex > 0 && index == -1) {
            if (index < mediaSets.size()) {
                if (this.currentIndex >= 0 && this.currentIndex < mediaSets.size()) {
                    MediaFolder mediaFolder = mediaSets.get(this.currentIndex);
                    if (mediaFolder.getNumItems() == 0) {
                        mediaFolder.clear();
                    }
                }
            }
        }
        synchronized (indexLock) {
            this.currentIndex = index;
        }

        requestRefresh(true);
        changed = true;
    }

    /**
     * True only when the folder at index has loaded items and its first item's id is not -1; an
     * out-of-range index or an empty folder gives false.
     */
    public boolean hasRealId(int index) {
        if (index < mediaSets.size() && index >= 0) {
            MediaFolder set = mediaSets.get(index);
            if (set.getNumItems() > 0) {
                MediaItem item = set.getItems().get(0);
                return item.id != -1;
            }
        }
        return false;
    }

    /**
     * Checks only for -1, so an index past the end still counts as open.
     */
    public boolean hasCurrent() {
        return currentIndex != -1;
    }

    /**
     * Listeners and the loop are notified only if selection mode was on.
     */
    public boolean exitSelection() {
        boolean handled = cancelSelection();

        if (handled) {
            if (listener != null) {
                listener.onSetReloaded(this);
            }

            requestRefresh(true);
            changed = true;
        }
        return handled;
    }

    private boolean cancelSelection() {
        if (selecting) {
            selecting = false;
            changed = true;
            return true;
        }
        return false;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Returns null for -1 or an index past the end without resetting currentIndex, unlike getCount
     * and getItem.
     */
    public MediaFolder getCurrent() {
        MediaFolder mediaFolder = null;
        if (currentIndex != -1 && currentIndex < mediaSets.size()) {
            mediaFolder = mediaSets.get(currentIndex);
        }
        return mediaFolder;
    }

    /**
     * With a folder open but no SetState for it, returns without entering selection mode, though
     * onSetReloaded has already fired. Otherwise the state's selection is reset under the
     * itemStates lock. With no folder open, selection mode is entered directly.
     */
    public void enterSelection() {
        if (listener != null) {
            listener.onSetReloaded(this);
        }

        MediaFolder current = currentIndex != -1 && currentIndex < mediaSets.size() ? mediaSets.get(currentIndex) : null;

        if (current != null) {
            synchronized (itemStates) {
                SetState state = itemStates.get(current);
                if (state == null) {
                    return;
                }
                state.setSelection(null, true);
            }
        }

        selecting = true;
        changed = true;

        requestRefresh(true);
    }

    /**
     * The target goes to slot 0. The old first set takes the target's former slot and is bubbled
     * down to slot 1, so the other sets keep their order. For [A, B, C, D], moving C gives [C, B,
     * A, D], then [C, A, B, D]. A set not in the list is inserted before the others; an empty list
     * just receives the set.
     */
    public void moveToFront(MediaFolder setFrontMost) {
        ArrayList<MediaFolder> sets = this.mediaSets;
        int count = sets.size();
        if (count == 0) {
            sets.add(setFrontMost);
            return;
        }

        MediaFolder oldFirst = sets.get(0);
        if (oldFirst == setFrontMost)
            return;

        sets.set(0, setFrontMost);
        int foundAt = -1;
        // Starts at 1 because slot 0 already holds the target; matching is by reference.
        for (int i = 1; i < count; ++i) {
            MediaFolder folder = sets.get(i);
            if (folder == setFrontMost) {
                sets.set(i, oldFirst);
                foundAt = i;
                break;
            }
        }

        if (foundAt != -1) {
            for (int i = foundAt; i > 1; --i) {
                MediaFolder folder = sets.get(i);
                sets.set(i, sets.get(i - 1));
                sets.set(i - 1, folder);
            }
        } else {
            sets.add(1, oldFirst);
        }

        // Reached only when the order changed; both early returns leave changed as it was.
        changed = true;
    }

    /**
     * Synchronized like addSet. The new folder takes the slot, name, path and local flag of the
     * first folder with the same id; with no match it is returned without being added to the list.
     */
    public synchronized MediaFolder replaceSet(long id, DataSource source) {
        MediaFolder replaceSet = new MediaFolder(source);
        replaceSet.id = id;

        ArrayList<MediaFolder> sets = this.mediaSets;
        for (int i = 0, count = sets.size(); i < count; ++i) {
            MediaFolder set = sets.get(i);
            if (set.id == id) {
                replaceSet.name = set.name;
                replaceSet.path = set.path;
                replaceSet.isLocal = set.isLocal;
                sets.set(i, replaceSet);
                break;
            }
        }

        changed = true;

        return replaceSet;
    }

    public void setDirty(boolean value) {
        this.dirty = value;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Same result as getCurrent.
     */
    public MediaFolder getCurrentSet() {

        if (currentIndex == -1)
            return null;
        else {
            if (currentIndex >= mediaSets.size()) {
                return null;
            } else {
                return mediaSets.get(currentIndex);
            }
        }
    }

    /**
     * Operation 0 deletes, 3 copies and 4 moves each group, to the path given in param; any other
     * code is passed to the data source unchanged. The group list is copied so the caller may
     * change it afterwards, and each call runs on a new thread.
     */
    public void runOperation(final int operation, final ArrayList<MediaGroup> groups, final Object param, final boolean mergeOperation) {

        final ArrayList<MediaGroup> copy = new ArrayList<MediaGroup>(groups);

        if (operation == 0 || operation == 4 || operation == 3) {
            if (listener != null) {
                listener.onSetReloaded(MediaSetManager.this);
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (operation == 0) {
                    for (MediaGroup mediaGroup : copy) {
                        MediaSetManager.this.deleteSet(mediaGroup);
                    }

                    MediaSetManager.this.requestRefresh(true);
                    MediaSetManager.this.changed = true;
                } else if (operation == 3) {
                    for (MediaGroup mediaGroup : copy) {
                        MediaSetManager.this.applyToSet(context.getContentResolver(), mediaGroup, (String) param, false, mergeOperation);
                    }

                    MediaSetManager.this.requestRefresh(true);
                    MediaSetManager.this.changed = true;
                } else if (operation == 4) {
                    for (MediaGroup mediaGroup : copy) {
                        MediaSetManager.this.applyToSet(context.getContentResolver(), mediaGroup, (String) param, true, mergeOperation);
                    }

                    MediaSetManager.this.requestRefresh(true);
                    MediaSetManager.this.changed = true;
                } else {
                    // Other codes run in the data source on this thread, with no refresh requested
                    // here.
                    MediaSetManager.this.dataSource.performOperation(operation, copy, param);
                }
            }
        });

        thread.setName("Operation " + operation);
        thread.start();
    }

    /**
     * A null item list means the whole source folder; otherwise only the listed items. Each item
     * MediaUtils.canTransfer accepts is transferred, after being detached from the source on a
     * move, and the returned item is attached to the destination.
     */
    private synchronized void applyToSet(ContentResolver resolver, MediaGroup mediaGroup, String to, boolean isMove, boolean mergeOperation) {

        MediaFolder sourceSet = mediaGroup.set;
        ArrayList<MediaItem> mediaItems = mediaGroup.items;

        // Destination id is the hash of the lowercased path, the scheme run uses for the Video
        // folder; a missing destination is created and named after the last path segment.
        long id = to.toLowerCase().hashCode();
        MediaFolder destSet = findSetById(id);
        if (destSet == null) {
            destSet = addSet(id, getDataSource());
            destSet.name = new File(to).getName();
        }
        // Looked up without the itemStates lock; either may be null, and then only the folders are
        // updated.
        SetState state = itemStates.get(sourceSet);
        SetState destState = itemStates.get(destSet);
        if (sourceSet != null && mediaItems == null) {
            List<MediaItem> items = sourceSet.getItems();
            if (items != null) {
                // Iterates a copy so the source list can change while looping.
                ArrayList<MediaItem> tempItems = new ArrayList<MediaItem>(items);
                for (MediaItem item : tempItems) {
                    if (MediaUtils.canTransfer(item, to, isMove)) {
                        // remove the item from its source set
                        if (isMove) {
                            detachItem(item, sourceSet);
                            if (state != null) {
                                state.remove(item);
                            }
                        }
                        MediaItem transferred = MediaUtils.transfer(resolver, item, to, isMove);
                        transferred.parentSet = destSet;
                        attachItem(transferred, destSet);
                        if (destState != null) {
                            destState.add(transferred);
                        }
                    }
                }

                // The source leaves the list once its live item list is empty; counts are
                // refreshed either way.
                if (items.isEmpty()) {
                    removeSet(sourceSet);
                }
                sourceSet.updateCounts();
                sourceSet.setChanged(true);
                destSet.updateCounts();
                destSet.setChanged(true);
            }
        } else if (sourceSet != null) {
            MediaFolder sourceMediaFolder = sourceSet;

            // Resolves the folder with the same id in the current list, which may be a different
            // instance from the group's after replaceSet; the group's folder is used if none
            // matches.
            for(int i = 0,count = mediaSets.size();i<count;++i){
                MediaFolder folder = mediaSets.get(i);
                if(folder.id == sourceSet.id){
                    sourceMediaFolder = folder;
                    break;
                }
            }

            ArrayList<MediaItem> tempItems = new ArrayList<MediaItem>(mediaItems);
            for (MediaItem item : tempItems) {
                if (MediaUtils.canTransfer(item, to, isMove)) {
                    // remove the item from its source set
                    if (isMove) {
                        sourceMediaFolder.getItems().remove(item);
                        detachItem(item, sourceSet);
                        if (state != null) {
                            state.remove(item);
                        }
                    }
                    MediaItem transferred = MediaUtils.transfer(resolver, item, to, isMove);
                    transferred.parentSet = destSet;
                    attachItem(transferred, destSet);
                    if (destState != null) {
                        destState.add(transferred);
                    }
                }

            }

            // An empty source is removed and message 1 sends the delete_finish broadcast; message
            // 0 below is sent either way.
            if (sourceMediaFolder.getItems().isEmpty()) {
                removeSet(sourceSet);
                handler.sendEmptyMessage(1);
            } else {
                // For merge operations without a favorite folder, currentIndex moves up by one
                // when it sits at or after the Favorite folder's position, or 1 when none is found.
                if (mergeOperation) {
                    // Example: Favorite at 2 and currentIndex 3 gives 4; no Favorite folder and
                    // currentIndex 1 gives 2; currentIndex -1 or 0 stays.
                    int favoriteIndex = 1;
                    for (MediaFolder other : mediaSets) {
                        String n = other.name;
                        if (n != null) {

                            if (n.equals("Favorite")) {
                                favoriteIndex = mediaSets.indexOf(other);
                                break;
                            }
                        }

                    }
                    if(!hasFavorite){
                        if (currentIndex >= favoriteIndex) {
                            ++currentIndex;
                        }
                    }
                }
            }
            sourceSet.updateCounts();
            sourceSet.setChanged(true);
            destSet.updateCounts();
            destSet.setChanged(true);
            // The main thread then marks paste as ready and shows the paste message.
            handler.sendEmptyMessage(0);


        }
    }

    /**
     * Same two modes as applyToSet. Only items whose content URI passes isRealPath are deleted
     * through the ContentResolver and taken out of the folder; other items stay, so their folder
     * is kept.
     */
    private synchronized void deleteSet(MediaGroup mediaGroup) {
        MediaFolder sourceSet = mediaGroup.set;

        ArrayList<MediaItem> mediaItems = mediaGroup.items;
        SetState state = itemStates.get(sourceSet);

        if (sourceSet != null && mediaItems == null) {
            List<MediaItem> items = sourceSet.getItems();
            if (items != null) {

                ArrayList<MediaItem> tempItems = new ArrayList<MediaItem>(items);
                for (MediaItem item : tempItems) {
                    if(item != null){
                        if(item.contentUri != null&&isRealPath(item.contentUri)){
                            context.getContentResolver().delete(Uri.parse(item.contentUri), null, null);
                            detachItem(item, sourceSet);
                            items.remove(item);

                            if (state != null) {
                                state.remove(item);
                            }
                        }
                    }
                }

                // Unlike the chosen-items branch, emptying a whole folder sends no message.
                if (items.isEmpty()) {
                    removeSet(sourceSet);
                }

                sourceSet.updateCounts();
                sourceSet.setChanged(true);
            }
        } else if (sourceSet != null) {
            MediaFolder sourceMediaFolder = sourceSet;

            for(int i = 0,count = mediaSets.size();i<count;++i){
                MediaFolder folder = mediaSets.get(i);
                if(folder.id == sourceSet.id){
                    sourceMediaFolder = folder;
                    break;
                }
            }

            ArrayList<MediaItem> tempItems = new ArrayList<MediaItem>(mediaItems);
            for (MediaItem item : tempItems) {
                if(item != null){
                    if(item.contentUri != null&&isRealPath(item.contentUri)){
                        context.getContentResolver().delete(Uri.parse(item.contentUri), null, null);
                        detachItem(item, sourceSet);
                        sourceMediaFolder.getItems().remove(item);
                        if (state != null) {
                            state.remove(item);
                        }
                    }
                }
            }

            if (sourceMediaFolder.getItems().isEmpty()) {
                removeSet(sourceSet);
                // Broadcasts delete_finish from the main thread.
                handler.sendEmptyMessage(1);
            }

            sourceSet.updateCounts();
            sourceSet.setChanged(true);

        }
    }

    /**
     * Locks the list instance it reads, as release and the loop do for structural changes to that
     * instance.
     */
    public void removeSet(MediaFolder mediaFolder) {
        synchronized (mediaSets) {
            mediaSets.remove(mediaFolder);
        }
        changed = true;
    }

    private boolean isRealPath(String path) {
        boolean result = false;
        String[] segments = path.split("/");
        String lastSegment = segments[segments.length - 1];
        if (!lastSegment.equals("-1")) {
            result = true;
        }
        return result;

    }
}
