package com.prisario.photoeditor.puzzle.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Pads grid items so columns get equal widths and paints the gaps with the given color.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int spacing;

    public GridSpacingDecoration(int spacing, int color) {
        this.spacing = spacing;
        // 1 is Paint.ANTI_ALIAS_FLAG.
        paint = new Paint(1);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Paints a strip one spacing high below each child (after its bottom margin) and one spacing
     * wide to its right (after its right margin).
     */
    private void drawGridLines(Canvas canvas, RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
            int left = childAt.getLeft();
            int right = childAt.getRight();
            int i2 = layoutParams.bottomMargin + childAt.getBottom();
            int i3 = this.spacing + i2;
            if (this.paint != null) {
                canvas.drawRect((float) left, (float) i2, (float) right, (float) i3, this.paint);
            }
            int top = childAt.getTop();
            i2 = this.spacing + childAt.getBottom();
            right = layoutParams.rightMargin + childAt.getRight();
            i3 = this.spacing + right;
            if (this.paint != null) {
                canvas.drawRect((float) right, (float) top, (float) i3, (float) i2, this.paint);
            }
        }
    }

    private int getSpanCount(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        // Returns -1 for any layout manager that is neither grid nor staggered grid.
        return layoutManager instanceof StaggeredGridLayoutManager ? ((StaggeredGridLayoutManager) layoutManager).getSpanCount() : -1;
    }

    private boolean isBottomEdge(RecyclerView recyclerView, int i, int i2, int i3) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int i4 = i3 % i2;
            i3 /= i2;
            // The grid branch returns true only for i in [0, i2). i3 and i4 are computed but do
            // not affect the result.
            if ((i / i2) + 1 == 1) {
                return true;
            }
            return false;
        } else if (!(layoutManager instanceof StaggeredGridLayoutManager)) {
            return false;
        } else {
            if (((StaggeredGridLayoutManager) layoutManager).getOrientation() == 1) {
                // Example: count 10, span 3 gives 10 - 1 = 9, so only index 9 qualifies.
                if (i >= i3 - (i3 % i2)) {
                    return true;
                }
                return false;
            } else if ((i + 1) % i2 == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        int f = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        int spanCount = getSpanCount(recyclerView);
        boolean isBottomEdge = isBottomEdge(recyclerView, f, spanCount, recyclerView.getAdapter().getItemCount());
        // Example: spacing 12, span 3 gives i = 8 and i2 = 4. Columns 0, 1 and 2 get left/right
        // 0/8, 4/4 and 8/0. Every item loses 8 px in total, so column widths stay equal.
        int i = this.spacing * (spanCount - 1);
        i /= spanCount;
        int i2 = this.spacing - i;
        int i3 = (f % spanCount) * i2;
        if (isBottomEdge) {
            // With the same numbers, an edge item gets a top offset of 8. Every item gets a bottom
            // offset of one spacing.
            spanCount = ((spanCount - 1) * this.spacing) / spanCount;
        } else {
            spanCount = 0;
        }
        rect.set(i3, spanCount, i - i3, this.spacing);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
        drawGridLines(canvas, recyclerView);
    }
}
