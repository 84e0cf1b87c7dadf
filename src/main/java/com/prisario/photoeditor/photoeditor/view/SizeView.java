/*
 * Three right-aligned size dots that act as one control. When all dots are fully visible, tapping
 * one selects its index, collapses the row, recolors the dots and notifies the listener. Tapping
 * any dot while collapsed only expands the row. Collapse fades out the unselected dots and slides
 * every dot to the right edge; expand slides them back to their own slots and fades them in. The
 * collapsed state is read from the dots' alpha values rather than kept in a flag.
 */
package com.prisario.photoeditor.photoeditor.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prisario.photoeditor.R;
import com.lb.library.DensityUtil;

public class SizeView extends FrameLayout implements View.OnClickListener {
	private OnSizeChangedListener listener;
	private ImageView firstDot;
	private ImageView secondDot;
	private ImageView thirdDot;
	private LayerDrawable firstDrawable;
	private LayerDrawable secondDrawable;
	private LayerDrawable thirdDrawable;
	private ObjectAnimator[] moveAnimators;
	private ObjectAnimator[] alphaAnimators;
	/**
	 * Index 0..2 of the chosen dot; it starts at 1.
	 */
	private int selectedIndex;
	/**
	 * The last color passed to updateColors or updateSelectedColor; onClick reuses it when the
	 * selection changes.
	 */
	private int selectedColor;
	private int dotSize;

	public SizeView(Context context) {
		this(context, null);
	}

