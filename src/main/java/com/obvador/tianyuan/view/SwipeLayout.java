/*
 * A row that slides sideways to reveal content past its right edge: children sit side by side from
 * the left, and the horizontal scroll offset moves between 0 (closed) and swipeWidth (open).
 * SwipeListView drives it, copying the touch start point and pointer id into touchFromX and
 * pointer_id before forwarding gesture events to onSwipeEvent. Moves follow the finger, and on
 * release or cancel a velocity check picks the open or closed state, which smoothScroll animates
 * through the Scroller that computeScroll applies on each frame.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.obvador.tianyuan.R;

public class SwipeLayout extends FrameLayout {
	
	Scroller mScroller;
	
	/**
	 * Scroll distance, in pixels, that counts as fully open; read from the first SwipeLayout
	 * styleable attribute.
	 */
	int swipeWidth;
	
	int minumFling;
	
	int maxumFling;
	
	/**
	 * True when the target of the last open or close was the open position, even while that
	 * animation is still running.
	 */
	boolean openState;
	
	int mTouchSlop;
	
	/**
	 * Id, not index, of the followed pointer, so moves keep tracking one finger while others come
	 * and go.
	 */
	int pointer_id;
	
	float touchFromX;
	
	/**
	 * Scroll offset that finger movement is added to in onSwipeEvent.
	 */
	int scrollFromX;
	
	VelocityTracker velTracker;
	
	public SwipeLayout(Context context) {
		this(context, null);
	}
	
	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mScroller = new Scroller(context);
		
		TypedArray sytles = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
		swipeWidth = sytles.getDimensionPixelSize(0, 160); //default unit is pixel
		sytles.recycle();
		
		ViewConfiguration conf = ViewConfiguration.get(context);
		maxumFling = conf.getScaledMaximumFlingVelocity();
		minumFling = conf.getScaledMinimumFlingVelocity();
		mTouchSlop = conf.getScaledTouchSlop();

	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Lays each child at its measured size, left to right from x 0, ignoring padding and
		// margins; anything past this view's width stays hidden until scrolled in.
		int child_count = getChildCount();
		int divide_width = 0;
		for(int i=0;i< child_count; i++) {
			View child = getChildAt(i);
			int child_width = child.getMeasuredWidth();
			int child_height = child.getMeasuredHeight();
			child.layout(divide_width, 0, divide_width + child_width, child_height);
			divide_width +=child_width;
		}
	}
	
	boolean openState(){
		return openState;
	}
	

	/**
	 * 平滑滑动关闭自己
	 */
	void smoothClose() {
		openState = false;
		smoothScroll();
	}

	/**
	 * 快速关闭自己
	 */
	void quick_close() {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		openState = false;
		scrollTo(0, 0);
	}

	/**
	 * 快速滑动自己
	 */
	void quick_swipe() {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		openState = true;
		scrollTo(swipeWidth, 0);
	}

	/**
	 * 播放平滑动画
	 */
	void smoothScroll() {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		// Duration is one millisecond per pixel, capped at 180: sliding from scroll 40 to an open
		// width of 160 takes 120 ms.
		int toX = openState ? swipeWidth : 0;
		int startX = getScrollX();
		int duration = Math.min(Math.abs(toX - startX), 180);
		mScroller.startScroll(startX, 0, toX - startX, 0, duration);
		invalidate();
	}
	
	void onSecondPointerUp(MotionEvent event) {
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int act_pointer_id = event.getPointerId(pointerIndex);
		// Only when the followed finger lifts does tracking move to another pointer, index 1 if
		// index 0 lifted and index 0 otherwise, and the start x is reset to that finger so the
		// next move does not jump.
		if(act_pointer_id == pointer_id) {
			int new_pointerIndex = (pointerIndex == 0) ? 1 : 0;
			pointer_id = event.getPointerId(new_pointerIndex);
			touchFromX = event.getX(new_pointerIndex);
		}
	}

	void onTouchCancleOrUp() {
		// Velocity in pixels per second, clamped to the platform maximum.
		velTracker.computeCurrentVelocity(1000, maxumFling);
		float velX = velTracker.getXVelocity();
		
		// A fast fling decides by direction, with leftward (negative) opening; otherwise the row
		// opens if scrolled past half the width, e.g. scroll 90 with width 160 opens and scroll 70
		// closes.
		if(Math.abs(velX) > minumFling)
			openState = velX < 0;
		else
			openState = getScrollX() > swipeWidth/2;
		
		smoothScroll();
	}
	
	void onSwipeEvent(MotionEvent event) {
		if(velTracker == null) {
			velTracker = VelocityTracker.obtain();
		}
		velTracker.addMovement(event);
		int act = event.getActionMasked();
		switch(act) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int index = event.findPointerIndex(pointer_id);
				float x = event.getX(index);
				// Moving the finger left gives a positive difference, which scrolls the content
				// left to reveal the hidden part.
				int diffX = (int) (touchFromX - x);
				int toScrollX = scrollFromX + diffX;
				scrollTo(toScrollX, 0);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				onSecondPointerUp(event);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				onTouchCancleOrUp();
				// The tracker is returned and nulled so the next gesture obtains a fresh one.
				velTracker.recycle();
				velTracker = null;
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
				//展开状态下，需要获得事件拦截权
				int width = getMeasuredWidth();
				float x = event.getX();
				// getX excludes the scroll, so this range is the revealed strip on screen: with
				// width 720 and fully open at 160 it is 560 to 720, and while closed it lies
				// outside the view and never matches.
				if(x > (width - getScrollX()) && x < (width - getScrollX() +swipeWidth)) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			default: {
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		// Keeps redrawing while the Scroller runs, each frame scrolling to its current x.
		if(mScroller.computeScrollOffset()) {
			int curX = mScroller.getCurrX();
			scrollTo(curX, 0);
			invalidate();
		}
	}
}
