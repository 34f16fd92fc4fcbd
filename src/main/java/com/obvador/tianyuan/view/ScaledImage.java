package com.obvador.tianyuan.view;

import com.obvador.tianyuan.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height is its width times scaleValue; without the attribute it measures as a
 * plain ImageView.
 */
public class ScaledImage extends ImageView {

	float scaleValue;

	public ScaledImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaledImage);
		scaleValue = a.getFloat(R.styleable.ScaledImage_scaleValue, 0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (scaleValue > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, (int) (width * scaleValue));
		}
	}
}
