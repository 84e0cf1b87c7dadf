/*
 * Hosts the puzzle image picker: a right-side drawer of folders (SelectMenuPanel), a grid of the
 * current folder (SelectBodyPanel) and a full-screen preview pager over the content view. When the
 * intent action is "action_pick_image", one tap returns that file as the result; otherwise taps
 * collect images into the selection bar, which can be seeded from an "images" string-list extra
 * after video paths are dropped. A content observer on external images debounces changes by 2
 * seconds, then reloads both the grid and the folder list.
 */
package com.prisario.photoeditor.puzzle.select;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.puzzle.PuzzleActivityManager;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.MainHandler;
import com.lb.library.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PuzzleSelectActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {
    /**
     * Mirrors the drawer's drag state so SelectMenuPanel can ignore row taps unless the drawer is
     * idle.
     */
    private int drawerState;
    private DrawerLayout drawerLayout;
    private SelectMenuPanel menuPanel;
    private SelectBodyPanel bodyPanel;
    private PuzzleSelectPager previewPanel;
    private PuzzleProgress loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_select);
        boolean pickMode = "action_pick_image".equals(getIntent().getAction());

        drawerLayout = (DrawerLayout) findViewById(R.id.puzzle_drawer_layout);
        // Locked closed, the drawer cannot be swiped open by the user; it opens only through
        // openDrawer, which the body panel's menu button calls.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerState = DrawerLayout.STATE_IDLE;
        drawerLayout.addDrawerListener(this);
        menuPanel = new SelectMenuPanel(this, findViewById(R.id.puzzle_layout_menu));
        // Starts an asynchronous folder query; the list fills in when it completes.
        menuPanel.loadBuckets();
        bodyPanel = new SelectBodyPanel(this, findViewById(R.id.puzzle_layout_body), pickMode);
        if (!pickMode) {
            // Runs off the main thread because each passed path costs one MediaStore query.
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    final List<String> images = getIntent().getStringArrayListExtra("images");
                    if (images != null && !images.isEmpty()) {
                        List<String> videos = new ArrayList<>();
                        boolean filter = false;
                        // Videos passed in are removed from the initial selection
                        for (String item : images) {
                            // Looks up the exact file path in the Files table to learn its media
                            // type; a path with no row (or a null cursor) is kept as an image.
                            Cursor cursor =
                                    getContentResolver().query(MediaStore.Files.getContentUri("external"),
                                            new String[]{MediaStore.Files.FileColumns.MEDIA_TYPE},
                                            MediaStore.Files.FileColumns.DATA + "=?", new String[]{item}, null);
                            if (cursor != null && cursor.moveToNext()) {
                                int type = cursor.getInt(0);
                                cursor.close();
                                if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                    filter = true;
                                    videos.add(item);
                                }
                            } else if (cursor != null) {
                                cursor.close();
                            }
                        }
                        if (filter) {
                            images.removeAll(videos);
                            ToastUtil.show(PuzzleSelectActivity.this, R.string.has_been_filtered);
                        }
                        // The selection bar is a view, so the filtered list is handed to it on the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getSelectedPanel().addImages(images);
                            }
                        });
                    }
                }
            });
        }
        // Opens on the all-images bucket, so the first grid load has no folder filter.
        bodyPanel.showBucket(ImageBucket.createAll(this));
        previewPanel = new PuzzleSelectPager(this);
        PuzzleActivityManager.register(this);
        // With notifyForDescendants false, only change notifications sent for this exact URI reach
        // mediaObserver.
        getContentResolver().registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false, mediaObserver);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void selectBucket(ImageBucket bucket) {
        closeDrawer();
        bodyPanel.showBucket(bucket);
    }

    /**
     * The pager is laid over android.R.id.content and gets the full current path list, so it can
     * page through the same bucket starting at position.
     */
    public void showPreview(List<String> paths, int position) {
        previewPanel.show((ViewGroup) findViewById(android.R.id.content), paths, position);
    }

    public void returnImagePath(String path) {
        Intent data = new Intent();
        data.setData(Uri.fromFile(new File(path)));
        setResult(RESULT_OK, data);
        finish();
    }

    public PuzzleProgress getLoadingDialog() {
        // Created lazily on first use and then reused by every image load of the body panel.
        if (loadingDialog == null) loadingDialog = new PuzzleProgress(this);
        return loadingDialog;
    }

    public PuzzleSelectBar getSelectedPanel() {
        return bodyPanel.getSelectedPanel();
    }

    @Override
    protected void onDestroy() {
        // A debounced refresh may still be pending; removing it keeps refreshTask from running
        // after the activity is gone, and the observer is unregistered so no new one gets posted.
        MainHandler.get().removeCallbacks(refreshTask);
        getContentResolver().unregisterContentObserver(mediaObserver);
        PuzzleActivityManager.unregister(this);
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    public void returnImageWithBucket(String path) {
        Intent data = new Intent();
        File file = new File(path);
        data.setData(Uri.fromFile(file));
        // The extra is the hash of the lower-cased parent folder path: for /a/B/c.jpg it is
        // "/a/b".hashCode().
        data.putExtra("bucket_id", file.getParent().toLowerCase().hashCode());
        setResult(RESULT_OK, data);
        previewPanel.hide();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the preview first, then an open drawer, and only then finishes the activity.
        if (previewPanel.hide()) return;
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT, true);
            return;
        }
        finish();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Receives STATE_IDLE, STATE_DRAGGING or STATE_SETTLING; getDrawerState exposes the latest
        // one.
        drawerState = newState;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    public int getDrawerState() {
        return drawerState;
    }

    // Media changes are debounced before the lists are reloaded
    private ContentObserver mediaObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // Removing and reposting means a burst of changes gives a single reload 2000 ms after
            // the last change.
            MainHandler.get().removeCallbacks(refreshTask);
            MainHandler.get().postDelayed(refreshTask, 2000L);
        }

    };

    /**
     * Reloads the grid for whatever bucket is current and rebuilds the folder list with fresh
     * counts and covers.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            bodyPanel.reloadImages();
            menuPanel.loadBuckets();
        }

    };

    static {
        // Runs once when the class loads, before any instance inflates layouts that use vector
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
