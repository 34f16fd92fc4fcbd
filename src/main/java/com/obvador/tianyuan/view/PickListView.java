/*
 * Implements a vertical picker wheel: adapter items of equal height pickItemHeight sit at fixed
 * content offsets and the view itself scrolls, with the item in the center band counting as
 * picked. Touch handling drags or flings scrollY through the scroller, computeScroll advances it
 * and refreshes the visible children, and scrollExactly snaps the result to an item boundary
 * before checkPositionChange reports a new pick to OnPickChangeListener. Children are rebuilt in
 * onMeasure whenever the adapter or size changes, and freshActives keeps only views near the
 * viewport, moving the rest to recycleList for reuse as adapter convertViews. dispatchDraw paints
 * fading shades and two divider lines over the children to mark the center band.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.obvador.tianyuan.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class PickListView extends AdapterView<BaseAdapter> {

    OverScroller mScroller;

    final int mTouchSlop;
    final int minumFling;
    final int maxumFling;
    /**
     * 32 dp, passed as the last fling argument in onEventFinish.
     */
    final int boudLength;

    /**
     * Touch state: the tracked pointer id, the y where the drag is anchored, and whether the
     * gesture has turned into a drag rather than a tap.
     */
    int pointerId;
    float touchFromY;
    boolean allow_slop;

    /**
     * scrollY at the drag anchor; a move scrolls to flingFromY plus the finger's distance from
     * touchFromY.
     */
    int flingFromY;
    VelocityTracker vcTracker;

    ListDataSetObserver dataObserver;

    /**
     * Padding and size from the last measure; any difference on the next onMeasure forces every
     * child to be rebuilt.
     */
    int oldPaddingLeft = 0;
    int oldPaddingTop = 0;
    int oldPaddingRight = 0;
    int oldPaddingBottom = 0;
    int oldListWidth = 0;
    int oldListHeight = 0;
    /**
     * Last position reported to the listener; -1 so the first settled position after setAdapter
     * differs from it and gets reported.
     */
    int oldPosition = -1;
    boolean dataChanged;

    int pickItemHeight;
    BaseAdapter listAdapter;

    // View和position的映射关系
    HashMap<View, String> positionMap;

    // 显示中的僚机view
    LinkedList<View> activesList;
    // 等待复用的僚机view
    LinkedList<View> recycleList;
    // 等待销毁的僚机view
    LinkedList<View> destroyList;
    /**
     * Guards the list and map updates in destroyViews and freshActives.
     */
    Object lockObject;

    Paint line_paint;
    Rect shadowRect;
    Paint headerPaint;
    Paint footerPaint;
    int headerShadow = 0;
    int footerShadow = 0;

    int pickShadowColor;
    int pickLineColor;
    /**
     * Set by setAdapter so the next installViews scrolls back to item 0 centered.
     */
    boolean resetScroll;

    public PickListView(Context context) {
        this(context, null);
    }

    public PickListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mScroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        minumFling = conf.getScaledMinimumFlingVelocity();
        maxumFling = conf.getScaledMaximumFlingVelocity();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PickListView);
        float density = context.getResources().getDisplayMetrics().density;
        // Styleable index 1 is the item height (default 32 dp) and index 0 the shade color
        // (default white).
        pickItemHeight = a.getDimensionPixelSize(1, (int) (32 * density));
        pickShadowColor = a.getColor(0, Color.WHITE);
        a.recycle();

        boudLength = (int) (32 * density);
        dataObserver = new ListDataSetObserver();
        positionMap = new HashMap<View, String>();

        activesList = new LinkedList<View>();
        recycleList = new LinkedList<View>();
        destroyList = new LinkedList<View>();
        lockObject = new Object();

        line_paint = new Paint();
        line_paint.setAntiAlias(true);
        line_paint.setColor(Color.parseColor("#a0a0a0"));

        shadowRect = new Rect();
        headerPaint = new Paint();
        footerPaint = new Paint();
    }

    @Override
    public BaseAdapter getAdapter() {
        return this.listAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Moves the observer to the new adapter, stops any scroll and flags a full rebuild with scroll
     * reset; the rebuild itself happens in the onMeasure that requestLayout triggers.
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        if (listAdapter != null) {
            listAdapter.unregisterDataSetObserver(dataObserver);
        }
        listAdapter = adapter;
        if (listAdapter != null) {
            listAdapter.registerDataSetObserver(dataObserver);
        }
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        dataChanged = true;
        resetScroll = true;
        oldPosition = -1;

        requestLayout();
    }

    OnPickChangeListener mListener;

    public void setOnPickChangeListener(OnPickChangeListener l) {
        mListener = l;
    }

    @Override
    public void setSelection(int position) {

    }

    /**
     * Without an exact spec the width is only the horizontal padding and the height fits seven
     * items plus padding. Children are rebuilt here, not in a layout pass, when the data changed
     * or padding or size differ from the last pass.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int useWidth = 0;
        int useHeight = 0;
        if (widthMode == MeasureSpec.EXACTLY) {
            useWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            useWidth = getPaddingLeft() + getPaddingRight();
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            useHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            useHeight = getPaddingTop() + getPaddingBottom() + 7 * pickItemHeight;
        }

        setMeasuredDimension(useWidth, useHeight);

        int newPaddingTop = getPaddingTop();
        int newPaddingLeft = getPaddingLeft();
        int newPaddingRight = getPaddingRight();
        int newPaddingBottom = getPaddingBottom();

        if (oldPaddingLeft != newPaddingLeft || oldPaddingTop != newPaddingTop || oldPaddingRight != newPaddingRight || oldPaddingBottom != newPaddingBottom || useWidth != oldListWidth
                || useHeight != oldListHeight) {
            oldListWidth = useWidth;
            oldListHeight = useHeight;
            oldPaddingLeft = newPaddingLeft;
            oldPaddingTop = newPaddingTop;
            oldPaddingRight = newPaddingRight;
            oldPaddingBottom = newPaddingBottom;
            dataChanged = true;
        }
        if (dataChanged) {
            dataChanged = false;
            destroyViews();
            installViews();
        }

    }

    /**
     * Children draw first; the canvas is then translated by scrollY so the overlay stays fixed in
     * the view while the content scrolls under it.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.save();
        canvas.translate(0, getScrollY());
        int measureWidth = getMeasuredWidth();
        int measureHeight = getMeasuredHeight();
        
        // Height of each shade, the space above and below the center item: a 224 px view with 32
        // px items gives 96, so the band spans 96..128 and the divider lines are drawn at y = 96
        // and y = 128.
        int shadeHeight = (measureHeight - pickItemHeight) / 2;
        shadowRect.left = 0;
        shadowRect.right = measureWidth;
        shadowRect.top = 0;
        shadowRect.bottom = shadeHeight;

        if (headerShadow != shadeHeight) {
            int red = Color.red(pickShadowColor);
            int green = Color.green(pickShadowColor);
            int blue = Color.blue(pickShadowColor);
            // The header fades from opaque at the top edge to alpha 0x60 at the band; the footer
            // below mirrors it, so items dim toward both edges.
            int startColor = Color.argb(0xff, red, green, blue);
            int centerColor = Color.argb(0xe0, red, green, blue);
            int stopColor = Color.argb(0x60, red, green, blue);

            Shader mShader = new LinearGradient(0, 0, 0, shadeHeight,
                    new int[] { startColor, centerColor, stopColor }, null,
                    Shader.TileMode.REPEAT);
            headerPaint.setShader(mShader);
        }
        canvas.drawRect(shadowRect, headerPaint);

        shadowRect.bottom = measureHeight;
        shadowRect.top = measureHeight
                - ((measureHeight - pickItemHeight) / 2);

        if (footerShadow != shadeHeight) {
            int red = Color.red(pickShadowColor);
            int green = Color.green(pickShadowColor);
            int blue = Color.blue(pickShadowColor);
            int startColor = Color.argb(0x60, red, green, blue);
            int centerColor = Color.argb(0xe0, red, green, blue);
            int stopColor = Color.argb(0xff, red, green, blue);

            Shader mShader = new LinearGradient(0, shadowRect.top, 0, shadowRect.bottom,
                    new int[] { startColor, centerColor, stopColor }, null,
                    Shader.TileMode.REPEAT);
            footerPaint.setShader(mShader);
        }
        canvas.drawRect(shadowRect, footerPaint);

        canvas.drawLine(0, (measureHeight - pickItemHeight) / 2, measureWidth,
                (measureHeight - pickItemHeight) / 2, line_paint);
        canvas.drawLine(0, measureHeight - (measureHeight - pickItemHeight) / 2, measureWidth, measureHeight - (measureHeight - pickItemHeight) / 2, line_paint);

        canvas.restore();
    }

    int getListCount() {
        return listAdapter != null ? listAdapter.getCount() : 0;
    }

    /**
     * Offset that centers item 0 in the drawable area: 32 px items in a 224 px area give 16 - 112
     * = -96, so it is negative whenever more than one item fits. Zero with no adapter or no items.
     */
    int getMinScroll() {
        int count = getListCount();
        int minScroll = 0;
        if (count > 0) {
            int drawHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            minScroll = pickItemHeight / 2 - drawHeight / 2;
        }
        return minScroll;
    }

    /**
     * Offset that centers the last item: 10 items of 32 px in a 224 px area give 320 - 112 - 16 =
     * 192, putting the view center at 304, the middle of item 9.
     */
    int getMaxScroll() {
        int count = getListCount();
        int maxScroll = 0;
        if (count > 0) {
            int drawHeight = getMeasuredHeight() - getPaddingTop()
                    - getPaddingBottom();
            maxScroll = count * pickItemHeight - (drawHeight / 2) - (pickItemHeight / 2);
        }
        return maxScroll;
    }

    /**
     * Detaches every active child and moves it to recycleList, taking from the tail of the list
     * each time.
     */
    void destroyViews() {
        synchronized (lockObject) {
            int size = activesList.size();
            for (int i = size - 1; i >= 0; i--) {
                View child = activesList.remove(i);
                positionMap.remove(child);
                removeViewInLayout(child);
                recycleList.add(child);
            }
        }
    }

    /**
     * One step of destroyViews for a single view; freshActives calls it while holding the lock.
     */
    void destroyChild(View child) {
        activesList.remove(child);
        positionMap.remove(child);
        removeViewInLayout(child);
        recycleList.add(child);
    }

    /**
     * Returns a recycled view or null; with none left the adapter gets null as convertView and
     * must inflate.
     */
    View obtainChild() {
        return recycleList.isEmpty() ? null : recycleList.remove(0);
    }

    /**
     * Snaps scrollY toward getMinScroll to the nearest item boundary and clamps it to the scroll
     * range: with min -96, 32 px items and scrollY -70, remain is 26 and target -96. A move is
     * animated with a duration of 4 per pixel, at most 240, and computeScroll calls back here when
     * it ends; once aligned, the position is reported instead.
     */
    void scrollExactly(boolean down) {
        int scrollY = getScrollY();
        int remain = (scrollY - getMinScroll()) % pickItemHeight;
        int target = scrollY - remain;
        target = Math.max(target, getMinScroll());
        target = Math.min(target, getMaxScroll());
        if (target != scrollY) {
            int delta = Math.abs(target - scrollY);
            int duration = delta * 4;
            duration = Math.min(240, duration);
            mScroller.startScroll(0, scrollY, 0, target - scrollY, duration);
            invalidate();
        } else {
            checkPositionChange(getScrollY());
        }
    }

    /**
     * Stops any running scroll, moves to item 0 if resetScroll is set, then creates the visible
     * children and snaps; does nothing without an adapter.
     */
    void installViews() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        if (listAdapter != null) {
            int scrollY = getScrollY();
            if (resetScroll) {
                resetScroll = false;
                scrollY = getMinScroll();
                scrollTo(0, scrollY);
            }
            freshActives(scrollY, true);
            scrollExactly(false);
        }
    }

    /**
     * Keeps views for the items from half a viewport above scrollY to one and a half viewports
     * below it, clamped to 0..count-1: scrollY 0, drawHeight 224 and 32 px items give -3 (clamped
     * to 0) through 10. Views outside are gathered in destroyList and removed afterwards, because
     * removing them from positionMap while iterating its key set would break the iteration.
     */
    void freshActives(int scrollY, boolean down) {
        int drawHeight = getMeasuredHeight() - getPaddingTop()
                - getPaddingBottom();
        int index_from = (scrollY - drawHeight / 2) / pickItemHeight;
        int index_top = (scrollY + drawHeight + (drawHeight / 2)) / pickItemHeight;
        int count = getListCount() - 1;
        index_top = Math.min(count, index_top);
        index_from = Math.max(0, index_from);

        synchronized (lockObject) {
            Set<View> pmap = positionMap.keySet();
            for (View entry : pmap) {
                String position = positionMap.get(entry);
                int index = Integer.parseInt(position);
                if (index < index_from || index > index_top) {
                    destroyList.add(entry);
                }
            }
            for (View entry : destroyList) {
                destroyChild(entry);
            }
            destroyList.clear();

            // Going down adds missing items top to bottom, appending each child; going up adds
            // them bottom to top, inserting each at index 0, matching the side new items enter
            // from.
            if (down) {
                for (int i = index_from; i <= index_top; i++) {
                    String temp = String.valueOf(i);
                    // Positions are stored as strings, so presence is a linear containsValue scan
                    // over all active views.
                    if (!positionMap.containsValue(temp)) {
                        addChildView(i, down);
                    }
                }
            } else {
                for (int i = index_top; i >= index_from; i--) {
                    String temp = String.valueOf(i);
                    if (!positionMap.containsValue(temp)) {
                        addChildView(i, down);
                    }
                }
            }
        }
    }

    /**
     * Reuses a recycled view as convertView, measures it to the inner width and pickItemHeight,
     * and lays it out at the fixed content offset paddingTop + position * pickItemHeight;
     * scrolling the parent, not moving the child, brings it into view.
     */
    void addChildView(int position, boolean down) {
        // Create and measure the new views
        View child = obtainChild();
        if (child != null) {
            // Resets pending layout state left on the recycled view before the adapter rebinds it.
            cleanupLayoutState(child);
        }
        child = listAdapter.getView(position, child, this);
        int match_width = getMeasuredWidth() - getPaddingLeft()
                - getPaddingRight();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                match_width,
                MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(pickItemHeight,
                MeasureSpec.EXACTLY);
        int layoutTop = getPaddingTop() + position * pickItemHeight;
        int layoutLeft = getPaddingLeft();

        positionMap.put(child, String.valueOf(position));
        activesList.add(child);
        addViewInLayout(child, down ? getChildCount() : 0,
                new AbsListView.LayoutParams(match_width,
                pickItemHeight));
        child.measure(childWidthSpec, childHeightSpec);
        child.layout(layoutLeft, layoutTop, layoutLeft + match_width,
                layoutTop + pickItemHeight);
    }

    /**
     * onChanged rebuilds the children at the current scroll on the next measure; onInvalidated
     * only requests layout, so children are rebuilt then only if padding or size also changed.
     */
    class ListDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = false;
            requestLayout();
        }

    }

    /**
     * When the tracked pointer lifts, the gesture passes to the other pointer (index 1 if the
     * lifted one was 0, else 0) and the anchors reset to the current scroll so the content does
     * not jump; the velocity history is cleared for the same reason.
     */
    void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == this.pointerId) {
            if (vcTracker != null) {
                vcTracker.clear();
            }
            // Pick a new pointer to pick up the slack.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.pointerId = ev.getPointerId(newPointerIndex);
            touchFromY = ev.getY(newPointerIndex);
            flingFromY = getScrollY();
        }
    }

    /**
     * Takes the gesture from children when a scroll is still running at ACTION_DOWN, or once the
     * finger passes touch slop, in which case the parent is also told not to intercept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                intercepted = true;
            } else {
                pointerId = ev.getPointerId(0);
                flingFromY = getScrollY();
                touchFromY = ev.getY();
                allow_slop = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            int pointerIndex = ev.findPointerIndex(pointerId);
            int slop_dy = (int) (ev.getY(pointerIndex) - touchFromY);
            if (Math.abs(slop_dy) > mTouchSlop) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                allow_slop = true;
                intercepted = true;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            onSecondaryPointerUp(ev);
            break;
        }

        return intercepted;
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (vcTracker == null) {
            vcTracker = VelocityTracker.obtain();
        }
        vcTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A touch that stops a running scroll counts as a drag, so lifting it flings and snaps
            // instead of selecting the item under the finger.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                allow_slop = true;
            } else {
                allow_slop = false;
            }
            pointerId = ev.getPointerId(0);
            flingFromY = getScrollY();
            touchFromY = ev.getY();

            break;
        case MotionEvent.ACTION_MOVE:
            int pointerIndex = ev.findPointerIndex(pointerId);
            // A finger moving up gives a positive distance and a larger scrollY, so later items
            // rise. Drag scrolling is not clamped; children for the new offset are created before
            // scrollTo so they exist when it draws.
            int slop_dy = (int) (touchFromY - ev.getY(pointerIndex));
            if (allow_slop) {
                int targetY = flingFromY + slop_dy;
                freshActives(targetY, targetY >= getScrollY());
                scrollTo(0, targetY);
            } else {
                // Crossing the slop only switches to drag mode; scrolling starts with the next
                // move event.
                allow_slop = Math.abs(slop_dy) > mTouchSlop ? true : false;
                if (allow_slop && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            onSecondaryPointerUp(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onEventFinish(ev);

            break;
        }

        return true;
    }

    /**
     * Velocity is in pixels per second. A drag flings from the current offset with the velocity
     * negated, since a downward finger means a smaller scrollY, bounded by getMinScroll and
     * getMaxScroll with boudLength as the last argument; a tap is turned into an item index
     * instead.
     */
    private void onEventFinish(MotionEvent ev) {
        vcTracker.computeCurrentVelocity(1000);
        int velocityY = (int) (vcTracker.getYVelocity());

        vcTracker.recycle();
        vcTracker = null;

        if (allow_slop) {
            int minScroll = getMinScroll();
            int maxScroll = getMaxScroll();
            mScroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, minScroll, maxScroll, 0, boudLength);

        } else {
            // onclick
            int pointerIndex = ev.findPointerIndex(pointerId);
            int ey = (int) ev.getY(pointerIndex);
            ey += getScrollY();
            int height = getMeasuredHeight();
            // Converts the touch to content coordinates and then to an index; with no padding
            // getMinScroll equals -(height - pickItemHeight)/2, so this reduces to ey /
            // pickItemHeight. In a 224 px view with 32 px items and item 0 centered (scrollY -96),
            // a tap at y 150 gives ey 54 and index 1.
            int pressIndex = (ey - getMinScroll() - (height - pickItemHeight)
                    / 2)
                    / pickItemHeight;
            int listCount = getListCount();
            pressIndex = Math.min(listCount - 1, pressIndex);
            pressIndex = Math.max(0, pressIndex);
            String key = String.valueOf(pressIndex);

            // Only a tapped item that currently has a view scrolls to the center, with a duration
            // of one per pixel clamped to 120..480.
            if (positionMap.containsValue(key)) {
                int targetY = getMinScroll() + pressIndex * pickItemHeight;
                int startY = getScrollY();
                int dY = Math.abs(targetY - startY);
                int duration = Math.min(Math.max(120, dY), 480);
                mScroller.startScroll(0, startY, 0, targetY - startY, duration);
            }

        }

        invalidate();
    }

    /**
     * Position is the whole-item offset from getMinScroll; it is reported only when it lies inside
     * the adapter range, a listener is set and it differs from the last report.
     */
    private void checkPositionChange(int scrollY) {
        int minScroll = getMinScroll();
        int position = (scrollY - minScroll) / pickItemHeight;
        int count = getListCount();
        if (position >= 0 && position < count && mListener != null) {
            if (position != oldPosition) {
                oldPosition = position;
                mListener.onPickChange(oldPosition);
            }
        }
    }

    /**
     * Each time computeScrollOffset returns true, children are refreshed for the new offset before
     * scrolling to it; then either another frame is scheduled or, at the final y, scrollExactly
     * snaps or reports the pick.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int scrollY = mScroller.getCurrY();
            boolean down = scrollY >= getScrollY();
            freshActives(scrollY, down);
            scrollTo(0, scrollY);

            int finish_y = mScroller.getFinalY();
            if (scrollY == finish_y) {
                int start_y = mScroller.getStartY();
                down = finish_y < start_y ? false : true;
                scrollExactly(down);

            } else {
                invalidate();
            }
        }
    }

    public interface OnPickChangeListener {
        void onPickChange(int position);
    }

}
