/*
 * Draws 27 index labels evenly spaced down the view and maps touch heights to them. onTouchEvent
 * picks the slot under the finger and calls the listener only when it differs from the last one.
 * It clears the highlight on lift or cancel, and onDraw colours the selected slot.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical A–Z plus "#" index. Touching or dragging over a letter reports it once per change.
 */
public class SideBarView extends View {

	static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	static final int COLOR_NORMAL = 0xFF666666;
	static final int COLOR_SELECTED = 0xFFEE9B00;

	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * -1 means nothing is touched, so after a lift or cancel the same letter is reported again on
	 * the next touch.
	 */
	int selected = -1;

	OnTouchSelectListener mListener;

	public SideBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public void setOnTouchSelectListener(OnTouchSelectListener l) {
		mListener = l;
	}

	@Override
	public void onDraw(Canvas canvas) {
		float itemHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
		float cx = getWidth() / 2f;
		// Baseline that centres the text in its slot.
		float offset = (itemHeight - mPaint.ascent() - mPaint.descent()) / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawText(LETTERS[i], cx, getPaddingTop() + itemHeight * i + offset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getActionMasked();
		if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			selected = -1;
			invalidate();
			return true;
		}
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: height 540, no padding and y 100 give 100 * 27 / 540 = 5, which is "F".
		int index = height > 0 ? (int) ((event.getY() - getPaddingTop()) * LETTERS.length / height) : -1;
		// Drags above or below the view clamp to "A" or "#".
		index = Math.max(0, Math.min(index, LETTERS.length - 1));
		if (index != selected) {
			selected = index;
			if (mListener != null) {
				mListener.onTouchListener(LETTERS[index]);
			}
			invalidate();
		}
		// Returning true keeps the move and up events coming to this view.
		return true;
	}

	public static interface OnTouchSelectListener {
		void onTouchListener(String charname);
	}
}
