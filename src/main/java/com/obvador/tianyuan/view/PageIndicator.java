package com.obvador.tianyuan.view;

import com.obvador.tianyuan.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of pageCount dots, centred; the dot at pageIndex is drawn in the highlight colour.
 */
public class PageIndicator extends View {

	static final int COLOR_DEFAULT = 0xFFCCCCCC;
	static final int COLOR_SELECTED = 0xFFEE9B00;

	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	int dotSize;

	int pageCount;

	int pageIndex;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
		// Falls back to 6dp when the layout gives no size.
		int defSize = (int) (6 * getResources().getDisplayMetrics().density);
		dotSize = a.getDimensionPixelSize(R.styleable.PageIndicator_indicatorDipSize, defSize);
		a.recycle();
	}

	/**
	 * A count of 0 draws nothing; an index left beyond the new count goes back to 0.
	 */
	public void setPageCount(int count) {
		pageCount = count;
		if (pageIndex >= pageCount) {
			pageIndex = 0;
		}
		requestLayout();
		invalidate();
	}

	public void setPageIndex(int index) {
		pageIndex = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Dots are one dot size apart.
		int width = pageCount > 0 ? (pageCount * 2 - 1) * dotSize : 0;
		width += getPaddingLeft() + getPaddingRight();
		int height = dotSize + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void onDraw(Canvas canvas) {
		int rowWidth = (pageCount * 2 - 1) * dotSize;
		float left = (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + getPaddingLeft();
		float cy = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f + getPaddingTop();
		float radius = dotSize / 2f;
		for (int i = 0; i < pageCount; i++) {
			mPaint.setColor(i == pageIndex ? COLOR_SELECTED : COLOR_DEFAULT);
			canvas.drawCircle(left + i * 2 * dotSize + radius, cy, radius, mPaint);
		}
	}
}
