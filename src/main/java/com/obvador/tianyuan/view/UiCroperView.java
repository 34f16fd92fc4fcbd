/*
 * Shows a bitmap behind a square crop window centred in the view, lets the user drag and pinch it,
 * and renders the window's contents to a new bitmap. Touch handling changes imgScale and
 * imgTranX/imgTranY, which onDraw, checkMatrix and getCropImage share. Each draw first runs
 * checkMatrix, which clamps scale and offset so the image covers the crop square, or centres the
 * image once after setImageBitmap. getCropImage reuses the last clamped values, so it matches what
 * was last drawn.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 渲染要裁剪的图片
 *
 */

public class UiCroperView extends View implements ScaleGestureDetector.OnScaleGestureListener{
	

	Bitmap mBitmap;
	Matrix matrix;
	
	/**
	 * imgSize is the upper limit on the crop square's side. When a dimension is not exact,
	 * onMeasure uses it plus a 40 px margin.
	 */
	int imgSize;
	float imgScale;
	Rect bounds=new Rect();
	boolean showCenter;
	Path border=new Path();
	Paint mPaint=new Paint();

	//触摸参数
	int pointer_id;//当前使用的触摸点id
	float fromTouchX,fromTouchY;//起始触摸点坐标
	int mTouchSlop;//触摸滑障阀值
	float lastTouchX,lastTouchY;//上一次触摸坐标
	boolean allow_slop;//是否允许开始移动图片
	int imgTranX,imgTranY;//图片实际偏移量
	ScaleGestureDetector scaleDetector;//手势识别器

	public UiCroperView(Context context) {
		this(context, null);
	}

