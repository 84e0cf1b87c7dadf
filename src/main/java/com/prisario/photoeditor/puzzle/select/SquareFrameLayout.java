/*
 * A FrameLayout that derives one side from the other. With reference width (0, the default) the
 * height becomes ratio × width; with reference height (1) the width becomes height ÷ ratio; both
 * are exact specs. Ratio and reference come from XML attributes and default to 1.0 and width.
 */
package com.prisario.photoeditor.puzzle.select;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.prisario.photoeditor.R;

public class SquareFrameLayout extends FrameLayout {
    public static int REFERENCE_WIDTH = 0;
    public static int REFERENCE_HEIGHT = 1;
    private int reference = REFERENCE_WIDTH;
    private float ratio = 1.0f;

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.SquareFrameLayout);
            ratio = array.getFloat(R.styleable.SquareFrameLayout_square_ratio, 1.0f);
            reference = array.getInt(R.styleable.SquareFrameLayout_square_reference, REFERENCE_WIDTH);
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (reference == REFERENCE_WIDTH) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With ratio 0.75 and a 400 px width, the height is forced to exactly 300 px; the
            // product is truncated to an int.
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec((int) (ratio * width),
                            MeasureSpec.EXACTLY);
        } else if (reference == REFERENCE_HEIGHT) {
            // With ratio 0.75 and a 300 px height, the width becomes 400 px; a ratio of 0 would
            // make the division infinite.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) / ratio),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
