package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Market row that folds: progress 1 shows only the top foldedHeight pixels, progress 0 the full
 * content; heights in between are interpolated.
 */
public class FolderLayout extends FrameLayout {

	int foldedHeight;

	float foldProgress = 1.0f;

	public FolderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFoldedHeight(int height) {
		foldedHeight = height;
		requestLayout();
	}

	public void setFoldProgress(float progress) {
		foldProgress = progress;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int fullHeight = getMeasuredHeight();
		int folded = Math.min(foldedHeight, fullHeight);
		int height = (int) (fullHeight - (fullHeight - folded) * foldProgress);
		setMeasuredDimension(getMeasuredWidth(), height);
	}
}
