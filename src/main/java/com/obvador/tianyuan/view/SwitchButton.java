/*
 * An on/off switch that draws a state background across the whole view and a square thumb over it,
 * sliding the thumb with the finger and settling it at one end. slideCurrX is the thumb's left
 * edge, kept between 0 and width minus thumb size; touches drag it within that range and the
 * Scroller animates it, with computeScroll copying the Scroller's x into it. On release the new
 * state is chosen, changeState notifies the listener when the state really changes, and
 * reviseScrollX animates the thumb to the matching end.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.Scroller;

import com.obvador.tianyuan.R;

public class SwitchButton extends View {
	
	/**
	 * True places the thumb at the right end and draws the checked background.
	 */
	boolean switchChecked = false;
	
	Scroller mScroller;
	
	Drawable thumbDrawable;
	
	Drawable defaultDrawable;
	
	Drawable checkedDrawable;
	
	VelocityTracker veTracker;
	
	/**
	 * Left edge of the thumb in pixels, set by drags and by the Scroller rather than by view
	 * scrolling.
	 */
	int slideCurrX;
	
	int slideFromX;
	
	float touchFromX;
	
	int minumFling;
	int maxumFling;
	
	int mTouchSlop;
	
	Rect bounds;
	
	boolean slopHappen;
	
	onStateChangeListener stateListener;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		mScroller = new Scroller(context);
		
		bounds = new Rect();

		ViewConfiguration config = ViewConfiguration.get(context);
		minumFling = config.getScaledMinimumFlingVelocity();
		maxumFling = config.getScaledMaximumFlingVelocity();

		thumbDrawable = context.getResources().getDrawable(R.drawable.switch_thumb_bg);
		defaultDrawable = context.getResources().getDrawable(R.drawable.switch_state_default);
		checkedDrawable = context.getResources().getDrawable(R.drawable.switch_state_checked);
	}
	
	public void onStateChangeListener(onStateChangeListener listener) {
		stateListener = listener;
	}
	
	public boolean getChecked() {
		return switchChecked;
	}
	
	/**
	 * Going through changeState means a programmatic change also notifies the listener.
	 */
	public void setChecked(boolean value) {
		if(switchChecked != value) {
			changeState(value);
		}
	}

	@Override
	public void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		super.onMeasure(wMeasureSpec, hMeasureSpec);
		// Once the size is known, the thumb is animated to the end for the current state.
		reviseScrollX();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// One bounds Rect is reused for both drawables.
		Drawable stateDrawable = (switchChecked ? checkedDrawable: defaultDrawable);
		bounds.left = 0;
		bounds.right = width;
		bounds.top = 0;
		bounds.bottom = height;
		stateDrawable.setBounds(bounds);
		stateDrawable.draw(canvas);

		// The thumb is a square of the shorter side, centred vertically.
		int thumbSize = Math.min(width, height);
		bounds.top = (height - thumbSize) / 2;
		bounds.bottom = bounds.top + thumbSize;
		bounds.left = slideCurrX;
		bounds.right = slideCurrX + thumbSize;
		thumbDrawable.setBounds(bounds);
		thumbDrawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(veTracker == null) {
			veTracker = VelocityTracker.obtain();
		}
		
		veTracker.addMovement(event);
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int thumbSize = Math.min(width, height);
		
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if(!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				// Keeps a parent such as a scrolling list from taking the drag away.
				getParent().requestDisallowInterceptTouchEvent(true);
				// The drag starts from the thumb's resting position for the current state, not
				// from slideCurrX.
				slideFromX = switchChecked ? width - thumbSize : 0;
				// Raw screen coordinates are used throughout this gesture.
				touchFromX = event.getRawX();
				slopHappen = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// The thumb follows the finger's change in x and is clamped to the track.
				slideCurrX = (int) (slideFromX + event.getRawX() - touchFromX);
				slideCurrX = Math.min(width - thumbSize, slideCurrX);
				slideCurrX = Math.max(0, slideCurrX);
				invalidate();
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// Re-bases on the current thumb position so the drag continues without a jump when
				// a finger lifts.
				touchFromX = event.getRawX();
				slideFromX = slideCurrX;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				onTouchFinish();
			}
		}
		return true;
	}
	
	public static interface onStateChangeListener{
		void onStateChanged(boolean checked);
	}
	
	public void onTouchFinish(){
		// Velocity in pixels per second, clamped to the platform maximum; the tracker is then
		// recycled so the next down obtains a new one.
		veTracker.computeCurrentVelocity(1000, maxumFling);

		int vel = (int) veTracker.getXVelocity();
		veTracker.recycle();
		veTracker = null;
		boolean newCheckState;

		// A fling faster than minumFling picks the state by direction, and rightward gives checked.
		// Any slower release toggles.
		if (Math.abs(vel) > minumFling) {
			newCheckState = vel > 0;
		} else {
			newCheckState = switchChecked ? false : true;
		}

		changeState(newCheckState);
	}
	
	private void changeState(boolean newCheckState){
		if (switchChecked != newCheckState) {
			switchChecked = newCheckState;
			if(stateListener != null)
				stateListener.onStateChanged(switchChecked);
		}

		// Runs even when the state is unchanged, so a thumb dragged partway slides back to its
		// end.
		reviseScrollX();
	}
	
	private void reviseScrollX() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int thumbSize = Math.min(width, height);

		int finalX = switchChecked ? width - thumbSize : 0;
		int startX = slideCurrX;

		if (finalX != startX){
			// Sixteen milliseconds per pixel: a 100 by 40 view has a 40 pixel thumb and a 60 pixel
			// track, so a full slide takes 960 ms.
			int duration = 16 * Math.abs(finalX - startX);
			mScroller.startScroll(startX, 0, finalX - startX, 0, duration);
		}

		invalidate();
	}

	@Override
	public void computeScroll() {
		if(mScroller.computeScrollOffset()) {
			// Drives the thumb position rather than the view's scroll.
			slideCurrX = mScroller.getCurrX();
			invalidate();
		}
	}

}
