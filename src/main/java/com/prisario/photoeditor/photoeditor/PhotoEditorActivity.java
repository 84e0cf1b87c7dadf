/*
 * Hosts the photo editor. It loads a source image, either from the intent's data URI or from a
 * bitmap handed over through DataHolder, shows it in two stacked ImageViews, and opens tool
 * fragments over them. Edits are recorded in the shared BitmapCache singleton through saveState.
 * The cache reports stack sizes back through onStackChanged to toggle undo and redo, and undo and
 * redo read image bytes back from it. Saving runs SaveBitmapTask and then opens
 * PhotoDetailActivity for a result, which either restarts editing on the saved photo or closes the
 * editor with that photo's URI. On recreation, the saved flag and the cache's step count decide
 * whether the image is loaded again.
 */
package com.prisario.photoeditor.photoeditor;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.Transition;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.gpu.AutoFixFilter;
import com.prisario.photoeditor.filter.ImageRenderer;
import com.prisario.photoeditor.model.SaveBitmapTask;
import com.prisario.photoeditor.photoeditor.fragment.AdjustFragment;
import com.prisario.photoeditor.photoeditor.fragment.BlurFragment;
import com.prisario.photoeditor.photoeditor.fragment.CropFragment;
import com.prisario.photoeditor.photoeditor.fragment.DoodleFragment;
import com.prisario.photoeditor.photoeditor.fragment.EffectFragment;
import com.prisario.photoeditor.photoeditor.fragment.FilterFragment;
import com.prisario.photoeditor.photoeditor.fragment.FrameFragment;
import com.prisario.photoeditor.photoeditor.fragment.HdrFragment;
import com.prisario.photoeditor.photoeditor.fragment.MosaicFragment;
import com.prisario.photoeditor.photoeditor.fragment.StickerFragment;
import com.prisario.photoeditor.photoeditor.fragment.TextStickerFragment;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.lb.library.DataHolder;
import com.lb.library.DensityUtil;
import com.lb.library.ToastUtil;

public class PhotoEditorActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, BitmapCache.CacheListener
{

