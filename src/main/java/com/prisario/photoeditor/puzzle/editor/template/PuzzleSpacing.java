/*
 * Holds the gap between grid cells in density-independent units, cycling through the values 0, 4,
 * 9 and 12. It maps the current gap to a stroke icon and converts it to pixels using the screen
 * density.
 */
package com.prisario.photoeditor.puzzle.editor.template;

import android.content.Context;

import com.prisario.photoeditor.R;

public class PuzzleSpacing {
    private int spacing = 4;

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * The cycle is 0 → 4 → 9 → 12 → 0. Any value outside it, such as 7 passed to setSpacing, falls
     * to the last branch and becomes 0.
     */
    public void nextSpacing() {
        if (spacing == 0) {
            spacing = 4;
        } else if (spacing == 4) {
            spacing = 9;
        } else if (spacing == 9) {
            spacing = 12;
        } else {
            spacing = 0;
        }
    }

    public int getSpacing() {
        return spacing;
    }

    public int getStrokeResId() {
        if (spacing == 0) {
            return R.drawable.vector_puzzle_stroke_none;
        } else if (spacing == 9) {
            return R.drawable.vector_puzzle_stroke_medium;
        } else if (spacing == 12) {
            return R.drawable.vector_puzzle_stroke_large;
        } else {
            // A gap of 4, and any value not listed above, shows the small stroke icon.
            return R.drawable.vector_puzzle_stroke_small;
        }
    }

    public int getSpacingPx(Context context) {
        // The product is truncated, not rounded: a gap of 9 at density 2.5 gives 22.5, which
        // becomes 22 px.
        return (int) (context.getResources().getDisplayMetrics().density * spacing);
    }
}
