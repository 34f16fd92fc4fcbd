package com.obvador.tianyuan.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * SwitchLayout whose pages come from an adapter, one child per item. Positions are reported
 * through the SwitchLayout listener; a reload or data change reports the current page again.
 */
public class UiPagerView extends SwitchLayout {

	static final int TURN_DELAY = 4000;

	BaseAdapter mAdapter;

	boolean autoTurn;

	DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillPages();
		}

		@Override
		public void onInvalidated() {
			fillPages();
		}
	};

	Runnable turnTask = new Runnable() {
		@Override
		public void run() {
			// Wraps from the last page back to the first.
			int count = getChildCount();
			if (count > 1) {
				setDisplayPosition((oldPosition + 1) % count);
			}
			postDelayed(this, TURN_DELAY);
		}
	};

	public UiPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPositionListener(PositionListener l) {
		setOnSwitechListener(l);
	}

	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		removeAllViews();
		oldPosition = 0;
		adapter.registerDataSetObserver(mObserver);
		fillPages();
	}

	/**
	 * Out-of-range indexes (-1 when nothing matched) and calls before setAdapter are ignored.
	 */
	public void setPageIndex(int index) {
		if (index >= 0 && index < getChildCount()) {
			setDisplayPosition(index);
		}
	}

	/**
	 * Calling it again restarts the single timer instead of adding another one.
	 */
	public void startAutoTurn() {
		autoTurn = true;
		removeCallbacks(turnTask);
		postDelayed(turnTask, TURN_DELAY);
	}

	/**
	 * Child i is reused as convertView for item i; extra children are dropped and the page is
	 * clamped to the new count.
	 */
	void fillPages() {
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View page = mAdapter.getView(i, old, this);
			if (page != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(page, i);
			}
		}
		if (getChildCount() > count) {
			removeViews(count, getChildCount() - count);
		}
		oldPosition = Math.max(0, Math.min(oldPosition, count - 1));
		mScroller.abortAnimation();
		scrollTo(getMeasuredWidth() * oldPosition, 0);
		if (count > 0 && mListener != null) {
			mListener.onPositionChange(oldPosition);
		}
	}

	/**
	 * A page chosen before the first measure scrolled by a width of 0, so the offset is
	 * recomputed once the real width is known.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScroller.abortAnimation();
		scrollTo(w * oldPosition, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The timer waits while a finger is down.
		if (autoTurn) {
			removeCallbacks(turnTask);
			int act = ev.getActionMasked();
			if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
				postDelayed(turnTask, TURN_DELAY);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * A recognised horizontal drag keeps the ListView and FreshLayout above from taking the
	 * gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean isIntercept = super.onInterceptTouchEvent(event);
		if (isIntercept && event.getActionMasked() == MotionEvent.ACTION_MOVE && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return isIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		if (allow_slop && event.getActionMasked() == MotionEvent.ACTION_MOVE && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return result;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoTurn) {
			startAutoTurn();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(turnTask);
		super.onDetachedFromWindow();
	}

	public static interface PositionListener extends onSwitechListener {
	}
}
