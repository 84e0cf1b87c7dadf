/*
 * Hosts the puzzle editor. It turns the selected images from the launching intent into PuzzleItem
 * objects and shows them through one PuzzleLayout, which is either a template panel or a free
 * editor page. Switching layouts stores the outgoing layout's state in PuzzleActivityManager under
 * its class name and restores whatever was stored for the incoming one. Image replacement goes
 * through PuzzleSelectActivity and comes back in onActivityResult, which hands the path to the
 * current layout. Saving renders the layout to a bitmap, writes it on a background executor and
 * then opens the share screen with the written file.
 */
package com.prisario.photoeditor.puzzle.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.download.DownloadManager;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.puzzle.PuzzleActivityManager;
import com.prisario.photoeditor.puzzle.editor.free.FreeEditorPage;
import com.prisario.photoeditor.puzzle.editor.free.TemplateLoader;
import com.prisario.photoeditor.puzzle.editor.template.TemplatePanel;
import com.prisario.photoeditor.puzzle.select.PuzzleProgress;
import com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity;
import com.prisario.photoeditor.puzzle.select.SelectImage;
import com.prisario.photoeditor.puzzle.share.PuzzleShareActivity;
import com.lb.library.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PuzzleActivity extends AppCompatActivity implements View.OnClickListener {

    private View saveButton;
    private ViewGroup container;

    /**
     * The template panel gets this list by reference. The free editor page gets a separate list
     * built by getFilledItems, so later changes here reach only the template panel directly.
     */
    private final ArrayList<PuzzleItem> items = new ArrayList<>();
    private PuzzleLayout layout;
    private PuzzlePreferences preferences;
    private PuzzleProgress savingDialog;

    private float saveScale;

    /**
     * Image chosen for replacement in pickImage. It is held until the request-code-1 result
     * arrives and is cleared afterwards whatever the result.
     */
    private SelectImage pendingImage;

    static {
        // Lets vector drawables be inflated from resources through the support library; this is
        // set once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ArrayList<SelectImage> images = intent.getParcelableArrayListExtra("images");

        // Every later step needs at least one image. With none, setup stops here and no content
        // view or layout is created.
        if (images == null || images.isEmpty()) {
            return;
        }
        // Defaults to 1.0 when the extra is absent; it is exposed through getSaveScale.
        saveScale = intent.getFloatExtra("save_image_scale", 1.0f);
        this.preferences = new PuzzlePreferences(this);
        // Resets the free-editor skin to the icon path for index 0 on every launch.
        getPreferences().setFreeSkin(TemplateLoader.freeIconPath(0));

        items.clear();
        for (int i = 0; i < images.size(); i++) {
            PuzzleItem item = new PuzzleItem(this, images.get(i));
            this.items.add(item);
        }

        this.setContentView(R.layout.activity_puzzle_editor);
        this.container = (ViewGroup) findViewById(R.id.puzzle_editor_container);
        this.saveButton = findViewById(R.id.puzzle_save);
        this.saveButton.setOnClickListener(this);
        findViewById(R.id.puzzle_back).setOnClickListener(this);

        // The stored tag picks the starting layout, so the editor reopens in the mode last chosen.
        switchLayout(preferences.getPuzzleTag());

        PuzzleActivityManager.register(this);
    }

    public PuzzleProgress getSavingDialog() {
        if (this.savingDialog == null) {
            this.savingDialog = new PuzzleProgress(this);
        }
        return savingDialog;
    }

    public void switchLayout(int tag) {
        // Tag 0 builds a TemplatePanel over all items, and any other value builds a FreeEditorPage
        // over the items before the first copy. The tag is stored and the current layout's state
        // is saved before the layout is replaced. On the first call the layout is still null, so
        // nothing is saved.
        boolean isTemplate = tag == 0;

        preferences.setPuzzleTag(tag);
        saveLayoutState();

        if (isTemplate) {
            layout = new TemplatePanel(this, items);
        } else {
            layout = new FreeEditorPage(this, getFilledItems());
        }

        layout.attachTo(container);
        // Runs on the freshly built layout after attachTo, using the state stored under that
        // layout class's simple name.
        restoreLayoutState();
    }

    private void saveLayoutState() {
        if (this.layout != null) {
            // Keyed by simple class name, so each layout kind keeps one slot, and a later instance
            // of the same class reads it back in restoreLayoutState.
            PuzzleActivityManager.putValue(layout.getClass().getSimpleName(), layout.saveState());
        }
    }

    private void restoreLayoutState() {
        if (this.layout != null) {
            Object value = PuzzleActivityManager.getValue(layout.getClass().getSimpleName());
            if (value != null) {
                layout.restoreState(value);
            }
        }
    }

    // Items up to the first duplicated one
    private List<PuzzleItem> getFilledItems() {
        // Example: items [A, B, copy of A, C] give [A, B]. Stopping at the first copy drops
        // everything after it, not just the copies, and if the first item is a copy the result is
        // empty.
        List<PuzzleItem> result = new ArrayList<>();
        for (PuzzleItem item : items) {
            if (item.isCopy()) {
                break;
            }
            result.add(item);
        }
        return result;
    }

    public PuzzlePreferences getPreferences() {
        return preferences;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.puzzle_back) {
            onBackPressed();
        } else if (view.getId() == R.id.puzzle_save) {
            saveImage();
        }
    }

    public void saveImage() {
        if (items.isEmpty()) {
            return;
        }
        // Refuses to render when getAvailableStorage reports 50,000,000 or less, before any bitmap
        // memory is spent.
        if (PhotoEditorUtils.getAvailableStorage() <= 50000000L) {
            ToastUtil.showLong(this, R.string.space_is_running_out_of);
            return;
        }
        Bitmap rendered = null;
        // Out-of-memory and null-pointer failures during rendering leave rendered null, so they
        // end in the failure toast instead of a crash.
        try {
            rendered = layout.createBitmap();
        } catch (OutOfMemoryError | NullPointerException e) {
            e.printStackTrace();
        }
        if (rendered == null) {
            ToastUtil.show(this, R.string.photoeditor_saving_failure);
            return;
        }
        // When the intent is missing or lacks save_dir, null is passed to BitmapSaveTask as is.
        String saveDir = getIntent() != null ? getIntent().getStringExtra("save_dir") : null;
        BitmapSaveTask saveTask = new BitmapSaveTask(getApplicationContext(), rendered,
                saveDir);
        saveTask.setCallback(new BitmapSaveTask.OnSaveListener() {

            @Override
            public void onStart() {
                // The save button stays disabled and the progress dialog stays up between onStart
                // and onFinish, so the button cannot start a second save in that time.
                setSaveEnabled(false);
                getSavingDialog().show();
            }

            @Override
            public void onFinish(String filePath) {
                setSaveEnabled(true);
                getSavingDialog().dismiss();
                // With a null path only the button and the dialog are restored; no success toast
                // or share screen follows.
                if (filePath != null) {
                    try {
                        ToastUtil.show(PuzzleActivity.this, R.string.puzzle_save_success);
                        PuzzleShareActivity.start(PuzzleActivity.this, filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // Each save creates a new cached thread pool to run its task.
        saveTask.executeOnExecutor(Executors.newCachedThreadPool());

    }

    public void pickImage(SelectImage image) {
        // Request code 1 ties the result to this item's image; pickBackgroundImage uses code 2
        // with the same picker action.
        this.pendingImage = image;
        Intent intent = new Intent(this, PuzzleSelectActivity.class);
        intent.setAction("action_pick_image");
        startActivityForResult(intent, 1);
    }

    public void pickBackgroundImage() {
        Intent intent = new Intent(this, PuzzleSelectActivity.class);
        intent.setAction("action_pick_image");
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 updates the pending image. Code 2, started by pickBackgroundImage, passes no
        // image to the layout. Any other code goes to the superclass.
        if (1 == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                String result = data.getData().getPath();
                if (result != null) {
                    // The select screens record the new path under this image before the layout
                    // is updated.
                    PuzzleActivityManager.setImagePath(pendingImage, result);
                    layout.onImageResult(requestCode, pendingImage, result);
                }
            }
            // Cleared even when the pick was cancelled, so a later result cannot apply to an image
            // from an earlier request.
            pendingImage = null;

        } else if (2 == requestCode) {

            if (Activity.RESULT_OK == resultCode && data != null) {

                String result = data.getData().getPath();
                layout.onImageResult(requestCode, null, result);

            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes the item and drops its image from the select screens, then drops every other item
     * with the same image path. Save is disabled once no items remain.
     */
    public void removeItem(PuzzleItem item) {
        items.remove(item);
        PuzzleActivityManager.removeImage(item.getImage());
        if (items.isEmpty()) {
            setSaveEnabled(false);
        } else {
            // Example: items [A with path p, B with path p, C with path q] and A is removed. A
            // goes first, B shares path p and is collected, leaving [C] with save still enabled.
            // Matching is by path string, so items made with duplicate are caught too.
            ArrayList<PuzzleItem> copies = new ArrayList<>();
            for (PuzzleItem other : items) {
                if (item.getImagePath().equals(other.getImagePath())) {
                    copies.add(other);
                }
            }
            if (!copies.isEmpty()) {
                items.removeAll(copies);
                if (items.isEmpty()) {
                    setSaveEnabled(false);
                }
            }
        }
    }

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        // The disabled state is also shown by fading the button to 60% opacity.
        saveButton.setAlpha(enabled ? 1f : 0.6f);
    }

    @Override
    protected void onDestroy() {
        // Stores the current layout's state before teardown, so a later switchLayout can restore
        // it.
        saveLayoutState();
        PuzzleActivityManager.unregister(this);
        items.clear();
        if (savingDialog != null) {
            savingDialog.dismiss();
        }
        DownloadManager.release();
        super.onDestroy();
    }

    public void refreshTemplate() {
        // Only a template panel's table is refreshed; with the free editor page this does nothing.
        // It is reached from PuzzleItem.refreshActivity when a PuzzleMenu closes.
        if (layout instanceof TemplatePanel) {
            TemplatePanel templatePanel = (TemplatePanel) layout;
            templatePanel.getTableLayout().refresh();
        }
    }

    public float getSaveScale() {
        return saveScale;
    }
}
