/*
 * Provides a mosaic brush screen over the photo being edited. It takes the current bitmap from
 * BitmapCache, wraps it in a DrawView, and passes a MosaicTexture to setColor so that strokes
 * reveal a pixelated, blurred or tiled pattern instead of a flat color. Saving sends the rendered
 * bitmap back to the activity. The undo and redo buttons follow the DrawView stack through
 * onStackChanged. The seek bar sets the stroke size in canvas units and shows a RadiusView preview
 * while it is dragged. onAttach must run before onCreateView because the activity field is used
 * throughout.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.prisario.photoeditor.model.BitmapUtils;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.RadiusView;
import com.prisario.photoeditor.photoeditor.view.doodle.DefaultTouchDetector;
import com.prisario.photoeditor.photoeditor.view.doodle.DrawView;
import com.prisario.photoeditor.photoeditor.view.doodle.DrawViewCallback;
import com.prisario.photoeditor.photoeditor.view.doodle.MosaicTexture;
import com.prisario.photoeditor.photoeditor.view.doodle.PenType;
import com.prisario.photoeditor.photoeditor.view.doodle.ShapeType;
import com.prisario.photoeditor.photoeditor.view.doodle.TouchHandler;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleItem;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodlePen;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;
import com.lb.library.ScreenUtil;

/**
 * Serves as its own listener for clicks, root touches, seek bar drags and DrawView stack changes.
 */
public class MosaicFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, DrawView.OnStackChangedListener {