	public SizeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dotSize = DensityUtil.dp2px(context, 28F);
		firstDot = new ImageView(context);
		FrameLayout.LayoutParams layoutParams = new LayoutParams(dotSize, dotSize);
		// Dots are 28dp squares pinned to the right edge; right margins of 0, 1.2 and 2.4 dot
		// sizes leave a 0.2-dot gap between neighbors.
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		layoutParams.rightMargin = 0;
		firstDot.setLayoutParams(layoutParams);
		firstDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.doodle_pen_size_drawable);
		int inset = DensityUtil.dp2px(context, 11F);
		// Insetting layer 1 by 11, 9 and 7dp leaves inner circles of 6, 10 and 14dp, so the dot
		// index grows with the drawn size. updateColors later casts this layer to
		// GradientDrawable.
		firstDrawable.setLayerInset(1, inset, inset, inset, inset);
		firstDot.setImageDrawable(firstDrawable);
		firstDot.setOnClickListener(this);
		secondDot = new ImageView(context);
		layoutParams = new LayoutParams(dotSize, dotSize);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		layoutParams.rightMargin = (int) (dotSize * 1.2F);
		secondDot.setLayoutParams(layoutParams);
		secondDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.doodle_pen_size_drawable);
		inset = DensityUtil.dp2px(context, 9F);
		secondDrawable.setLayerInset(1, inset, inset, inset, inset);
		secondDot.setImageDrawable(secondDrawable);
		secondDot.setOnClickListener(this);
		thirdDot = new ImageView(context);
		layoutParams = new LayoutParams(dotSize, dotSize);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		layoutParams.rightMargin = (int) (dotSize * 2.4F);
		thirdDot.setLayoutParams(layoutParams);
		thirdDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.doodle_pen_size_drawable);
		inset = DensityUtil.dp2px(context, 7F);
		thirdDrawable.setLayerInset(1, inset, inset, inset, inset);
		thirdDot.setImageDrawable(thirdDrawable);
		thirdDot.setOnClickListener(this);
		// The order in which dots are added makes child index i match selectedIndex and the i-th
		// animator slot used by collapse and expand.
		addView(firstDot);
		addView(secondDot);
		addView(thirdDot);
		// Each child gets one move animator and one alpha animator. The initial target and values
		// are placeholders that are replaced before every start.
		ObjectAnimator animator = ObjectAnimator.ofFloat(firstDot, "x", 0);
		moveAnimators = new ObjectAnimator[]{animator, animator.clone(), animator.clone()};
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(firstDot, "alpha", 1.0F, 0);
		alphaAnimators = new ObjectAnimator[]{alphaAnimator, alphaAnimator.clone(), alphaAnimator.clone()};
		selectedIndex = 1;
	}

	public boolean isCollapsed() {
		// Any alpha other than exactly 1, including the middle of an expand animation, counts as
		// collapsed.
		return this.firstDot.getAlpha() != 1.0F || this.secondDot.getAlpha() != 1.0F || this.thirdDot.getAlpha() != 1.0F;
	}

	@Override
	public void onClick(View v) {
		if (this.isCollapsed()) {
			this.expand();
		} else {
			// The first dot, or any view that is not one of the three dots, maps to index 0.
			int index = 0;
			if (v != this.firstDot) {
				if (v == this.secondDot) {
					index = 1;
				} else if (v == this.thirdDot) {
					index = 2;
				}
			}

			this.selectedIndex = index;
			this.collapse();
			this.updateColors(index, this.selectedColor);
			if (this.listener != null) {
				this.listener.onSizeSelected(index);
			}
		}

	}

	public void collapse() {
		if (this.isCollapsed()) {
			return;
		}
		// Fade out the unselected dots and stack all dots at the right edge
		for (int i = 0; i < this.getChildCount(); i++) {
			if (this.selectedIndex != i) {
				this.alphaAnimators[i].setFloatValues(1.0F, 0.0F);
				this.alphaAnimators[i].setTarget(this.getChildAt(i));
				this.alphaAnimators[i].start();
			}

			// Every dot moves to the rightmost slot; e.g. a width of 300 with an 84 px dot gives x
			// = 216, so the selected dot sits where the first dot belongs.
			this.moveAnimators[i].setFloatValues(this.getWidth() - this.dotSize);
			this.moveAnimators[i].setTarget(this.getChildAt(i));
			this.moveAnimators[i].start();
		}
	}

	public void expand() {
		// Unlike collapse there is no early return, so calling this while already expanded
		// restarts the animations toward the same positions.
		for (int i = 0; i < this.getChildCount(); i++) {
			if (this.selectedIndex != i) {
				this.alphaAnimators[i].setFloatValues(0.0F, 1.0F);
				this.alphaAnimators[i].setTarget(this.getChildAt(i));
				this.alphaAnimators[i].start();
			}

			// Slot i lies i*1.2 dot sizes left of the rightmost slot: i = 1 gives width - 2.2 dots
			// and i = 2 gives width - 3.4 dots, which matches the right margins set in the
			// constructor.
			this.moveAnimators[i].setFloatValues(this.getWidth() - this.dotSize * (i + 1) - this.dotSize * 0.2F * i);
			this.moveAnimators[i].setTarget(this.getChildAt(i));
			this.moveAnimators[i].start();
		}

	}

	/**
	 * size must be 0..2 to color a dot.
	 */
	public void updateColors(int size, int color) {
		// Only the dot whose index equals size gets the color; the others are set to a faint
		// translucent black.
		this.selectedColor = color;
		// Layer 1 is the inner shape inset in the constructor; layer 0 is left untouched.
		GradientDrawable firstDrawable = (GradientDrawable) this.firstDrawable.getDrawable(1);
		GradientDrawable secondDrawable = (GradientDrawable) this.secondDrawable.getDrawable(1);
		GradientDrawable thirdDrawable = (GradientDrawable) this.thirdDrawable.getDrawable(1);
		int firstColor;
		if (size == 0) {
			firstColor = color;
		} else {
			firstColor = 0x33000000;
		}

		firstDrawable.setColor(firstColor);
		int secondColor;
		if (size == 1) {
			secondColor = color;
		} else {
			secondColor = 0x33000000;
		}

		secondDrawable.setColor(secondColor);
		int thirdColor;
		if (size == 2) {
			thirdColor = color;
		} else {
			thirdColor = 0x33000000;
		}

		thirdDrawable.setColor(thirdColor);
		// White dots get a gray outline so they stay visible
		if (firstColor == Color.WHITE) {
			firstDrawable.setStroke(1, Color.GRAY);
		} else {
			firstDrawable.setStroke(0, 0);
		}

		if (secondColor == Color.WHITE) {
			secondDrawable.setStroke(1, Color.GRAY);
		} else {
			secondDrawable.setStroke(0, 0);
		}

		if (thirdColor == Color.WHITE) {
			thirdDrawable.setStroke(1, Color.GRAY);
		} else {
			thirdDrawable.setStroke(0, 0);
		}

	}

	public void updateSelectedColor(int color) {
		// Recolors only the selected dot and leaves the other two as they are; any selectedIndex
		// other than 0 or 1 falls to the third dot.
		GradientDrawable shape;
		this.selectedColor = color;
		if (this.selectedIndex == 0) {
			shape = (GradientDrawable) this.firstDrawable.getDrawable(1);
		} else if (this.selectedIndex == 1) {
			shape = (GradientDrawable) this.secondDrawable.getDrawable(1);
		} else {
			shape = (GradientDrawable) this.thirdDrawable.getDrawable(1);
		}

		if (color == Color.WHITE) {
			shape.setStroke(1, Color.GRAY);
		} else {
			shape.setStroke(0, 0);
		}

		shape.setColor(color);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		// Holds a single listener; a new call replaces the previous one, and null stops
		// notifications.
		this.listener = listener;
	}

	public interface OnSizeChangedListener {
		void onSizeSelected(int size);
	}
}
