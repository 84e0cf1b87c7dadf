/*
 * Seek bar that can draw its own track: in double-ori mode it paints a full-width base bar and
 * then a highlight from the horizontal center to the current progress position, so the fill grows
 * left or right from the middle. The thumb is then drawn on top. With the mode off it falls back
 * to the standard seek bar drawing. The attribute constructor turns the mode on.
 */
package com.prisario.photoeditor.photoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.prisario.photoeditor.R;
import com.lb.library.DensityUtil;

public class DoubleOriSeekBar extends AppCompatSeekBar {
	private boolean doubleOri;
	private int barHeight;
	private Drawable baseDrawable;
	private Drawable highlightDrawable;

	public DoubleOriSeekBar(Context context) {
		super(context);
	}

	public DoubleOriSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// newDrawable gives a separate instance, so setBounds in onDraw does not move the seek
		// bar's own progress drawable.
		baseDrawable = getProgressDrawable().getConstantState().newDrawable();
		highlightDrawable = new ColorDrawable(context.getResources().getColor(R.color.this_blue));
		// The bar is 2dp tall, or 3dp when the progress drawable's intrinsic height is not 2dp.
		barHeight = DensityUtil.dp2px(context, 2F);
		if (getProgressDrawable().getIntrinsicHeight() != barHeight) {
			barHeight = DensityUtil.dp2px(context, 3F);
		}
		doubleOri = true;
	}

	public void setDoubleOri(boolean doubleOri) {
		this.doubleOri = doubleOri;
	}

	public boolean getDoubleOri() {
		return this.doubleOri;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (doubleOri) {
			int width = getWidth() - getPaddingRight() - getPaddingLeft();
			int top = (getHeight() - barHeight) / 2;
			// When the intrinsic height differs from barHeight, the base drawable fills the full
			// view height; otherwise it becomes a centered strip barHeight tall.
			if (getProgressDrawable().getIntrinsicHeight() != barHeight) {
				baseDrawable.setBounds(getPaddingLeft(), 0, width + getPaddingLeft(), getHeight());
			} else {
				baseDrawable.setBounds(getPaddingLeft(), top, width + getPaddingLeft(), barHeight + top);
			}
			baseDrawable.draw(canvas);

			// Highlight runs from the center towards the current progress
			float ratio = ((float) getProgress()) / getMax();
			if (getProgress() > getMax() / 2) {
				highlightDrawable.setBounds(width / 2 + getPaddingLeft(), top, (int) (ratio * width) + getPaddingLeft(), top + barHeight);
			} else {
				highlightDrawable.setBounds((int) (ratio * width) + getPaddingLeft(), top, width / 2 + getPaddingLeft(), top + barHeight);
			}
			highlightDrawable.draw(canvas);
			if (getThumb() != null) {
				// The thumb's bounds are relative to the padded track, so the canvas is shifted by
				// the padding minus the thumb offset. Save and restore keep that shift from
				// affecting later drawing.
				int count = canvas.save();
				canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
				getThumb().draw(canvas);
				canvas.restoreToCount(count);
			}
		} else {
			super.onDraw(canvas);
		}

	}
}
