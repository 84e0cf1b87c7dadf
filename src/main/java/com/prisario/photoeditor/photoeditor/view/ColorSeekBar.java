/*
 * Draws a color-picker bar as a row of equal cells: one leading "no color" cell plus one cell per
 * color in a resource array, and the seek bar's progress is the index of the chosen cell.
 * onSizeChanged sizes the cells and builds the crossed-box path for cell 0. draw paints the
 * palette in the lower half of the view and, while the touch flag is set, a larger swatch of the
 * chosen color above it. getColor and colorAt map a progress value back to its color.
 */
package com.prisario.photoeditor.photoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.prisario.photoeditor.R;
import com.lb.library.DensityUtil;

public class ColorSeekBar extends AppCompatSeekBar {
	private Paint paint;
	private Path path;
	private int strokeWidth;
	private float midY;
	private int cellWidth;
	private boolean startTouch;
	private int[] colors;

	public ColorSeekBar(Context context) {
		this(context, null);
	}

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default background, thumb and progress drawables are removed so only the custom
		// cells drawn in draw are visible.
		setBackground(null);
		setThumb(null);
		setProgressDrawable(null);
		paint = new Paint();
		int[] rawColors = getResources().getIntArray(R.array.photoeditor_color_picker_colors);
		// The first cell stands for "no color" and is drawn as a crossed box
		colors = new int[rawColors.length + 1];
		colors[0] = 0;
		System.arraycopy(rawColors, 0, colors, 1, rawColors.length);
		// Max is the last array index, so progress is always a valid index; e.g. 10 resource
		// colors give 11 entries and a range of 0..10.
		setMax(colors.length - 1);
		strokeWidth = DensityUtil.dp2px(context, 1F);
		paint.setStrokeWidth(strokeWidth);
		path = new Path();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer division: e.g. width 335 with 11 colors gives 30 px cells, and the 5 leftover
		// pixels at the right stay unpainted.
		cellWidth = getWidth() / colors.length;
		midY = getHeight() * 0.5F;
		path.reset();
		// The path traces the top and right edges of cell 0's lower half, a diagonal back to its
		// top-left corner, then the left and bottom edges, giving a box crossed by one diagonal.
		path.moveTo(0, midY);
		path.lineTo(cellWidth - 1, midY);
		path.lineTo(cellWidth - 1, getHeight() - 1);
		path.lineTo(0, midY);
		path.lineTo(0, getHeight() - 1);
		path.lineTo(cellWidth - 1, getHeight() - 1);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		for (int i = 0; i < colors.length; i++) {
			if (i == 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xffff0000);
				canvas.drawPath(path, paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(colors[i]);
				canvas.drawRect(cellWidth * i, midY, cellWidth * (i + 1), getHeight(), paint);
			}
		}

		if (startTouch) {
			paint.setColor(colors[getProgress()]);
			// The swatch spans the chosen cell widened by one stroke width on each side, from the
			// top of the view to three stroke widths above midY.
			canvas.drawRect(getProgress() * cellWidth - strokeWidth, 0, (getProgress() + 1) * cellWidth + strokeWidth, midY - strokeWidth * 3, paint);
		}
	}

	public void setIsStartTouch(boolean startTouch) {
		// Only stores the flag; the swatch appears or disappears on the next draw pass.
		this.startTouch = startTouch;
	}

	public int getColor() {
		return colors[getProgress()];
	}

	public int colorAt(int progress) {
		// No bounds check; progress must lie in 0..getMax().
		return colors[progress];
	}
}
