/*
 * Draws a half-transparent black rounded rectangle that fills the view, then a white circle
 * outline of the set radius at its center. setRadius stores the radius and invalidates the view so
 * the circle is redrawn.
 */
package com.prisario.photoeditor.photoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.lb.library.DensityUtil;

public class RadiusView extends View {
	private final Paint paint = new Paint();
	private final RectF bounds;
	private final int cornerRadius;
	private float radius;

	public RadiusView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		cornerRadius = DensityUtil.dp2px(context, 6F);
		// Stroke width is one sixth of the 6dp corner radius, so it is about 1dp.
		paint.setStrokeWidth(cornerRadius / 6F);
		bounds = new RectF(0, 0, 0, 0);
	}

	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0x80000000);
		// Left and top stay 0; the right and bottom edges follow the current view size on every
		// draw.
		bounds.bottom = getHeight();
		bounds.right = getWidth();
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffffff);
		canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, radius, paint);
	}
}
