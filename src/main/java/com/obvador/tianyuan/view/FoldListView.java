package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that calls its listener after every draw, so a fold animation driven by the adapter
 * advances one step per frame.
 */
public class FoldListView extends ListView {

	OnAnimationListener mListener;

	public FoldListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAnimationListener(OnAnimationListener l) {
		mListener = l;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mListener != null) {
			mListener.onAnimation();
		}
	}

	public static interface OnAnimationListener {
		void onAnimation();
	}
}