    static
    {
        // Runs once when the class loads, before this activity inflates any layout, so vector
        // drawables from resources can be used through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Matches PhotoDetailActivity's result in onActivityResult.
     */
    private final int detailRequestCode = 1;
    /**
     * Name from SaveBitmapTask.generateFileName, passed to the save task. A fresh one is generated
     * when editing restarts on a saved photo.
     */
    private String tempPath;
    /**
     * Null when the photo comes from DataHolder instead of a URI; loadImage branches on this.
     */
    private Uri sourceUri;
    private ImageView mainImage;
    /**
     * Holds the unedited image, which is made visible only while the compare button is held.
     */
    private ImageView sourceImage;
    private View undoButton;
    private View redoButton;
    private View autoFixButton;
    /**
     * Visible only while undo or redo is possible.
     */
    private View toolbarButtons;
    private CircularProgressDrawable progressDrawable;
    private View rootView;
    /**
     * Taken from the "OUTPUT_DIR_KEY" extra, so it is null when the caller did not set it.
     */
    private String outputDir;
    /**
     * Set after a successful save and written to the instance state as "IS_SAVED".
     */
    private boolean saved;

    @Override
    public void onCreate(Bundle bundle)
    {
        if (null != bundle)
        {
            // Drops the saved support fragment state before super.onCreate reads the bundle, so
            // tool fragments that were open are not restored on recreation.
            bundle.remove("android:support:fragments");
        }
        super.onCreate(bundle);
        setContentView(R.layout.photoeditor_main);
        if (null == sourceUri)
        {
            Intent intent = getIntent();
            sourceUri = intent.getData();
            outputDir = intent.getStringExtra("OUTPUT_DIR_KEY");
        }
        if (null == tempPath)
        {
            tempPath = SaveBitmapTask.generateFileName();
        }
        // if is saved, skip load image; a recreated editor shows the history it kept
        if (null != bundle && bundle.getBoolean("IS_SAVED", false))
        {
            // After a save the cache has been reset, so only the views are bound and no image is
            // loaded.
            initViews(true);
        } else if (null != bundle && BitmapCache.getInstance().getStepCount() > 0)
        {
            // Recreated with edit history: views are bound without loading, the edited image comes
            // from the cache, and the untouched original is reloaded from the URI for compare.
            initViews(true);
            mainImage.setImageBitmap(BitmapCache.getInstance().getCurrentBitmap());
            ImageLoader.loadObject(sourceImage, sourceUri);
        } else
        {
            // Fresh start, or recreated with an empty cache: the image is loaded from scratch.
            initViews(false);
        }
    }

    /**
     * Binds every view field and click listener. It runs again from onActivityResult after the
     * layout is replaced. Undo and redo start disabled at 0.4 alpha until onStackChanged updates
     * them. isSaved true skips loadImage, so the caller must fill the image views itself.
     */
    private void initViews(boolean isSaved)
    {
        progressDrawable = PhotoEditorUtils.createProgressDrawable(this);
        findViewById(R.id.process_progress).setBackground(progressDrawable);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);
        findViewById(R.id.main_save).setOnClickListener(this);
        toolbarButtons = findViewById(R.id.toolbar_btns);
        undoButton = findViewById(R.id.main_undo_btn);
        undoButton.setOnClickListener(this);
        undoButton.setEnabled(false);
        undoButton.setAlpha(0.4f);
        redoButton = findViewById(R.id.main_redo_btn);
        redoButton.setOnClickListener(this);
        redoButton.setEnabled(false);
        redoButton.setAlpha(0.4f);
        // Registered before loadImage below makes its first saveState call.
        BitmapCache.getInstance().setListener(this);
        mainImage = (ImageView) findViewById(R.id.photoeditor_main_image);
        sourceImage = (ImageView) findViewById(R.id.photoeditor_main_image_source);
        if (!isSaved)
        {
            loadImage();
        }
        autoFixButton = findViewById(R.id.auto_fix_btn);
        autoFixButton.setOnClickListener(this);
        findViewById(R.id.main_compare_btn).setOnTouchListener(this);
        LinearLayout sticker = (LinearLayout) findViewById(R.id.sticker_btn);
        sticker.setOnClickListener(this);
        PhotoEditorUtils.setButton(sticker, R.drawable.vector_main_sticker, R.string.photoeditor_main_stickers);
        LinearLayout stickerText = (LinearLayout) findViewById(R.id.sticker_text_btn);
        stickerText.setOnClickListener(this);
        PhotoEditorUtils.setButton(stickerText, R.drawable.vector_main_sticker_text, R.string.photoeditor_main_text);
        LinearLayout filter = (LinearLayout) findViewById(R.id.filter_btn);
        filter.setOnClickListener(this);
        PhotoEditorUtils.setButton(filter, R.drawable.vector_main_filter, R.string.photoeditor_main_filters);
        LinearLayout blur = (LinearLayout) findViewById(R.id.blur_btn);
        blur.setOnClickListener(this);
        PhotoEditorUtils.setButton(blur, R.drawable.vector_main_blur, R.string.photoeditor_main_blur);
        LinearLayout crop = (LinearLayout) findViewById(R.id.crop_btn);
        crop.setOnClickListener(this);
        PhotoEditorUtils.setButton(crop, R.drawable.vector_main_crop, R.string.photoeditor_main_crop);
        LinearLayout effect = (LinearLayout) findViewById(R.id.effect_btn);
        effect.setOnClickListener(this);
        PhotoEditorUtils.setButton(effect, R.drawable.vector_main_effect, R.string.photoeditor_main_effect);
        LinearLayout hdr = (LinearLayout) findViewById(R.id.hdr_btn);
        hdr.setOnClickListener(this);
        PhotoEditorUtils.setButton(hdr, R.drawable.vector_main_hdr, R.string.photoeditor_main_hdr);
        LinearLayout adjust = (LinearLayout) findViewById(R.id.adjust_btn);
        adjust.setOnClickListener(this);
        PhotoEditorUtils.setButton(adjust, R.drawable.vector_main_adjust, R.string.photoeditor_main_adjust);
        LinearLayout mosaic = (LinearLayout) findViewById(R.id.mosaic_btn);
        mosaic.setOnClickListener(this);
        PhotoEditorUtils.setButton(mosaic, R.drawable.vector_main_mosaic, R.string.photoeditor_main_mosaic);
        LinearLayout doodle = (LinearLayout) findViewById(R.id.doodle_btn);
        doodle.setOnClickListener(this);
        PhotoEditorUtils.setButton(doodle, R.drawable.vector_main_doodle, R.string.photoeditor_main_doodle);
        LinearLayout frame = (LinearLayout) findViewById(R.id.frame_btn);
        frame.setOnClickListener(this);
        PhotoEditorUtils.setButton(frame, R.drawable.vector_main_frame, R.string.photoeditor_frame);
        rootView = findViewById(R.id.root_view);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.auto_fix_btn)
        {
            // Renders the cache's current bitmap through AutoFixFilter, shows the result and
            // records it. Unlike the other saveState calls, this one passes true. Undo and redo
            // compare against getSavedHash to turn the disabled button back on or off.
            AutoFixFilter autoFixFilter = new AutoFixFilter();
            ImageRenderer renderer = new ImageRenderer(this);
            renderer.setImage(BitmapCache.getInstance().getCurrentBitmap());
            renderer.setFilter(autoFixFilter);
            Bitmap bitmap = renderer.getFilteredBitmap();
            mainImage.setImageBitmap(bitmap);
            BitmapCache.getInstance().saveState(bitmap, true);
            view.setEnabled(false);
            view.setAlpha(0.4f);
        } else if (id == View.NO_ID)
        {
            // the toolbar navigation button has no id
            onBackPressed();
        } else if (id == R.id.sticker_btn)
        {
            showFragment(new StickerFragment());
        } else if (id == R.id.sticker_text_btn)
        {
            showFragment(new TextStickerFragment());
        } else if (id == R.id.filter_btn)
        {
            showFragment(new FilterFragment());
        } else if (id == R.id.blur_btn)
        {
            // Height left for the GPU image view. For example, with a 1800 px root, bar_height
            // 112, icon_size 96 and cancel_bar_height 120, the result is 1472. It relies on the
            // root having been laid out, which is the case by the time a button is clicked.
            int height = rootView.getHeight()
                    - getResources().getDimensionPixelSize(R.dimen.bar_height)
                    - getResources().getDimensionPixelSize(R.dimen.icon_size)
                    - getResources().getDimensionPixelSize(R.dimen.cancel_bar_height);
            BlurFragment blurFragment = new BlurFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("GPU_IMAGE_HEIGHT", height);
            blurFragment.setArguments(arguments);
            showFragment(blurFragment);
        } else if (id == R.id.crop_btn)
        {
            showFragment(new CropFragment());
        } else if (id == R.id.hdr_btn)
        {
            showFragment(new HdrFragment());
        } else if (id == R.id.adjust_btn)
        {
            // Same idea as blur, but uses 72 dp through DensityUtil.dp2px instead of bar_height.
            // If that gives 216 px, then 1800 - 216 - 96 - 120 = 1368.
            int height = rootView.getHeight() - DensityUtil.dp2px(this, 72.0f)
                    - getResources().getDimensionPixelSize(R.dimen.icon_size)
                    - getResources().getDimensionPixelSize(R.dimen.cancel_bar_height);
            Bundle arguments = new Bundle();
            arguments.putInt("GPU_IMAGE_HEIGHT", height);
            AdjustFragment adjustFragment = new AdjustFragment();
            adjustFragment.setArguments(arguments);
            showFragment(adjustFragment);
        } else if (id == R.id.effect_btn)
        {
            // Same height formula as adjust.
            int height = rootView.getHeight() - DensityUtil.dp2px(this, 72.0f)
                    - getResources().getDimensionPixelSize(R.dimen.icon_size)
                    - getResources().getDimensionPixelSize(R.dimen.cancel_bar_height);
            EffectFragment effectFragment = new EffectFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("GPU_IMAGE_HEIGHT", height);
            effectFragment.setArguments(arguments);
            showFragment(effectFragment);
        } else if (id == R.id.mosaic_btn)
        {
            showFragment(new MosaicFragment());
        } else if (id == R.id.doodle_btn)
        {
            showFragment(new DoodleFragment());
        } else if (id == R.id.frame_btn)
        {
            showFragment(new FrameFragment());
        } else if (id == R.id.main_undo_btn)
        {
            // Array hashCode is identity based, so this matches only when undo returns the very
            // array object whose hash getSavedHash holds. The return value is used only for this
            // check; the image shown is the one from peekState.
            if (BitmapCache.getInstance().undo().hashCode() == BitmapCache.getInstance().getSavedHash())
            {
                autoFixButton.setAlpha(1);
                autoFixButton.setEnabled(true);
            }
            ImageLoader.loadBytes(mainImage, BitmapCache.getInstance().peekState());
        } else if (id == R.id.main_redo_btn)
        {
            // If the redone state is the auto-fix result, auto fix is disabled again so it cannot
            // be applied twice.
            byte[] data = BitmapCache.getInstance().redo();
            if (data.hashCode() == BitmapCache.getInstance().getSavedHash())
            {
                autoFixButton.setAlpha(0.4f);
                autoFixButton.setEnabled(false);
            }
            ImageLoader.loadBytes(mainImage, data);
        } else if (id == R.id.main_save)
        {
            saveImage();
        }
    }

    /**
     * Uses add rather than replace, so the editor image stays underneath the tool. addToBackStack
     * lets back pop the tool and keeps onBackPressed from asking to save while a tool is open.
     */
    private void showFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("");
        transaction.add(R.id.fragment_view, fragment).commit();
    }

    /**
     * Consumes every event on the compare button so it gets no click, and returns false for any
     * other view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent)
    {
        int id = v.getId();
        if (id == R.id.main_compare_btn)
        {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                mainImage.setVisibility(View.INVISIBLE);
                sourceImage.setVisibility(View.VISIBLE);
                // Pressed state is set by hand because consuming the event bypasses the view's own
                // touch handling.
                v.setPressed(true);
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)
            {
                // CANCEL and OUTSIDE also restore the edited image, so an interrupted gesture does
                // not leave the original showing.
                mainImage.setVisibility(View.VISIBLE);
                sourceImage.setVisibility(View.INVISIBLE);
                v.setPressed(false);
            }
            return true;

        }
        return false;
    }

    public void saveImage()
    {
        // Stops with a toast when getAvailableStorage reports 50,000,000 or less, before any
        // progress is shown.
        if (PhotoEditorUtils.getAvailableStorage() <= 50000000L)
        {
            ToastUtil.showLong(this, R.string.space_is_running_out_of);
            return;
        }
        // Shows the spinner and blocks touches until onSaved runs. When the returned URI is null,
        // only the spinner is cleared and editing continues.
        showProgress(true);
        SaveBitmapTask saveBitmapTask = new SaveBitmapTask((Application) getApplicationContext(), tempPath, outputDir, new SaveBitmapTask.OnSavedListener()
        {
            @Override
            public void onSaved(Uri uri)
            {
                showProgress(false);
                if (uri != null)
                {
                    saved = true;
                    // History is cleared once the file exists. After the detail screen returns,
                    // editing starts over with the saved photo as the original.
                    BitmapCache.getInstance().reset();
                    // start PhotoDetailActivity
                    Intent intent = new Intent(PhotoEditorActivity.this, PhotoDetailActivity.class);
                    intent.setData(uri);
                    startActivityForResult(intent, detailRequestCode);
                }
            }
        });
        saveBitmapTask.executeOnExecutor(SaveBitmapTask.executor);
    }

    /**
     * Shows a bitmap produced elsewhere and records it as a new cache state. The false flag means
     * undo and redo do not treat it as the auto-fix result.
     */
    public void setEditedBitmap(Bitmap bitmap)
    {
        BitmapCache.getInstance().saveState(bitmap, false);
        mainImage.setImageBitmap(bitmap);
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks every touch on the window while the spinner runs. Each call with
     * true needs a later call with false, or the window stays untouchable.
     */
    public void showProgress(boolean visible)
    {
        if (visible)
        {
            progressDrawable.start();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else
        {
            progressDrawable.stop();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void onStackChanged(final int undoSize, final int redoSize)
    {
        // Posted to the UI thread because the cache may call back from another thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The first state is the loaded original, so undo needs more than one. After a
                // load and one edit, undoSize is 2 and undo is enabled; after the load alone it is
                // 1 and undo stays off.
                undoButton.setEnabled(undoSize > 1);
                undoButton.setAlpha(undoSize > 1 ? 1.0f : 0.4f);
                redoButton.setEnabled(redoSize > 0);
                redoButton.setAlpha(redoSize > 0 ? 1.0f : 0.4f);
                if (undoSize > 1 || redoSize > 0)
                {
                    toolbarButtons.setVisibility(View.VISIBLE);
                } else
                {
                    toolbarButtons.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Asks to save only when no tool fragment is open and at least one edit exists beyond the
        // original. Otherwise the default pops the open tool or closes the editor.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && BitmapCache.getInstance().getStepCount() > 1)
        {
            confirmSave();
        } else
        {
            super.onBackPressed();
        }
    }

    private void confirmSave()
    {
        // Yes saves, which leads to the detail screen. No finishes without saving.
        new AlertDialog.Builder(this)
                .setTitle(R.string.photoeditor_save)
                .setMessage(R.string.photoeditor_save_photo)
                .setPositiveButton(R.string.photoeditor_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveImage();
                    }
                })
                .setNegativeButton(R.string.photoeditor_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // PhotoDetailActivity always returns an intent, though its data is null after a delete.
        if (requestCode == detailRequestCode && data != null)
        {
            Uri uri = data.getData();
            // Back or delete on the detail screen: the editor itself reports RESULT_OK with the
            // photo URI and a bucket_id derived from the lowercased save directory name, then
            // closes.
            if (resultCode != RESULT_OK)
            {
                Intent intent = new Intent();
                intent.setData(uri);
                intent.putExtra("bucket_id", SaveBitmapTask.saveDir.toLowerCase().hashCode());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else
            {
                // Edit on the detail screen: the saved photo becomes the new source with a fresh
                // temp name. The layout is replaced, so initViews rebinds every view and loads the
                // image again.
                sourceUri = uri;
                tempPath = SaveBitmapTask.generateFileName();
                setContentView(R.layout.photoeditor_main);
                initViews(false);
                saved = false;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // BitmapCache is a process-wide singleton. It is reset when the editor finishes so the next
        // editor starts with empty history; a recreated editor keeps it.
        if (isFinishing())
        {
            // Reset only when leaving for good; a configuration change keeps the history for
            // onCreate to show.
            BitmapCache.getInstance().reset();
        }
        System.gc();
        super.onDestroy();
    }

    public void loadImage()
    {
        // Both branches clear the spinner only once a bitmap is shown. A failed load or a missing
        // bitmap finishes instead.
        showProgress(true);
        if (null != sourceUri)
        {
            // Decoded without Glide's disk or memory cache, as ARGB_8888, at a 720x720 target
            // size. The result becomes both the edited and the compare image and the first cache
            // state.
            Glide.with(this).asBitmap().load(sourceUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .format(DecodeFormat.PREFER_ARGB_8888).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(720, 720)
            {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                {
                    mainImage.setImageBitmap(bitmap);
                    sourceImage.setImageBitmap(bitmap);
                    BitmapCache.getInstance().saveState(bitmap, false);
                    showProgress(false);
                }

                @Override
                public void onLoadFailed(Drawable placeholder)
                {
                    super.onLoadFailed(placeholder);
                    finish();
                }
            });
        } else
        {
            // Used when the intent had no URI. The bitmap is read under the "PHOTO_EDIT_BITMAP"
            // key.
            Bitmap bitmap = (Bitmap) DataHolder.get("PHOTO_EDIT_BITMAP", true);
            if (null == bitmap)
            {
                // nothing to edit: closes as a failed load does
                finish();
                return;
            }
            mainImage.setImageBitmap(bitmap);
            sourceImage.setImageBitmap(bitmap);
            BitmapCache.getInstance().saveState(bitmap, false);
            showProgress(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets onCreate skip reloading when the activity is recreated after a save.
        outState.putBoolean("IS_SAVED", saved);
    }
}
