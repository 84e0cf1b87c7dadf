/*
 * Main gallery screen, wiring a GridView to a GalleryPresenter and the MediaSetManager it owns.
 * The adapter reads counts and cells straight from the manager, while taps, long taps and back
 * presses go to the presenter to open folders or change the selection. Other threads call update()
 * and onSelectionChanged(), which post their work to a main-looper handler. Scrolling reports the
 * visible range to the manager. A "delete_finish" broadcast sends the screen back to the folder
 * list. onCreate sets up views, adapter and listeners before presenter.start(), because the posted
 * tasks use them.
 */
package photo.view.hd.gallery.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.activity.base.BaseActivity;
import photo.view.hd.gallery.mediaset.MediaSelector;
import photo.view.hd.gallery.mediaset.MediaSetManager;
import photo.view.hd.gallery.menu.layer.GalleryPresenter;
import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;
import photo.view.hd.gallery.tool.ActionMenuFactory;
import photo.view.hd.gallery.ui.layer.action.ActionItem;
import photo.view.hd.gallery.ui.layer.toolbar.ToolItem;

/**
 * The gallery's main screen: a grid of the folders, of the open folder's pictures or of their
 * date groups, an action strip for the selection and a toolbar.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

    /**
     * Bound to the main looper, so a Runnable posted from any thread runs where views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GalleryPresenter presenter;
    private MediaSetManager manager;
    private BaseAdapter adapter;
    private GridView grid;
    private TextView title;
    private View actionBar;
    private LinearLayout actions;
    /**
     * Set false in onResume and true in onPause; read only through isPaused().
     */
    private boolean paused;

    /** MediaSetManager's word that the open folder was emptied and dropped: back to the folders. */
    private final BroadcastReceiver folderGone = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // open(-1) is the same call onBackPressed uses to leave an open folder.
            presenter.open(-1);
        }
    };

    /**
     * One shared Runnable; the title shows the open folder's name, or the app name when no folder
     * is open.
     */
    private final Runnable updateTask = new Runnable() {
        public void run() {
            MediaFolder current = manager.getCurrent();
            title.setText(current == null ? getString(R.string.app_name) : current.name);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        title = (TextView) findViewById(R.id.main_title);
        actionBar = findViewById(R.id.main_action_bar);
        actions = (LinearLayout) findViewById(R.id.main_actions);
        grid = (GridView) findViewById(R.id.main_grid);
        presenter = new GalleryPresenter(this);
        manager = presenter.getManager();
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setOnScrollListener(this);

        ActionMenuFactory factory = presenter.getFactory();
        LinearLayout tools = (LinearLayout) findViewById(R.id.main_tools);
        addButton(tools, factory.createEditPhotoItem());
        addButton(tools, factory.createLayoutItem());
        addButton(tools, new ToolItem(this, R.string.slide_show, -1, new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, SlideShowActivity.class));
            }
        }));

        // On API 33 and later the media read permissions are used, below it the storage pair; only
        // the first is checked, and if it is missing both are requested with code 1.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
        // On API 33 and later RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        IntentFilter filter = new IntentFilter("delete_finish");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(folderGone, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(folderGone, filter);
        }
        // Started last, once the grid, adapter, title and action bar exist for the update tasks to
        // touch.
        presenter.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant is checked, matching the single permission checked in onCreate; a
        // grant reloads the media that could not be read before.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            presenter.reload();
        }
    }

    /**
     * Turns an ActionItem into a Button with its icon above the title; a click runs the item's
     * action.
     */
    private void addButton(LinearLayout parent, final ActionItem item) {
        Button button = new Button(this);
        button.setText(item.title);
        button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                item.action.run();
            }
        });
        parent.addView(button);
    }

    /** Shows the action strip for the current selection, or hides it. Safe from any thread. */
    public void onSelectionChanged() {
        handler.post(new Runnable() {
            public void run() {
                // The strip is rebuilt from nothing on each change, so the old buttons must go
                // first or they would pile up.
                actions.removeAllViews();
                actionBar.setVisibility(presenter.hasSelection() ? View.VISIBLE : View.GONE);
                if (presenter.hasSelection()) {
                    ArrayList<MediaGroup> groups = presenter.getSelectedGroups();
                    ActionMenuFactory factory = presenter.getFactory();
                    MediaFolder current = manager.getCurrent();
                    addButton(actions, factory.createDetailsItem());
                    addButton(actions, factory.createMoveItem(groups));
                    addButton(actions, factory.createCopyItem(groups));
                    addButton(actions, presenter.createDeleteItem());
                    // Unfavorite is offered for the items of the open Favorite folder only.
                    boolean inFavorite = presenter.getMode() != 0 && current != null && "Favorite".equals(current.name);
                    addButton(actions, inFavorite ? factory.createUnfavoriteItem(groups) : factory.createFavoriteItem(groups));
                    // getSingleItem is non-null only when the selection holds exactly one item, so
                    // edit, rotate, wallpaper, set-as and map appear for that case alone.
                    if (MediaSelector.getSingleItem(groups) != null) {
                        addButton(actions, factory.createEditItem());
                        addButton(actions, factory.createRotateLeftItem());
                        addButton(actions, factory.createRotateRightItem());
                        addButton(actions, factory.createSetAsWallpaperItem());
                        addButton(actions, factory.createSetAsItem());
                        addButton(actions, factory.createShowOnMapItem());
                    }
                }
                // Redraws the cells so their activated state follows the selection.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Redraws the grid on the main thread. */
    public void update() {
        handler.post(updateTask);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null cells are ignored; with a selection a tap toggles the cell; with no folder open it
        // opens that folder and scrolls to the top; in an open folder without a selection a tap
        // does nothing here.
        MediaFolder cell = manager.getItem(position);
        if (cell == null) {
            return;
        }
        if (presenter.hasSelection()) {
            presenter.toggle(cell);
        } else if (!manager.hasCurrent()) {
            presenter.open(position);
            grid.setSelection(0);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MediaFolder cell = manager.getItem(position);
        if (cell != null) {
            presenter.toggle(cell);
        }
        // Always true, so the long press is consumed and no click follows it.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection, then closes the open folder, and only then leaves the
        // activity.
        if (presenter.hasSelection()) {
            presenter.cancelSelection();
        } else if (manager.hasCurrent()) {
            presenter.open(-1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Passes the last visible index, not the count: first 12 with 20 visible gives 12 to 31.
        manager.updateRange(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * 120: PasteActivity chose where to copy or move the selection. Anything else that returns
     * OK (editor, collage) or 4 (video cut) may have saved new media.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 120) {
            if (resultCode == RESULT_OK && data != null) {
                // A missing operation extra arrives as -1 and a missing path as null; both go to
                // paste as they are.
                presenter.paste(data.getIntExtra("operation", -1), data.getStringExtra("path"));
            }
        } else if (resultCode == RESULT_OK || resultCode == 4) {
            presenter.reload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the presenter is released.
        unregisterReceiver(folderGone);
        presenter.release();
        super.onDestroy();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * getMainHandler and getHandler return the same main-looper handler.
     */
    public Handler getMainHandler() {
        return handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public void showMessage(String message, int durationMs) {
        // Durations over 2000 ms give a long toast: 3000 gives LENGTH_LONG, 0 or 2000 give
        // LENGTH_SHORT.
        Toast.makeText(this, message, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        // Passes 0, so resource messages always show as short toasts.
        showMessage(getString(resId), 0);
    }

    public void showEditMenu() {
        showMenu(R.string.edit, presenter.getFactory().createCollageItem());
    }

    public void showLayoutMenu() {
        showMenu(R.string.layout, presenter.getFactory().createSlideItem(), presenter.getFactory().createGroupItem());
    }

    private void showMenu(int titleRes, final ActionItem... items) {
        // Titles are taken in the order of items, so the dialog's "which" index picks the matching
        // action.
        CharSequence[] titles = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].title;
        }
        new AlertDialog.Builder(this).setTitle(titleRes).setItems(titles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                items[which].action.run();
            }
        }).show();
    }

    /**
     * Folders show cover, name and count, as do the date groups; an open folder shows pictures.
     */
    private class MediaAdapter extends BaseAdapter {
        public int getCount() {
            return manager.getCount();
        }

        public Object getItem(int position) {
            return manager.getItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflates only when no recycled view is offered; the rest of the method resets
                // every field, so a recycled view keeps nothing from its old cell.
                view = getLayoutInflater().inflate(R.layout.item_media, parent, false);
            }
            ImageView cover = (ImageView) view.findViewById(R.id.media_cover);
            TextView name = (TextView) view.findViewById(R.id.media_name);
            TextView count = (TextView) view.findViewById(R.id.media_count);
            // In an open folder the cell is a shared placeholder: read it before the next getItem.
            MediaFolder cell = manager.getItem(position);
            // The cover is the folder's first item; an empty folder or a null cell gives no item.
            MediaItem item = cell == null || cell.getNumItems() == 0 ? null : cell.getItems().get(0);
            // Names and counts appear in the folder list and while selecting, not on the pictures
            // of an open folder.
            boolean labelled = cell != null && (manager.isSelecting() || !manager.hasCurrent());
            name.setText(labelled ? cell.name : null);
            // A total of Integer.MAX_VALUE is shown as no count.
            count.setText(labelled && cell.getTotalCount() < Integer.MAX_VALUE ? String.valueOf(cell.getTotalCount()) : null);
            view.setActivated(cell != null && presenter.isSelected(cell));
            if (item == null) {
                // Clearing stops a recycled view from keeping the cover of the cell it showed
                // before.
                Glide.with(MainActivity.this).clear(cover);
            } else {
                // The orientation is the Glide cache signature, so after a rotation the picture
                // loads again instead of coming from the cached copy.
                Glide.with(MainActivity.this).load(item.path).signature(new ObjectKey(item.orientation)).centerCrop().into(cover);
            }
            return view;
        }
    }
}
