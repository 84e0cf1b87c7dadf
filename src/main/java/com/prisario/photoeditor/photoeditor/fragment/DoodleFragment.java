/*
 * Lays a DrawView over the current cached bitmap for freehand strokes, shapes and erasing, with a
 * horizontal colour picker, a pen-size view and undo/redo. Tool buttons map to pen and shape pairs
 * through selectTool. Stroke width is the penSize multiplier (2, 4 or 7) times the view's unit
 * size, and four times that for the eraser. The DrawView reports its stack sizes to
 * onStackChanged, which enables or disables undo and redo. OK calls save, and the onSaved callback
 * hands the buffer to the activity and closes the fragment. ColorAdapter and ColorViewHolder share
 * selectedColorIndex, colorAdapter and drawingView with the fragment.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.SizeView;
import com.prisario.photoeditor.photoeditor.view.doodle.DefaultTouchDetector;
import com.prisario.photoeditor.photoeditor.view.doodle.DrawView;
import com.prisario.photoeditor.photoeditor.view.doodle.DrawViewCallback;
import com.prisario.photoeditor.photoeditor.view.doodle.MosaicTexture;
import com.prisario.photoeditor.photoeditor.view.doodle.PenType;
import com.prisario.photoeditor.photoeditor.view.doodle.ShapeType;
import com.prisario.photoeditor.photoeditor.view.doodle.TouchHandler;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodlePen;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleState;

public class DoodleFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        SizeView.OnSizeChangedListener, DrawView.OnStackChangedListener, DrawView.OnTouchDownListener, Runnable {
    /**
     * Set in onAttach. The cast requires the host to be a PhotoEditorActivity.
     */
    private PhotoEditorActivity activity;
    /**
     * Size multiplier, not pixels. It starts at 4, and onSizeSelected sets 2, 4 or 7.
     */
    private int penSize;
    /**
     * Assigned 8 by the ColorAdapter constructor, so it is only meaningful once the adapter
     * exists. The colour array therefore needs at least 9 entries.
     */
    private int selectedColorIndex;
    private ColorAdapter colorAdapter;
    private View undoButton;
    private View redoButton;
    private DrawView drawingView;
    private SizeView sizeView;
    private View handWriteView;
    /**
     * The highlighted tool button. It must never be null, because selectTool and the colour click
     * both dereference it.
     */
    private View selectedToolView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle params) {
        View view = inflater.inflate(R.layout.fragment_doodle, null);
        view.setOnTouchListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        undoButton = view.findViewById(R.id.doodle_undo_btn);
        undoButton.setOnClickListener(this);
        // Undo and redo start dimmed and disabled until onStackChanged reports entries.
        undoButton.setAlpha(0.4f);
        undoButton.setEnabled(false);
        redoButton = view.findViewById(R.id.doodle_redo_btn);
        redoButton.setOnClickListener(this);
        redoButton.setAlpha(0.4f);
        redoButton.setEnabled(false);
        handWriteView = view.findViewById(R.id.pen_hand_write);
        handWriteView.setOnClickListener(this);
        // Hand-write starts highlighted, matching the BRUSH and HAND_WRITE settings given to the
        // DrawView below.
        selectedToolView = handWriteView;
        selectedToolView.setSelected(true);
        view.findViewById(R.id.pen_line).setOnClickListener(this);
        view.findViewById(R.id.pen_rect).setOnClickListener(this);
        view.findViewById(R.id.pen_oval).setOnClickListener(this);
        view.findViewById(R.id.pen_arrow).setOnClickListener(this);
        view.findViewById(R.id.doodle_eraser).setOnClickListener(this);
        RecyclerView colorRecyclerView = (RecyclerView) view.findViewById(R.id.doodle_pen_recycler_view);
        final int spacing = activity.getResources().getDimensionPixelSize(R.dimen.color_item_space);
        // Each item gets spacing on both sides, so two neighbouring swatches end up 2 × spacing
        // apart.
        colorRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                          RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = spacing;
                outRect.right = spacing;
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false);
        colorRecyclerView.setLayoutManager(linearLayoutManager);
        colorAdapter = new ColorAdapter();
        colorRecyclerView.setAdapter(colorAdapter);
        // Assigned before the DrawView is built, because its onReady callback reads it.
        penSize = 4;
        drawingView = new DrawView(activity, BitmapCache.getInstance().getCurrentBitmap(), true, new DrawViewCallback() {

            @Override
            public void onSaved(DoodleState state, Bitmap buffer,
                          Runnable callback) {
                // The saved buffer becomes the edited bitmap, and the fragment closes the same way
                // Cancel does.
                activity.setEditedBitmap(buffer);
                activity.onBackPressed();
            }

            @Override
            public void onReady(DoodleState state) {
                // Example: penSize 4 with a unit size of 2 gives a starting width of 8.
                state.setSize(penSize * state.getUnitSize());
            }
        }, null);
        drawingView.setOnStackChangedListener(this);
        TouchHandler handler = new TouchHandler(drawingView, null);
        // Touch gestures reach the drawing view through this detector, which is backed by a
        // TouchHandler bound to the same view.
        DefaultTouchDetector touchDetector = new DefaultTouchDetector(activity, handler);
        drawingView.setDefaultTouchDetector(touchDetector);
        drawingView.setPen(PenType.BRUSH);
        drawingView.setShape(ShapeType.HAND_WRITE);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(
                R.id.doodle_view_wrap);
        // Index 0 places the drawing surface beneath the wrapper's other children.
        frameLayout.addView(drawingView, 0);
        // Any touch on the canvas collapses the size view early, through onTouchDown.
        drawingView.setOnTouchDownListener(this);
        sizeView = (SizeView) view.findViewById(R.id.pen_size_color_view);
        // Shows the starting colour, which is colors[8] as set by the adapter constructor.
        sizeView.updateColors(1, colorAdapter.colors[selectedColorIndex]);
        sizeView.setOnSizeChangedListener(this);
        // Auto-collapses the size view after 3000 ms by running this fragment's run().
        // onSizeSelected cancels this callback.
        sizeView.postDelayed(this, 3000);
        // Scrolls so the preselected swatch is in view.
        linearLayoutManager.scrollToPositionWithOffset(selectedColorIndex, 0);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (id == R.id.doodle_undo_btn) {
            drawingView.undo();
        } else if (id == R.id.doodle_redo_btn) {
            drawingView.redo();
        } else if (id == R.id.ok_btn) {
            // The result comes back asynchronously through onSaved.
            drawingView.save();
        } else if (id == R.id.pen_hand_write) {
            selectTool(v, PenType.BRUSH, ShapeType.HAND_WRITE);
        } else if (id == R.id.doodle_eraser) {
            selectTool(v, PenType.ERASER, ShapeType.HAND_WRITE);
        } else if (id == R.id.pen_line) {
            selectTool(v, PenType.BRUSH, ShapeType.LINE);
        } else if (id == R.id.pen_rect) {
            selectTool(v, PenType.BRUSH, ShapeType.HOLLOW_ROUND_RECT);
        } else if (id == R.id.pen_oval) {
            selectTool(v, PenType.BRUSH, ShapeType.HOLLOW_OVAL);
        } else if (id == R.id.pen_arrow) {
            selectTool(v, PenType.BRUSH, ShapeType.ARROW);
        }
    }

    /**
     * Recomputes the width on every tool switch, so moving between eraser and brush rescales it.
     * Example: penSize 4 and unit size 2 give a brush width of 8 and an eraser width of 32.
     */
    private void selectTool(View tool, DoodlePen doodlePen, ShapeType shapeType) {
        selectedToolView.setSelected(false);
        selectedToolView = tool;
        selectedToolView.setSelected(true);
        drawingView.setPen(doodlePen);
        drawingView.setShape(shapeType);
        // The eraser is four times wider than the brush
        if (doodlePen == PenType.ERASER) {
            drawingView.setSize(penSize * drawingView.getUnitSize() * 4);
        } else {
            drawingView.setSize(penSize * drawingView.getUnitSize());
        }
    }

    @Override
    public void onStackChanged(int undoStackSize, int redoStackSize) {
        // With an empty stack the button is dimmed to 0.4 alpha and disabled; any entry restores
        // full alpha and enables it.
        undoButton.setAlpha(undoStackSize > 0 ? 1.0f : 0.4f);
        undoButton.setEnabled(undoStackSize > 0);
        redoButton.setAlpha(redoStackSize > 0 ? 1.0f : 0.4f);
        redoButton.setEnabled(redoStackSize > 0);
    }

    @Override
    public void onSizeSelected(int position) {
        // A position outside 0–2 leaves penSize unchanged, but the width is still reapplied below.
        // Example: position 2 with unit size 3 gives 21, or 84 for the eraser.
        switch (position) {
            case 0:
                penSize = 2;
                break;
            case 1:
                penSize = 4;
                break;
            case 2:
                penSize = 7;
                break;
        }
        if (drawingView.getPen() == PenType.ERASER) {
            drawingView.setSize(penSize * drawingView.getUnitSize() * 4);
        } else {
            drawingView.setSize(penSize * drawingView.getUnitSize());
        }
        // Choosing a size cancels the pending 3-second auto-collapse.
        sizeView.removeCallbacks(DoodleFragment.this);
    }

    @Override
    public void run() {
        sizeView.collapse();
    }

    @Override
    public void onTouchDown() {
        sizeView.collapse();
    }

    /**
     * Supplies one swatch per entry of the colour resource array. Its constructor also sets the
     * fragment's starting selectedColorIndex.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {
        private final int[] colors;

        public ColorAdapter() {
            colors = activity.getResources().getIntArray(R.array.photoeditor_color_picker_colors);
            selectedColorIndex = 8;
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(activity).inflate(R.layout.doodle_pen_color_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            holder.bindColor(position);
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }
    }

    private class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView colorImage;

        public ColorViewHolder(View itemView) {
            super(itemView);
            this.colorImage = (ImageView) itemView.findViewById(R.id.color_item);
            itemView.setOnClickListener(this);
        }

        public void bindColor(int index) {
            // A fresh drawable is fetched for each bind. LightingColorFilter multiplies its RGB
            // channels by the swatch colour and adds nothing.
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.shape_color_item_background);
            drawable.setColorFilter(new LightingColorFilter(colorAdapter.colors[index], 0));
            colorImage.setBackground(drawable);
            // Only the selected swatch shows the check mark. Others clear it, because recycled
            // holders may still carry one.
            if (selectedColorIndex == index) {
                colorImage.setImageResource(R.drawable.vector_check);
            } else {
                colorImage.setImageDrawable(null);
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // Picking a colour always switches the DrawView to the brush pen before applying the
            // colour.
            drawingView.setPen(PenType.BRUSH);
            drawingView.setColor(new MosaicTexture(colorAdapter.colors[adapterPosition]));
            int oldSelectedColorIndex = selectedColorIndex;
            selectedColorIndex = adapterPosition;
            // Both the old and the new rows are rebound, so the check mark moves from one to the
            // other.
            colorAdapter.notifyItemChanged(oldSelectedColorIndex);
            colorAdapter.notifyItemChanged(selectedColorIndex);
            // Picking a color while erasing switches back to the hand-write brush
            if (selectedToolView.getId() == R.id.doodle_eraser) {
                // Going through onClick lets selectTool move the highlight and reset the shape and
                // the brush width, not just the pen.
                DoodleFragment.this.onClick(handWriteView);
            }
            // Updates the size view's preview to the chosen colour.
            sizeView.updateSelectedColor(colorAdapter.colors[adapterPosition]);
        }
    }
}
