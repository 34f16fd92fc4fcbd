/*
 * Draws HomeImage through a circular clip whose radius is half the shorter side.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * HomeImage clipped to the largest circle centred in the view.
 */
public class CircleImage extends HomeImage {

	Path circlePath = new Path();

	public CircleImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResources(int resId) {
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// The path is reused on each draw and reset first so circles do not accumulate.
		circlePath.reset();
		// A 200×100 view gives centre (100, 50) and radius 50.
		circlePath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		// save and restore keep the clip from applying to later drawing on this canvas.
		canvas.save();
		canvas.clipPath(circlePath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