    private DrawView canvasView;
    private MosaicPen pen;
    private PhotoEditorActivity activity;
    /**
     * Holds the one button currently showing the selected state; it starts as mosaic_btn0.
     */
    private View selectedButton;
    private View undoButton;
    private View redoButton;
    private AppCompatSeekBar penSizeSeekBar;
    private FrameLayout viewWrap;
    private RadiusView cursor;
    /**
     * Holds the pixelated texture, built in onCreateView and released in onDestroy.
     */
    private MosaicTexture defaultTexture;
    /**
     * Holds the blurred texture, built lazily on a background thread the first time mosaic_btn1 is
     * tapped.
     */
    private MosaicTexture sampleTexture;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a PhotoEditorActivity; any other host throws
        // ClassCastException here.
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mosaic, null);
        rootView.setOnTouchListener(this);
        final Bitmap currentBitmap = BitmapCache.getInstance().getCurrentBitmap();
        penSizeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.pen_size_seek_bar);
        penSizeSeekBar.setOnSeekBarChangeListener(this);
        selectedButton = rootView.findViewById(R.id.mosaic_btn0);
        selectedButton.setOnClickListener(this);
        // mosaic_btn0 starts checked, which matches the default pixelated texture applied at the
        // end of this method.
        setButtonSelected((ImageView) selectedButton, true);
        rootView.findViewById(R.id.mosaic_btn1).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn2).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn3).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn4).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn5).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn6).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn7).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn8).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn9).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn10).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn11).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_btn12).setOnClickListener(this);
        rootView.findViewById(R.id.mosaic_eraser).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        rootView.findViewById(R.id.ok_btn).setOnClickListener(this);

        undoButton = rootView.findViewById(R.id.mosaic_undo_btn);
        undoButton.setOnClickListener(this);
        // Both history buttons start dimmed and disabled until onStackChanged reports entries.
        undoButton.setAlpha(0.4f);
        undoButton.setEnabled(false);
        redoButton = rootView.findViewById(R.id.mosaic_redo_btn);
        redoButton.setOnClickListener(this);
        redoButton.setAlpha(0.4f);
        redoButton.setEnabled(false);

        // onSaved hands the rendered bitmap to the activity and closes the screen. onReady applies
        // the seek bar's current progress, so the first stroke uses the size the bar shows.
        canvasView = new DrawView(activity, currentBitmap, true, new DrawViewCallback() {
            @Override
            public void onSaved(DoodleState state, Bitmap bitmap, Runnable outsideRunnable) {
                activity.setEditedBitmap(bitmap);
                activity.onBackPressed();
            }

            @Override
            public void onReady(DoodleState state) {
                state.setSize(progressToSize(penSizeSeekBar.getProgress()));
            }
        }, null);
        canvasView.setOnStackChangedListener(this);
        TouchHandler handler = new TouchHandler(canvasView, null);
        DefaultTouchDetector touchDetector = new DefaultTouchDetector(activity, handler);
        canvasView.setDefaultTouchDetector(touchDetector);
        // A single MosaicPen instance is kept so the texture builders can reinstall it.
        pen = new MosaicPen();
        canvasView.setPen(pen);
        canvasView.setShape(ShapeType.HAND_WRITE);
        viewWrap = (FrameLayout) rootView.findViewById(R.id.mosaic_view_wrap);
        viewWrap.addView(canvasView);
        // This must come after the DrawView exists, because createScaledTexture reads the
        // DrawView's bitmap.
        defaultTexture = createScaledTexture(30);
        canvasView.setColor(defaultTexture);
        return rootView;
    }

    private void setButtonSelected(ImageView iv, boolean selected) {
        // The eraser is marked by tinting its icon, while texture buttons are marked by showing a
        // check mark.
        if (iv.getId() == R.id.mosaic_eraser) {
            iv.setColorFilter((selected ? activity.getResources().getColor(R.color.this_blue) : Color.WHITE));
        } else {
            if (selected) {
                iv.setImageResource(R.drawable.vector_check);
            } else {
                iv.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Actions that do not pick a tool (cancel, ok, undo, redo) clear this flag, so the current
        // check mark stays.
        boolean selectNeeded = true;
        int viewId = v.getId();
        if (viewId == R.id.mosaic_btn0) {
            // Rebuilt only if it was cleared; otherwise the cached texture is reused.
            if (defaultTexture == null) {
                defaultTexture = createScaledTexture(30);
            }
            canvasView.setPen(PenType.BRUSH);
            canvasView.setColor(defaultTexture);
        } else if (viewId == R.id.mosaic_btn1) {
            // A repeat tap returns early, so the blur task is not started again.
            if (selectedButton.equals(v)) {
                // already selected
                return;
            } else {
                // The button is selected right away, while the texture arrives later from the
                // background task.
                selectNeeded = false;
                canvasView.setPen(PenType.BRUSH);
                selectButton(v);
                // The blur runs off the UI thread, and the result is applied through
                // runOnUiThread. Until it arrives, the previous texture stays active.
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // After the first build the cached blur is reused.
                        if (sampleTexture == null) {
                            sampleTexture = createMosaicTexture(5);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                canvasView.setColor(sampleTexture);
                            }
                        });
                    }
                });
            }
        } else if (viewId == R.id.mosaic_eraser) {
            canvasView.setPen(PenType.ERASER);
        } else if (viewId == R.id.cancel_btn) {
            activity.onBackPressed();
            selectNeeded = false;
        } else if (viewId == R.id.ok_btn) {
            // The result comes back through the onSaved callback, which also closes the screen.
            canvasView.save();
            selectNeeded = false;
        } else if (viewId == R.id.mosaic_btn2) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower1));
        } else if (viewId == R.id.mosaic_btn3) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower2));
        } else if (viewId == R.id.mosaic_btn4) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower3));
        } else if (viewId == R.id.mosaic_btn5) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower4));
        } else if (viewId == R.id.mosaic_btn6) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower5));
        } else if (viewId == R.id.mosaic_btn7) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower6));
        } else if (viewId == R.id.mosaic_btn8) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower7));
        } else if (viewId == R.id.mosaic_btn9) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower8));
        } else if (viewId == R.id.mosaic_btn10) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower9));
        } else if (viewId == R.id.mosaic_btn11) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower10));
        } else if (viewId == R.id.mosaic_btn12) {
            canvasView.setColor(createFlowerTexture(R.drawable.mosaic_flower11));
        } else if (viewId == R.id.mosaic_undo_btn) {
            canvasView.undo();
            selectNeeded = false;
        } else if (viewId == R.id.mosaic_redo_btn) {
            canvasView.redo();
            selectNeeded = false;
        }
        if (selectNeeded) {
            selectButton(v);
        }
    }

    private void selectButton(View v) {
        // Clears the old button's mark before moving the selection; both views must be ImageViews.
        setButtonSelected((ImageView) selectedButton, false);
        selectedButton = v;
        setButtonSelected((ImageView) selectedButton, true);
    }

    @Override
    public void onStackChanged(int undoSize, int redoSize) {
        // An empty stack gives 0.4 alpha and a disabled button; any entry restores full alpha.
        undoButton.setAlpha(undoSize > 0 ? 1f : 0.4f);
        undoButton.setEnabled(undoSize > 0);
        redoButton.setAlpha(redoSize > 0 ? 1f : 0.4f);
        redoButton.setEnabled(redoSize > 0);
    }

    // Consume touches so they don't reach the views underneath
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float size = progressToSize(progress);
        if (cursor != null) {
            // The radius is half the size, so the preview circle's diameter equals the stroke
            // width.
            cursor.setRadius(size / 2);
        }
        canvasView.setSize(size);
    }

    public float progressToSize(int progress) {
        // Maps progress linearly, starting at 10 units. For example, progress 0 gives (20+0)/2 =
        // 10 units and progress 40 gives 30 units, each multiplied by the DrawView's unit size.
        return (20 + progress) / 2f * canvasView.getUnitSize();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (cursor == null) {
            cursor = new RadiusView(activity);
            // The cursor is created once and sized for progress max+10, so the largest preview
            // circle fits inside it. For example, a max of 100 gives (20+110)/2 = 65 units square.
            int maxSize = (int) progressToSize(penSizeSeekBar.getMax() + 10);
            cursor.setLayoutParams(new FrameLayout.LayoutParams(maxSize, maxSize, Gravity.CENTER));
        }
        // The cursor is added on each drag start and removed in onStopTrackingTouch, so it is
        // attached only while dragging.
        viewWrap.addView(cursor);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        viewWrap.removeView(cursor);
    }

    /**
     * Acts as a pen whose drawing methods do nothing. copy returns the same instance because the
     * pen holds no state.
     */
    private class MosaicPen implements DoodlePen {

        @Override
        public void drawItem(DoodleItem item, Paint paint) {

        }

        @Override
        public void draw(Canvas canvas, DoodleState state) {

        }

        @Override
        public DoodlePen copy() {
            return this;
        }
    }

    // Pixelates the bitmap by shrinking it and scaling it back up
    private MosaicTexture createScaledTexture(int max) {
        // The scale is the bitmap width relative to the screen width, times max. For example, a
        // 2160 px bitmap on a 1080 px screen with max 30 gives a scale of 60, and a 1080 px bitmap
        // gives 30. Bitmaps 10 px or smaller in either dimension keep a scale of 1.
        final int width = canvasView.getBitmap().getWidth();
        final int height = canvasView.getBitmap().getHeight();
        int scale = 1;
        if (width > 10 && height > 10) {
            // Math.max keeps the scale at least 1 when the bitmap is much narrower than the
            // screen, which also avoids dividing by zero below.
            scale = Math.max(1, (int) (((float) width) / ScreenUtil.getScreenWidth(activity) * max));
        }
        canvasView.setPen(pen);
        Matrix mosaicMatrix = new Matrix();
        mosaicMatrix.setScale(1f / scale, 1f / scale);
        // The bitmap is shrunk by 1/scale without filtering, so each kept pixel stands for a
        // scale-by-scale block of the original.
        Bitmap mosaic = Bitmap.createBitmap(canvasView.getBitmap(), 0, 0, width, height, mosaicMatrix, false);
        // The same matrix is reused to scale the small bitmap back up by scale, so each pixel is
        // drawn as a visible block.
        mosaicMatrix.reset();
        mosaicMatrix.setScale(scale, scale);
        MosaicTexture mosaicTexture = new MosaicTexture(mosaic, mosaicMatrix);
        mosaicTexture.setScale(scale);
        return mosaicTexture;
    }

    private MosaicTexture createMosaicTexture(int unitSize) {
        canvasView.setPen(pen);
        // The texture is a blurred copy of the DrawView's bitmap from BitmapUtils, using the given
        // unit size. No matrix is passed.
        Bitmap blurBitmap = BitmapUtils.blurBitmap(activity, canvasView.getBitmap(), unitSize);
        return new MosaicTexture(blurBitmap);
    }

    private MosaicTexture createFlowerTexture(int drawable) {
        canvasView.setPen(pen);
        // The unit size is the bitmap width divided by the screen width, capped at 1. For example,
        // 540/1080 gives 0.5, so the pattern is drawn at twice its size; any bitmap at least as
        // wide as the screen gives 1 and leaves the pattern unscaled.
        float unitSize = (float) canvasView.getBitmap().getWidth() / ScreenUtil.getScreenWidth(activity);
        if (unitSize > 1)
            unitSize = 1f;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests ARGB_8888 so the pattern keeps full color and alpha when used as a shader.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap mosaic = BitmapFactory.decodeResource(activity.getResources(), drawable, options);
        Matrix mosaicMatrix = new Matrix();
        mosaicMatrix.setScale(1f / unitSize, 1f / unitSize);
        // REPEAT in both directions tiles the small drawable across the whole canvas.
        MosaicTexture mosaicTexture = new MosaicTexture(mosaic, mosaicMatrix, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mosaicTexture.setScale(unitSize);
        return mosaicTexture;
    }

    @Override
    public void onDestroy() {
        // Only the two textures cached in fields are released here. The isRecycled check avoids
        // recycling a bitmap twice, and nulling the field lets the btn0 path rebuild the texture.
        if (defaultTexture != null && !defaultTexture.getBitmap().isRecycled()) {
            defaultTexture.getBitmap().recycle();
            defaultTexture = null;
        }
        if (sampleTexture != null && !sampleTexture.getBitmap().isRecycled()) {
            sampleTexture.getBitmap().recycle();
            sampleTexture = null;
        }
        super.onDestroy();
    }
}
