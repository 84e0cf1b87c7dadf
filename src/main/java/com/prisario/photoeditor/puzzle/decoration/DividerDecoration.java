/*
 * RecyclerView item decoration that leaves a fixed gap after every child and fills that gap with a
 * solid color. getItemOffsets reserves the gap and onDraw paints it, and both branch on the same
 * orientation field, so the painted bar lands in the space that was reserved. The constructor
 * validates the orientation first, so a bad value throws before size and color are set.
 */
package com.prisario.photoeditor.puzzle.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A horizontal orientation reserves space on the right and draws vertical bars. A vertical
 * orientation reserves space below and draws horizontal bars.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable drawable;
    private int orientation;
    private int size;

    /**
     * Size is in pixels. The orientation must be one of the LinearLayoutManager constants,
     * otherwise an IllegalArgumentException is thrown.
     */
    public DividerDecoration(int color, int size, int orientation) {
        setOrientation(orientation);
        setSize(size);
        setColor(color);
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.HORIZONTAL) {
            // Only the trailing side is offset, so the last child also gets a gap after it.
            rect.set(0, 0, this.size, 0);
        } else {
            rect.set(0, 0, 0, this.size);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.HORIZONTAL) {
            drawVerticalDividers(canvas, recyclerView, state);
        } else {
            drawHorizontalDividers(canvas, recyclerView, state);
        }
    }

    /**
     * Each bar spans the padded width and starts just below the child's bottom margin. For
     * example, a child bottom of 100, a margin of 4 and a size of 2 give a bar from y 104 to y
     * 106. Only the children currently attached are drawn.
     */
    public void drawHorizontalDividers(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int paddingLeft = recyclerView.getPaddingLeft();
        int width = recyclerView.getWidth() - recyclerView.getPaddingRight();
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int bottom = layoutParams.bottomMargin + child.getBottom();
            this.drawable.setBounds(paddingLeft, bottom, width, this.size + bottom);
            this.drawable.draw(canvas);
        }
    }

    /**
     * Each bar spans the padded height and starts just right of the child's right margin. For
     * example, a child right of 300, a margin of 0 and a size of 6 give a bar from x 300 to x 306.
     */
    public void drawVerticalDividers(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int paddingTop = recyclerView.getPaddingTop();
        int height = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int right = layoutParams.rightMargin + child.getRight();
            this.drawable.setBounds(right, paddingTop, this.size + right, height);
            this.drawable.draw(canvas);
        }
    }

    /**
     * Replaces the drawable on each call. The new color shows on the next draw pass.
     */
    public void setColor(int color) {
        this.drawable = new ColorDrawable(color);
    }

    /**
     * Accepts only HORIZONTAL or VERTICAL, so the two onDraw branches cover every stored value.
     */
    public void setOrientation(int orientation) {
        if (orientation == LinearLayoutManager.HORIZONTAL || orientation == LinearLayoutManager.VERTICAL) {
            this.orientation = orientation;
            return;
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    /**
     * The new size affects offsets only after the RecyclerView lays out its items again.
     */
    public void setSize(int size) {
        this.size = size;
    }
}
