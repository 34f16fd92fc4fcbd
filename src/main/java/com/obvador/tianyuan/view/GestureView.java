/*
 * Nine-point pattern input: a 3x3 grid of circles at fixed fractions of the view size, where
 * touches select circles and the end of the gesture reports the chosen sequence. onTouchEvent
 * feeds moves to onMoveEvent, which hit-tests unselected circles and appends hits to selected.
 * onDraw strokes a path through selected in order up to the last finger position and draws every
 * circle over it. On up or cancel, onOverEvent joins the key values, clears the selection and
 * passes the string to the listener.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.obvador.tianyuan.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 手势密码区域View
 */
public class GestureView extends View {
    /**
     * Both sizes are in pixels and are replaced by styled attributes in the constructor;
     * circleSize is also the hit diameter.
     */
    int circleSize = 100; //绘制的圆形区域大小
    int pathBorder = 40;   //绘制手势时显示的路径边宽
    int pointerId;
    /**
     * Chosen circles in the order they were hit; each also has its selected flag set, so it cannot
     * be hit twice in one pattern.
     */
    List<DrawObject> selected;
    List<DrawObject> drawlist;
    OnGestureListener mListener;
    Rect bounds;//绘制圆形时复用的边界

    float currViewX; //最新一次手势点击的X坐标
    float currViewY; //最新一次手势点击的Y坐标

    Path circlePath; //绘制路径对象
    Paint pathPaint; //绘制路径画笔
    Drawable defCircle;
    Drawable redCircle;

    public GestureView(Context context) {
        this(context, null);
    }

    public GestureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GestureView);
        // Attribute indexes 0 and 1 of the GestureView styleable supply circle size and path
        // width, falling back to 100 and 40 px.
        circleSize = typedArray.getDimensionPixelSize(0, 100);
        pathBorder = typedArray.getDimensionPixelSize(1, 40);
        typedArray.recycle();

        //初始化相关绘制资源
        circlePath = new Path();
        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(Color.parseColor("#92cc41"));
        pathPaint.setStyle(Paint.Style.STROKE);
        // Stroke width and corner rounding are half the configured path width, so the default 40
        // gives a 20 px line.
        pathPaint.setStrokeWidth(pathBorder / 2);
        CornerPathEffect cornerPathEffect = new CornerPathEffect(pathBorder / 2);
        pathPaint.setPathEffect(cornerPathEffect);
        defCircle = context.getResources().getDrawable(R.drawable.gesture_pwd_default);
        redCircle = context.getResources().getDrawable(R.drawable.gesture_pwd_selected);
        //初始化9个显示的点击区域
        selected = new ArrayList<DrawObject>();
        drawlist = new ArrayList<DrawObject>();
        // Index 5 gives row 1, column 2, so centers (2.5/3, 1.5/3), about (0.83, 0.5), with key
        // "6"; keys run "1" to "9" row by row.
        for (int index = 0; index < 9; index++) {
            int row = index / 3;
            int col = index % 3;
            float x = (col + 0.5f) / 3;
            float y = (row + 0.5f) / 3;
            drawlist.add(new DrawObject(x, y, false, String.valueOf(index + 1)));
        }
        bounds = new Rect();
    }

    public void setOnGestureListener(OnGestureListener l) {
        this.mListener = l;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The width must be exact or measuring throws; a non-exact height copies the width, making
        // the view square.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new RuntimeException("GesturePwd width must be exactly");
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (heightMode != MeasureSpec.EXACTLY) ? width : MeasureSpec.getSize(heightMeasureSpec);

        this.setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The path is drawn first so the circles cover its joints; its last segment runs from the
        // latest selected circle to the finger.
        if (selected.size() > 0) {
            boolean move_to = true;
            int x, y;
            circlePath.reset();
            for (DrawObject item : selected) {
                x = (int) (width * item.centerX);
                y = (int) (height * item.centerY);

                if (move_to) {
                    circlePath.moveTo(x, y);
                    move_to = false;
                } else {
                    circlePath.lineTo(x, y);
                }
            }
            circlePath.lineTo(currViewX, currViewY);
            canvas.drawPath(circlePath, pathPaint);
        }
        for (DrawObject item : drawlist) {
            int x = (int) (width * item.centerX);
            int y = (int) (height * item.centerY);

            bounds.left = x - circleSize / 2;
            bounds.right = x + circleSize / 2;
            bounds.top = y - circleSize / 2;
            bounds.bottom = y + circleSize / 2;
            Drawable drawable = item.selected ? redCircle : defCircle;
            drawable.setBounds(bounds);
            drawable.draw(canvas);
        }
    }

    /**
     * At most one circle is added per event: the first unselected one in grid order whose center
     * is closer than half of circleSize. With width 300 and circleSize 100, the center circle sits
     * at (150, 150); a touch at (180, 170) is 36 px away, under 50, so "5" is selected.
     */
    void onMoveEvent(MotionEvent event) {
        int index = event.findPointerIndex(pointerId);
        float x = event.getX(index);
        float y = event.getY(index);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        DrawObject seltItem = null;
        float seltX, seltY;

        for (DrawObject item : drawlist) {
            if (item.selected) continue;
            seltX = width * item.centerX - x;
            seltY = height * item.centerY - y;

            int length = (int) Math.sqrt(seltX * seltX + seltY * seltY);
            if (length < circleSize / 2) {
                seltItem = item;
                break;
            }
        }
        if (seltItem != null) {
            seltItem.selected = true;
            selected.add(seltItem);
        }
        currViewX = x;
        currViewY = y;
        this.invalidate();
    }

    void onPointerUp(MotionEvent event) {
        // If the lifted pointer is the tracked one, tracking moves to the other of the first two
        // pointers.
        int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(index);

        if (pointerId == this.pointerId) {
            index = (index == 0) ? 1 : 0;
            this.pointerId = event.getPointerId(index);
        }
    }

    void onOverEvent() {
        // Keys are joined in selection order, so the top row left to right then the center gives
        // "1235"; the selection is cleared and redrawn before the listener runs.
        StringBuilder builder = new StringBuilder();
        for (DrawObject item : selected) {
            builder.append(item.keyValue);
            item.selected = false;
        }
        selected.clear();
        this.invalidate();

        if (mListener != null)
            mListener.onGestureValue(builder.toString());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        int Action = event.getActionMasked();
        switch (Action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                // A touch that starts outside every circle returns false, so the view gets no more
                // of that gesture; a hit asks the parent chain not to intercept, letting the
                // pattern be drawn in any direction.
                onMoveEvent(event);
                if (!selected.isEmpty()) {
                    ViewParent viewPrarent = getParent();
                    viewPrarent.requestDisallowInterceptTouchEvent(true);
                } else {
                    result = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                // After a pointer leaves, the newly tracked pointer is hit-tested at once.
                onMoveEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onMoveEvent(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (selected.size() > 0) {
                    onOverEvent();
                }
                break;
        }
        return result;
    }

    /**
     * One circle: its center as fractions of the view size, whether it is in the current pattern,
     * and the key it adds to the result.
     */
    class DrawObject {
        float centerX;
        float centerY;
        boolean selected;
        String keyValue;

        public DrawObject(float x, float y, boolean over, String keyValue) {
            centerX = x;
            centerY = y;
            selected = over;
            this.keyValue = keyValue;
        }
    }

    public interface OnGestureListener {
        //当手势密码输入完毕时会回调此方法
        public void onGestureValue(String value);
    }
}
