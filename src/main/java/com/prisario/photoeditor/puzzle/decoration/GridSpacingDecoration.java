/*
 * Adds even spacing between the cells of a grid or staggered-grid RecyclerView and paints that
 * spacing in one color. getItemOffsets splits the horizontal spacing across the columns using the
 * span count and the item's layout position. onDraw then fills a strip below and a strip to the
 * right of every attached child. Both steps read the same spacing value, so the painted strips
 * line up with the reserved gaps.
 */
package com.prisario.photoeditor.puzzle.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    /**
     * Fill paint with anti-aliasing, built once in the constructor.
     */
    private Paint paint;
    /**
     * Gap in pixels, used both for the offsets and for the painted strips.
     */
    private int spacing;

    public GridSpacingDecoration(int spacing, int color) {
        this.spacing = spacing;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Each child gets two rectangles. The first is a strip below it, as wide as the child. The
     * second is a strip to its right that runs from the child's top to its bottom plus spacing, so
     * the corner below and to the right is also covered.
     */
    private void drawGridLines(Canvas canvas, RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft();
            int right = child.getRight();
            int stripTop = layoutParams.bottomMargin + child.getBottom();
            int stripBottom = this.spacing + stripTop;
            if (this.paint != null) {
                canvas.drawRect(left, stripTop, right, stripBottom, this.paint);
            }
            int top = child.getTop();
            int bottom = this.spacing + child.getBottom();
            int stripLeft = layoutParams.rightMargin + child.getRight();
            int stripRight = this.spacing + stripLeft;
            if (this.paint != null) {
                canvas.drawRect(stripLeft, top, stripRight, bottom, this.paint);
            }
        }
    }

    /**
     * Reads the span count from grid and staggered-grid managers and returns -1 for any other
     * layout manager.
     */
    private int getSpanCount(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        return layoutManager instanceof StaggeredGridLayoutManager ? ((StaggeredGridLayoutManager) layoutManager).getSpanCount() : -1;
    }

    /**
     * For a vertical staggered grid, the positions at or after the last full row count. For
     * example, 10 items in 3 spans give a threshold of 9, so only position 9 matches, and 9 items
     * give a threshold of 9, so none match. For a horizontal staggered grid, the last item of each
     * group of spanCount counts, so 3 spans match positions 2, 5 and 8.
     */
    private boolean isBottomEdge(RecyclerView recyclerView, int position, int spanCount, int itemCount) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // The grid branch returns true only for positions in [0, spanCount), the first row.
            if ((position / spanCount) + 1 == 1) {
                return true;
            }
            return false;
        } else if (!(layoutManager instanceof StaggeredGridLayoutManager)) {
            return false;
        } else {
            if (((StaggeredGridLayoutManager) layoutManager).getOrientation() == StaggeredGridLayoutManager.VERTICAL) {
                if (position >= itemCount - (itemCount % spanCount)) {
                    return true;
                }
                return false;
            } else if ((position + 1) % spanCount == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        // Uses the layout position, so offsets follow where the item sits now, even while adapter
        // changes are pending.
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        int spanCount = getSpanCount(recyclerView);
        // Requires an attached adapter, because its item count is read here.
        boolean isBottomEdge = isBottomEdge(recyclerView, position, spanCount, recyclerView.getAdapter().getItemCount());
        // Example: spacing 12, span 3 gives itemOffset = 8 and columnShift = 4. Columns 0, 1 and 2
        // get left/right 0/8, 4/4 and 8/0. Every item loses 8 px in total, so column widths stay
        // equal.
        int itemOffset = this.spacing * (spanCount - 1);
        itemOffset /= spanCount;
        int columnShift = this.spacing - itemOffset;
        // Uses position modulo span as the column, which holds when every item takes one span.
        int left = (position % spanCount) * columnShift;
        int top;
        if (isBottomEdge) {
            // With spacing 12 and span 3, items that match isBottomEdge get a top offset of 8.
            top = ((spanCount - 1) * this.spacing) / spanCount;
        } else {
            top = 0;
        }
        // The right offset is the item's share minus its left offset, and every item gets the full
        // spacing below it.
        rect.set(left, top, itemOffset - left, this.spacing);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        // Strips are drawn under the children, since onDraw runs before they are drawn.
        super.onDraw(canvas, recyclerView, state);
        drawGridLines(canvas, recyclerView);
    }
}
