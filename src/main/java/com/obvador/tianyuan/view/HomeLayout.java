package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at its LayoutParams size, centred at (centerX * width, centerY * height).
 * AnimatorDialog recomputes the same centre from this layout's measured size.
 */
public class HomeLayout extends ViewGroup {

	public HomeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			int cl = (int) (lp.centerX * width) - cw / 2;
			int ct = (int) (lp.centerY * height) - ch / 2;
			child.layout(cl, ct, cl + cw, ct + ch);
		}
	}

	/**
	 * centerX and centerY are fractions of the layout's width and height, 0.5 by default.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public float centerX = 0.5f;

		public float centerY = 0.5f;

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
