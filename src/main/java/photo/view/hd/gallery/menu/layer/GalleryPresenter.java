package photo.view.hd.gallery.menu.layer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.activity.MainActivity;
import photo.view.hd.gallery.mediaset.DataSource;
import photo.view.hd.gallery.mediaset.MediaSetManager;
import photo.view.hd.gallery.mediaset.PhotoDataSource;
import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;
import photo.view.hd.gallery.tool.ActionMenuFactory;
import photo.view.hd.gallery.ui.layer.action.ActionItem;

/**
 * Owns the main screen's model: the MediaSetManager and its data source, the mode (0 folders, 1
 * open folder, 3 open folder grouped) and the user's selection.
 */
public class GalleryPresenter implements MediaSetManager.Listener {
    /** Any operation code but delete (0), copy (3) and move (4) reaches DataSource.performOperation. */
    private static final int OP_ROTATE = 5;

    private final MainActivity activity;
    private final DataSource dataSource = new PhotoDataSource();
    private final MediaSetManager manager;
    private final ActionMenuFactory factory;
    /** Selected folders and their selected items; a null list (mode 0) is the whole folder. */
    private final LinkedHashMap<MediaFolder, ArrayList<MediaItem>> selection = new LinkedHashMap<>();
    private int mode;

    public GalleryPresenter(MainActivity activity) {
        this.activity = activity;
        manager = new MediaSetManager(activity, dataSource, this);
        factory = new ActionMenuFactory(this, activity);
    }

    public void start() {
        manager.startThreads();
    }

    public void release() {
        manager.release();
    }

    public MediaSetManager getManager() {
        return manager;
    }

    public ActionMenuFactory getFactory() {
        return factory;
    }

    /** Loads the store's folders again, showing new ones and reloading those whose count changed. */
    public void reload() {
        new Thread(new Runnable() {
            public void run() {
                dataSource.loadMediaSets(manager);
            }
        }).start();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        if (mode == 3) {
            manager.enterSelection();
        } else if (this.mode == 3) {
            manager.exitSelection();
        }
        this.mode = manager.isSelecting() ? 3 : mode;
        refresh();
    }

    /** Opens the folder at index, or goes back to the folders for -1. */
    public void open(int index) {
        if (mode == 3) {
            manager.exitSelection();
        }
        manager.setCurrentIndex(index);
        mode = index == -1 ? 0 : 1;
        cancelSelection();
        refresh();
    }

    public ArrayList<MediaGroup> getSelectedGroups() {
        ArrayList<MediaGroup> groups = new ArrayList<>();
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry : selection.entrySet()) {
            ArrayList<MediaItem> items = entry.getValue();
            groups.add(new MediaGroup(entry.getKey(), items == null ? null : new ArrayList<>(items)));
        }
        return groups;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    /** Selects or unselects a cell: a folder in mode 0, else the item(s) of the cell. */
    public void toggle(MediaFolder cell) {
        if (mode == 0) {
            if (selection.containsKey(cell)) {
                selection.remove(cell);
            } else {
                selection.put(cell, null);
            }
        } else {
            MediaFolder current = manager.getCurrent();
            ArrayList<MediaItem> chosen = selection.get(current);
            if (chosen == null) {
                chosen = new ArrayList<>();
                selection.put(current, chosen);
            }
            boolean all = chosen.containsAll(cell.getItems());
            for (MediaItem item : new ArrayList<>(cell.getItems())) {
                chosen.remove(item);
                if (!all) {
                    chosen.add(item);
                }
            }
            if (chosen.isEmpty()) {
                selection.remove(current);
            }
        }
        activity.onSelectionChanged();
    }

    public boolean isSelected(MediaFolder cell) {
        if (mode == 0) {
            return selection.containsKey(cell);
        }
        ArrayList<MediaItem> chosen = selection.get(manager.getCurrent());
        return chosen != null && chosen.containsAll(cell.getItems());
    }

    public void cancelSelection() {
        selection.clear();
        activity.onSelectionChanged();
    }

    /** The delete item the factory lacks: runOperation's delete on the selection. */
    public ActionItem createDeleteItem() {
        return new ActionItem(activity, R.string.delete, R.drawable.icon_delete_selector, new Runnable() {
            public void run() {
                manager.runOperation(0, getSelectedGroups(), null, false);
                cancelSelection();
                refresh();
            }
        });
    }

    /** The PasteActivity result: copies (3) or moves (4) the selection to path. */
    public void paste(int operation, String path) {
        manager.runOperation(operation, getSelectedGroups(), path, false);
        cancelSelection();
        refresh();
    }

    /** The file operations of the manager. */
    public MediaSetManager getFileOperator() {
        return manager;
    }

    public void refresh() {
        manager.requestRefresh(true);
        activity.update();
    }

    public MainActivity getHudLayer() {
        return activity;
    }

    public void rotate(float degrees) {
        manager.runOperation(OP_ROTATE, getSelectedGroups(), degrees, false);
        refresh();
    }

    @Override
    public void onSetChanged(MediaSetManager setManager) {
        activity.update();
    }

    @Override
    public void onSetUpdated(MediaSetManager setManager, boolean notifyFlag) {
        activity.update();
    }

    @Override
    public void onSetReloaded(MediaSetManager setManager) {
        activity.update();
    }
}