	public UiCroperView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UiCroperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setAntiAlias(true);
		matrix=new Matrix();
		imgSize=400;
		imgScale=1f;
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
		scaleDetector=new ScaleGestureDetector(context, this);
	}
	
	/**
	 * imgScale carries over from the previous image. The next checkMatrix clamps it to this
	 * bitmap's range and centres the image.
	 */
	public void setImageBitmap(Bitmap bitmap){
		mBitmap=bitmap;
		showCenter=true;
		invalidate();
	}
	
	/**
	 * Returns null when no bitmap is set. Example: a 480x800 view with a 400 crop square puts the
	 * square's top-left at (40, 200). distanceX = -40 and distanceY = -200 shift the image so that
	 * corner lands at (0, 0) of the result.
	 */
	public Bitmap getCropImage(){
		Bitmap result=null;
		if(mBitmap!=null){
			int useSize=getCropSize();
			result=Bitmap.createBitmap(useSize, useSize, Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(result);
			Matrix matrix=new Matrix();
			matrix.setScale(imgScale, imgScale);
			int distanceX=(useSize-getMeasuredWidth())/2;
			int distanceY=(useSize-getMeasuredHeight())/2;
			matrix.postTranslate(imgTranX+distanceX, imgTranY+distanceY);
			canvas.drawBitmap(mBitmap, matrix, null);
		}
		return result;
	}
	
	
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width_mode=MeasureSpec.getMode(widthMeasureSpec);
		int width_size=MeasureSpec.getSize(widthMeasureSpec);
		int height_mode=MeasureSpec.getMode(heightMeasureSpec);
		int height_size=MeasureSpec.getSize(heightMeasureSpec);
		
		int default_border=40;
		int use_width,use_height;
		//尺寸精确时使用父控件给定尺寸，否则使用图片尺寸加边距
		if(width_mode==MeasureSpec.EXACTLY){
			use_width=width_size;
		}else{
			use_width=imgSize+default_border;
		}
		if(height_mode==MeasureSpec.EXACTLY){
			use_height=height_size;
		}else{
			use_height=imgSize+default_border;
		}
    	setMeasuredDimension(use_width, use_height);
    }

	@Override
	public void onDraw(Canvas canvas) {
		if(mBitmap!=null){
			//先检查图形的显示状态，保证图像不会溢出截剪框外
			checkMatrix();
			int width=getMeasuredWidth();
			int height=getMeasuredHeight();
			// The crop square's side is the smallest of the view's width, the view's height and
			// imgSize.
			int useSize=getCropSize();

			matrix.reset();
			matrix.setScale(imgScale, imgScale);
			matrix.postTranslate(imgTranX, imgTranY);
			canvas.drawBitmap(mBitmap, matrix, null);
			
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.BLACK);
			mPaint.setAlpha(128);
			// Four half-transparent rectangles darken everything outside the square. Full-height
			// strips cover its left and right, and top and bottom pieces only as wide as the
			// square avoid shading the corners twice.
			bounds.top=0;
			bounds.bottom=height;
			bounds.left=0;
			bounds.right=(width-useSize)/2;
			canvas.drawRect(bounds, mPaint);
			
			bounds.top=0;
			bounds.bottom=height;
			bounds.left=(width+useSize)/2;
			bounds.right=width;
			canvas.drawRect(bounds, mPaint);

			bounds.top=0;
			bounds.bottom=(height-useSize)/2;
			bounds.left=(width-useSize)/2;
			bounds.right=(width+useSize)/2;
			canvas.drawRect(bounds, mPaint);

			bounds.top=(height+useSize)/2;
			bounds.bottom=height;
			bounds.left=(width-useSize)/2;
			bounds.right=(width+useSize)/2;
			canvas.drawRect(bounds, mPaint);
			
			//边框线
			border.reset();
			border.moveTo((width-useSize)/2, (height-useSize)/2);
			border.lineTo((width+useSize)/2, (height-useSize)/2);
			border.lineTo((width+useSize)/2, (height+useSize)/2);
			border.lineTo((width-useSize)/2, (height+useSize)/2);
			border.close();
			float borderSize=getContext().getResources().getDisplayMetrics().density*2;
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(borderSize);
			canvas.drawPath(border, mPaint);
		}
	}
	
	public void checkMatrix(){
		int viewWidth,viewHeight;
		int imgWidth,imgHeight;
	    float minScale;
	    float initialScale;
	    float maxScale;
	    viewWidth=getMeasuredWidth();
	    viewHeight=getMeasuredHeight();
	    imgWidth=mBitmap.getWidth();
	    imgHeight=mBitmap.getHeight();
	    //检查缩放尺寸范围
	    int useDimen=getCropSize();
	    float minWidthScale=useDimen/(float)imgWidth;
	    float minHeightScale=useDimen/(float)imgHeight;
	    float maxWidthScale=viewWidth/(float)imgWidth;
	    float maxHeightScale=viewHeight/(float)imgHeight;
	    // Example: an 800x600 bitmap and a 400 crop square give 0.5 and 0.667, so minScale is
	    // 0.667 and the shorter side exactly fills the square. maxScale is then max(2, 1.333) = 2.
	    minScale=Math.max(minWidthScale, minHeightScale);
	    initialScale=Math.max(maxWidthScale, maxHeightScale);
		maxScale=Math.max(2f, minScale*2f);
		// The scale is clamped before the move limits are read, because getMinMoveX and
		// getMinMoveY depend on imgScale.
		imgScale=Math.max(minScale, imgScale);
		imgScale=Math.min(maxScale, imgScale);
	    //约束图片位置，保证图片始终覆盖剪切区域
	    int maxX,minX,maxY,minY;
	    // maxX is the square's left edge, so the image's left edge never moves right of it. minX
	    // keeps the image's right edge at or past the square's right edge. With a 480 px view, a
	    // 400 square and the bitmap above at 0.667, maxX = 40 and minX = 440 - 533 = -93, and
	    // centring gives -26.
	    maxX=getMaxMoveX();
	    minX=getMinMoveX();
	    maxY=getMaxMoveY();
	    minY=getMinMoveY();
	    // showCenter is consumed on the first draw after setImageBitmap, so later draws only clamp
	    // the user's offset.
	    if(showCenter){
		    imgTranX=(maxX+minX)/2;
		    imgTranY=(maxY+minY)/2;
	    	showCenter=false;
	    }else{
		    imgTranX=Math.min(imgTranX, maxX);
		    imgTranX=Math.max(imgTranX, minX);
		    imgTranY=Math.min(imgTranY, maxY);
		    imgTranY=Math.max(imgTranY, minY);
	    }
	}
	
	public int getMaxMoveX(){
		int width=getMeasuredWidth();
		int useDimen=getCropSize();
		return (width-useDimen)/2;
	}
	
	public int getMaxMoveY(){
		int height=getMeasuredHeight();
	    int useDimen=getCropSize();
		return (height-useDimen)/2;
	}
	
	public int getMinMoveX(){
		int width=getMeasuredWidth();
	    int imgWidth=mBitmap.getWidth();
	    int useDimen=getCropSize();
	    int baseX=(width+useDimen)/2;
		return (int)(baseX-imgScale*imgWidth);
	}
	
	public int getMinMoveY(){
		int height=getMeasuredHeight();
	    int imgHeight=mBitmap.getHeight();
	    int useDimen=getCropSize();
	    int baseY=(height+useDimen)/2;
		return (int)(baseY-imgScale*imgHeight);
	}
	
	public int getCropSize(){
		int width=getMeasuredWidth();
		int height=getMeasuredHeight();
		int maxSize=Math.min(width, height);
		int useSize=Math.min(maxSize, imgSize);
		return useSize;
	}
	
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// 响应手势缩放
		float scaleFactor=detector.getScaleFactor();
		// The product is left unclamped here. The invalidate leads to onDraw, whose checkMatrix
		// pulls it back into range.
		imgScale*=scaleFactor;
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// 响应手势缩放开始
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// 响应手势缩放结束
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//响应触摸拖动
		int action_mode=ev.getActionMasked();
		switch (action_mode) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture tracks the first finger and resets allow_slop, so movements smaller
			// than the touch slop never shift the image.
			pointer_id=ev.getPointerId(0);
			int index=ev.findPointerIndex(pointer_id);
			fromTouchX=lastTouchX=ev.getX(index);
			fromTouchY=lastTouchY=ev.getY(index);
			allow_slop=false;
			break;
		case MotionEvent.ACTION_MOVE:
			int pointer_index=ev.findPointerIndex(pointer_id);
			float event_x=ev.getX(pointer_index);
			float event_y=ev.getY(pointer_index);
			// Until the finger passes mTouchSlop from where it went down, movement only decides
			// whether dragging starts. The move that crosses the threshold is not applied, because
			// lastTouchX/Y are updated to its position.
			if(allow_slop){
				int dx=(int)(event_x-lastTouchX);
				int dy=(int)(event_y-lastTouchY);
				imgTranX+=dx;
				imgTranY+=dy;
			}else{
				int dx=(int)(event_x-fromTouchX);
				int dy=(int)(event_y-fromTouchY);
				allow_slop=Math.abs(dx)>mTouchSlop||Math.abs(dy)>mTouchSlop;
			}
			lastTouchX=event_x;
			lastTouchY=event_y;
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 更换触摸识别点id, 将下一个触点设置为新识别点
			int temp = ((ev.getAction() & 0xff00) >> 8);
			int target_id = ev.getPointerId(temp);
			int pointer = 0;
			if (target_id == pointer_id) {
				pointer = temp == 0 ? 1 : 0;
				pointer_id = ev.getPointerId(pointer);
				fromTouchX=lastTouchX = ev.getX(pointer);
				fromTouchY=lastTouchY=ev.getY(pointer);
			}
			break;

		default:
			break;
		}
		
        // Every event also reaches the scale detector, so one gesture can both scale and drag. The
        // invalidate then re-clamps everything through checkMatrix.
        scaleDetector.onTouchEvent(ev);
        invalidate();
		return true;
	}
	
}
