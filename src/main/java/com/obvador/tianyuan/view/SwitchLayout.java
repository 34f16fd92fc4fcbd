/*
 * A horizontal pager: each child fills one page the width of this layout, and the scroll x selects
 * which page shows. A horizontal drag past the touch slop is taken from the children and scrolls
 * the pages directly; on release a fling moves one page from oldPosition in its direction, while a
 * slow release snaps to the nearest page, clamped to the existing children. scrollToPosition and
 * setDisplayPosition animate through the Scroller that computeScroll applies, and report each new
 * page index to the listener.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SwitchLayout extends FrameLayout {

	Scroller mScroller;

	int pointer_id;

	float touchFromX;

	/**
	 * Scroll offset when the drag started; finger movement is added to it.
	 */
	int scrollFromX;

	VelocityTracker veloTracker;

	int minumFling;

	int maxumFling;

	int mTouchSlop;

	/**
	 * True once the drag is confirmed to move the pages.
	 */
	boolean allow_slop;

	/**
	 * Index of the page last scrolled to, used on release and to suppress repeat notifications.
	 */
	int oldPosition;

	onSwitechListener mListener;

	public SwitchLayout(Context context) {
		this(context, null);
	}

	public SwitchLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwitchLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		minumFling = conf.getScaledMinimumFlingVelocity();
		maxumFling = conf.getScaledMaximumFlingVelocity();
		mTouchSlop = conf.getScaledTouchSlop();
	}
	
	public void setOnSwitechListener(onSwitechListener l){
		mListener = l;
	}
	
	public void setDisplayPosition(int newPosition) {
		scrollToPosition(newPosition);
	}
	
	/**
	 * 强制滑动到特定位置，尚未测量宽度时使用 widthPix 作为页宽
	 */
	public void setDisplayPosition(int newPosition, int widthPix) {
		int startX = getScrollX();
		int swipeDistance = getMeasuredWidth();
		// An unmeasured layout reports width 0, in which case widthPix is used as the page width.
		swipeDistance = swipeDistance > 0 ? swipeDistance : widthPix; 
		
		int toScrollX = swipeDistance * newPosition;
		// One millisecond per pixel, capped at 320.
		int duration = Math.min(Math.abs(toScrollX - startX), 320);
		mScroller.startScroll(startX, 0, toScrollX - startX, 0, duration);
		invalidate();
		
		if(newPosition != oldPosition) {
			oldPosition = newPosition;
			if(mListener != null) {
				mListener.onPositionChange(newPosition);
			}
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int child_width = getMeasuredWidth();
		int child_height = getMeasuredHeight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();
		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			FrameLayout.LayoutParams flp = (LayoutParams) child.getLayoutParams();

			// Child i occupies page i, inset by padding and its margins: with width 1080 and no
			// insets child 2 spans 2160 to 3240.
			int cl = child_width * i + pl + flp.leftMargin;
			int cr = child_width * (i + 1) - pr - flp.rightMargin;
			int ct = pt + flp.topMargin;
			int cb = child_height - pb - flp.bottomMargin;

			child.layout(cl, ct, cr, cb);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int currX = mScroller.getCurrX();
			scrollTo(currX, 0);
			invalidate();
		}
	}

	public void onSeconderyPointerUp(MotionEvent event) {
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int id = event.getPointerId(pointerIndex);
		if (id == pointer_id) {
			// Velocity from the lifted finger is dropped, and the start points move to the
			// remaining finger and the current scroll so the drag continues without a jump.
			if (veloTracker != null)
				veloTracker.clear();
			int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
			pointer_id = event.getPointerId(newPointerIndex);
			touchFromX = event.getX(newPointerIndex);
			scrollFromX = getScrollX();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean isIntercept = false;
		int act = event.getActionMasked();
		switch (act) {
			case MotionEvent.ACTION_DOWN: {
				// A down during a page animation is taken at once so the user can catch the moving
				// page.
				if (!mScroller.isFinished()) {
					isIntercept = true;
				} else {
					scrollFromX = getScrollX();
					pointer_id = event.getPointerId(0);
					touchFromX = event.getX();
					allow_slop = false;
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				onSeconderyPointerUp(event);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				int pointIndex = event.findPointerIndex(pointer_id);
				int diffX = (int) (touchFromX - event.getX(pointIndex));
				// Only horizontal movement past the slop is taken; vertical moves stay with the
				// children.
				if (Math.abs(diffX) > mTouchSlop) {
					isIntercept = true;
					allow_slop = true;
				}
				break;
			}
		}

		return isIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (veloTracker == null) {
			veloTracker = VelocityTracker.obtain();
		}

		veloTracker.addMovement(event);
		int act = event.getActionMasked();

		switch (act) {
			case MotionEvent.ACTION_DOWN: {
				allow_slop = false;
				// Catching a running animation stops it and lets the drag follow at once without
				// waiting for the slop.
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
					allow_slop = true;
				}
				pointer_id = event.getPointerId(0);
				scrollFromX = getScrollX();
				touchFromX = event.getX();
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onCancleOrUp();
				break;

			case MotionEvent.ACTION_MOVE: {
				int pointerIndex = event.findPointerIndex(pointer_id);
				int diffX = (int) (touchFromX - event.getX(pointerIndex));
				// A drag that reached this layout directly, not by interception, must still pass
				// the slop before the pages move.
				if (!allow_slop && Math.abs(diffX) > mTouchSlop) {
					allow_slop = true;
				}
				if (allow_slop) {
					// Moving the finger left gives a positive difference and scrolls toward the
					// next page; the drag itself is not clamped.
					int toScrollX = scrollFromX + diffX;
					scrollTo(toScrollX, 0);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				onSeconderyPointerUp(event);
				break;
			}
		}

		return true;
	}
	
	public static interface onSwitechListener {
		void onPositionChange(int position);
	}

	public void onCancleOrUp() {
		veloTracker.computeCurrentVelocity(1000, maxumFling);
		int vel = (int) veloTracker.getXVelocity();
		veloTracker.recycle();
		veloTracker = null;

		int toPosition = 0;
		int startX = getScrollX();
		int swipeDistance = getMeasuredWidth();

		// A left fling goes to the next page if the scroll is at or past the current page's start,
		// otherwise stays, and a right fling mirrors this; e.g. with width 1080 on page 1, a left
		// fling at scroll 1200 picks page 2.
		if (Math.abs(vel) > minumFling) {
			if (vel < 0) {
				if (startX >= (oldPosition * swipeDistance)) {
					toPosition = oldPosition + 1;
				} else {
					toPosition = oldPosition;
				}
			} else {
				if (startX <= (oldPosition * swipeDistance)) {
					toPosition = oldPosition - 1;
				} else {
					toPosition = oldPosition;
				}
			}
		} else {
			// Without a fling this rounds to the nearest page: scroll 1700 gives (1700 + 540) /
			// 1080 = 2.
			toPosition = (startX + swipeDistance / 2) / swipeDistance;
		}

		int childCount = getChildCount();
		// Clamping keeps the target between the first and last child, also after a fling off
		// either end.
		toPosition = Math.min(toPosition, childCount - 1);
		toPosition = Math.max(toPosition, 0);
		scrollToPosition(toPosition);
	}
	
	private void scrollToPosition(int toPosition) {
		int swipeDistance = getMeasuredWidth();
		int startX = getScrollX();
		int toScrollX = swipeDistance * toPosition;
		int duration = Math.min(Math.abs(toScrollX - startX), 320);
		mScroller.startScroll(startX, 0, toScrollX - startX, 0, duration);
		invalidate();
		
		// The listener hears only about real page changes.
		if(toPosition != oldPosition) {
			oldPosition = toPosition;
			if(mListener != null) {
				mListener.onPositionChange(toPosition);
			}
		}
	}
}
