package com.obvador.tianyuan.view;

import com.obvador.tianyuan.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Corner label: the text is drawn rotated by the degree attribute around the view's centre.
 */
public class RotTextView extends TextView {

	float degree;

	public RotTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotTextView);
		degree = a.getFloat(R.styleable.RotTextView_degree, 0f);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
