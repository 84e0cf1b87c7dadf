/*
 * Lays its children out on a grid of equal cells separated by a fixed pixel gap. Each child's
 * LayoutParams gives its row, column and spans. A cell's height is its width times the item ratio,
 * and the same formula sets the measured height when the parent does not fix it. All touches are
 * routed to a TableTouchHelper, which also owns the FrameLayout that wraps this table.
 * getTableBitmap renders the grid at the activity's save scale.
 */
package com.prisario.photoeditor.puzzle.editor.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prisario.photoeditor.puzzle.editor.PuzzleActivity;

public class TableLayout extends ViewGroup {
    private int rowCount;
    private int columnCount;
    private float itemRatio;
    private int spacing;
    /**
     * The helper is built in the field initializer, so its constructor already adds this table to
     * the helper's FrameLayout. That container, not the table itself, is what callers should place
     * on screen.
     */
    private TableTouchHelper dragHelper = new TableTouchHelper(this);

    public TableLayout(Context context) {
        super(context);
    }

    public void setTableSize(int rows, int columns) {
        this.rowCount = rows;
        this.columnCount = columns;
        requestLayout();
    }

    public void setItemRatio(float ratio) {
        this.itemRatio = ratio;
        requestLayout();
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public void setSpacingColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // shouldIntercept always returns true, so every touch is taken from the cells and handled
        // in onTouchEvent by the helper.
        return dragHelper.shouldIntercept(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return dragHelper.onTouch(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        int columns = Math.max(columnCount, 1);
        float ratio = itemRatio > 0 ? itemRatio : 1.0f;
        // width and spacing are ints, so the division is done in integers before the result
        // becomes a float. For example, width 1000, spacing 10 and 3 columns give (1000 − 40) / 3
        // = 320.
        float cellWidth = (width - spacing * (columns + 1)) / columns;
        float cellHeight = cellWidth * ratio;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Each cell starts after its own gap plus one gap per earlier column. With cellWidth
            // 320 and spacing 10, column 1 gives left 340. A columnSpan of 2 gives right = 3·320 +
            // 3·10 = 990, leaving a final 10 px gap before 1000.
            int left = (int) (params.column * cellWidth + (params.column + 1) * spacing);
            int top = (int) (params.row * cellHeight + (params.row + 1) * spacing);
            int right = (int) ((params.column + params.columnSpan) * cellWidth + (params.column + 1 + (params.columnSpan - 1)) * spacing);
            int bottom = (int) ((params.row + params.rowSpan) * cellHeight + (params.row + 1 + (params.rowSpan - 1)) * spacing);
            child.layout(left, top, right, bottom);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params place a child at row 0, column 0 with both spans 1.
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public FrameLayout getDraggingContainer() {
        return dragHelper.getContainer();
    }

    public void setOnTableSwapListener(TableTouchHelper.OnTableSwapListener listener) {
        dragHelper.setSwapListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With a fixed height, the parent's size is kept. Otherwise height = rows·cellWidth·ratio
        // + spacing·(rows+1). For example, 2 rows, ratio 1, cellWidth 320 and spacing 10 give 670.
        if (heightMode != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int rows = Math.max(rowCount, 1);
            int columns = Math.max(columnCount, 1);
            float ratio = itemRatio > 0 ? itemRatio : 1.0f;
            int cellWidth = (width - spacing * (columns + 1)) / columns;
            int height = (int) (rows * (cellWidth * ratio) + spacing * (rows + 1));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The String setters are used by the XML loader. A null value restores the default (0 for
     * position, 1 for span). A non-numeric value throws NumberFormatException.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int row;
        public int column;
        public int rowSpan = 1;
        public int columnSpan = 1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setRowSpan(String rowSpan) {
            if (rowSpan == null)
                this.rowSpan = 1;
            else
                this.rowSpan = Integer.parseInt(rowSpan);
        }

        public void setColumnSpan(String columnSpan) {
            if (columnSpan == null)
                this.columnSpan = 1;
            else
                this.columnSpan = Integer.parseInt(columnSpan);
        }

        public void setRow(String row) {
            if (row == null)
                this.row = 0;
            else
                this.row = Integer.parseInt(row);
        }

        public void setColumn(String column) {
            if (column == null)
                this.column = 0;
            else
                this.column = Integer.parseInt(column);
        }
    }

    public Bitmap getTableBitmap() {
        // Children are drawn in their unselected state so the drag highlight does not reach the
        // saved image.
        clearSelection();
        if (getWidth() > 0 && getHeight() > 0) {
            // The context must be a PuzzleActivity or this cast throws. The bitmap is view size ×
            // scale, and the canvas scale makes draw() fill it.
            float scale = ((PuzzleActivity) getContext()).getSaveScale();
            Bitmap bitmap = Bitmap.createBitmap((int) (getWidth() * scale), (int) (getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            canvas.drawColor(Color.WHITE);
            draw(canvas);
            return bitmap;
        }
        // Returns null before the first layout, while the size is still zero.
        return null;
    }

    public void refresh() {
        clearSelection();
        invalidate();
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
    }
}
