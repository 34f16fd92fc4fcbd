/*
 * A ListView whose rows can be SwipeLayouts, deciding per gesture whether the finger scrolls the
 * list or slides a row. On each down it picks the row under the finger and remembers its adapter
 * item; the first move past the touch slop sets touchState to scroll or swipe, after which
 * onInterceptTouchEvent takes the gesture from the children and onTouchEvent either handles it as
 * the list or forwards it to the row. A down while a row is open instead closes that row and
 * consumes the rest of the gesture. After every draw the open row is matched again to its item,
 * since list scrolling can reuse the view for another position.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {

	/**
	 * touchState values: OFFSET means the direction is still undecided, SWIPED sends events to the
	 * row, SCROLL to the list, and CANCLE only closes the open row.
	 */
	static final  int TOUCH_STATE_OFFSET = 0;
	static final  int TOUCH_STATE_SWIPED = 1;
	static final  int TOUCH_STATE_SCROLL = 2;
	static final  int TOUCH_STATE_CANCLE = 3;
	
	int pointer_id;
	
	int mTouchSlop;
	
	float touchFromX, touchFromY;
	
	int touchState;
	
	/**
	 * Set once movement passes the slop in either direction; after the down it makes
	 * onInterceptTouchEvent take the gesture from children.
	 */
	boolean allow_slop;
	
	boolean startSwpie;
	
	SwipeLayout swipeChild;
	
	/**
	 * Adapter item of the swiped row, used to find its view again after views are reused.
	 */
	Object swipeObject;
	
	public SwipeListView(Context context) {
		this(context, null);
	}
	
	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		touchState = TOUCH_STATE_SCROLL;
	}
	
	/**
	 * Clearing the item makes the next draw's check find no matching row and snap the open one
	 * shut.
	 */
	public void cancleSwipeObject() {
		swipeObject = null;
		invalidate();
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		checkSwipeChild();
	}
	
	/**
	 * Scans only the visible positions for the swiped item. If it is off screen the row is snapped
	 * closed and both fields are cleared; if it now sits in a different view, the old view is
	 * snapped closed and the new one snapped open. Any exception, such as from a view that is not
	 * a SwipeLayout, closes the row and drops the item.
	 */
	private void checkSwipeChild() {
		if (swipeChild != null) {
			try {
				int start = getFirstVisiblePosition();
				int end = getLastVisiblePosition();
				int toPosition = -1;
				for (int i = start; i <= end; i++) {
					Object obj = getObject(i);
					if (ObjectEquals(obj, swipeObject)) {
						toPosition = i;
						break;
					}
				}

				View toScrollChild = getChildUi(toPosition);

				if (toPosition < 0) {
					swipeChild.quick_close();
					swipeChild = null;
					swipeObject = null;
				} else if (swipeChild != toScrollChild) {
					swipeChild.quick_close();
					swipeChild = null;
					swipeChild = (SwipeLayout) toScrollChild;
					swipeChild.touchFromX = touchFromX;
					swipeChild.quick_swipe();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				if (swipeChild != null) {
					swipeChild.quick_close();
					swipeObject = null;
				}
			}
		}
	}
	
	public boolean listSwiped(){
		return swipeChild != null;
	}

	private boolean ObjectEquals(Object obj1, Object obj2) {
		// Null on either side never matches, so a cleared item finds no row.
		return !(obj1 == null || obj2 == null) && obj1.equals(obj2);
	}

	private Object getObject(int position) {
		Object obj = null;
		try {
			// Exceptions, such as from an invalid position, are swallowed and give null.
			obj = getAdapter().getItem(position);
		} catch (Exception ex) {
		}
		return obj;
	}

	private View getChildUi(int position) {
		// Positions count over the whole adapter, while child indices count from the first visible
		// row.
		return getChildAt(position - getFirstVisiblePosition());
	}

	private void performActionDown(MotionEvent event) {
		touchState = TOUCH_STATE_OFFSET;
		pointer_id = event.getPointerId(0);
		int x = (int) event.getX();
		int y = (int) event.getY();
		touchFromX = event.getX();
		touchFromY = event.getY();
		allow_slop = false;
		
		// Brings swipeChild up to date before it is tested for being open.
		checkSwipeChild();

		if(swipeChild != null && swipeChild.openState()) {
			touchState = TOUCH_STATE_CANCLE;
		}
		else {
			int toScrollPosition = pointToPosition(x, y);
			View child = getChildUi(toScrollPosition);
			
			swipeObject = getObject(toScrollPosition);
			
			if(child instanceof SwipeLayout)
				swipeChild = (SwipeLayout)child;
		}
		
		if(swipeChild != null) {
			// The row then measures its drag from the same start point and finger as the list.
			swipeChild.touchFromX = touchFromX;
			swipeChild.pointer_id = pointer_id;
		}
		else {
			// With no swipeable row under the finger, the gesture goes straight to list scrolling.
			touchState = TOUCH_STATE_SCROLL;
		}
	}

	private void onSecondPointerUp(MotionEvent event) {
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int act_pointer_id = event.getPointerId(pointerIndex);
		if(act_pointer_id == pointer_id) {
			int new_pointerIndex = (pointerIndex == 0) ? 1 : 0;
			pointer_id = event.getPointerId(new_pointerIndex);
			touchFromX = event.getX(new_pointerIndex);
			touchFromY = event.getY(new_pointerIndex);
		}
		
		if(swipeChild != null) {
			swipeChild.touchFromX = touchFromX;
			swipeChild.pointer_id = pointer_id;
		}
	}

	private void performActionMove(MotionEvent event) {
		int index = event.findPointerIndex(pointer_id);
		float x = event.getX(index);
		float y = event.getY(index);
		int diffX = (int) Math.abs(touchFromX - x);
		int diffY = (int) Math.abs(touchFromY - y);

		// Vertical movement is tested first, so a diagonal that passes the slop on both axes
		// scrolls the list.
		if (diffY > mTouchSlop) {
			touchState = TOUCH_STATE_SCROLL;
			allow_slop = true;
		} else if (diffX > mTouchSlop) {
			touchState = TOUCH_STATE_SWIPED;
			allow_slop = true;
			startSwpie = true;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startSwpie = false;
			// Runs before super so the state is set before interception and before children see
			// the down.
			performActionDown(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int act = event.getActionMasked();
		switch (act) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				onSecondPointerUp(event);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (touchState == TOUCH_STATE_OFFSET) {
					performActionMove(event);
				}
				break;
			}
		}

		boolean is_intercept = super.onInterceptTouchEvent(event);
		
		// The down itself is never taken, so children still get their press; later events are
		// taken once the direction is decided or a row is being closed.
		if(event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			is_intercept = is_intercept || touchState == TOUCH_STATE_CANCLE || allow_slop;
		}

		return is_intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getActionMasked();
		
		if(act == MotionEvent.ACTION_POINTER_UP) {
			onSecondPointerUp(event);
		}

		switch(touchState) {
			case TOUCH_STATE_OFFSET: {
				if(act == MotionEvent.ACTION_MOVE) {
					performActionMove(event);
				}
				// The list keeps its own touch handling while the direction is undecided.
				super.onTouchEvent(event);
				break;
			}
			case TOUCH_STATE_SWIPED: {
				// The list's own handling is skipped here, so it does not scroll during a swipe.
				if(swipeChild != null)
				swipeChild.onSwipeEvent(event);
				break;
			}
			case TOUCH_STATE_SCROLL: {
				super.onTouchEvent(event);
				break;
			}
			case TOUCH_STATE_CANCLE: {
				if(swipeChild != null) {
					swipeChild.smoothClose();
					// With swipeChild cleared, the rest of this gesture does nothing.
					swipeChild = null;
				}
				break;
			}
		}

		// Always consumes, so the list keeps receiving the whole gesture.
		return true;
	}
}
