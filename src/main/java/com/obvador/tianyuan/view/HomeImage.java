/*
 * Draws one bitmap cropped to the view's aspect ratio and scaled to fill the measured size;
 * setImageBitmap stores it and requests a redraw, and onDraw recomputes the crop on each pass.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class HomeImage extends View {
	Bitmap mBitmap;
	
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();

    public HomeImage(Context context) {
        this(context, null);
    }

    public HomeImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBitmap(Bitmap bitmap) {
    	this.mBitmap = bitmap ;
    	invalidate() ;
    }

	@Override
	public void onDraw(Canvas canvas) {
    	if(mBitmap != null) {
    		int dstWidth = getMeasuredWidth() ;
    		int dstHeight = getMeasuredHeight() ;
    		int bmpWidth = mBitmap.getWidth() ;
    		int bmpHeight = mBitmap.getHeight() ;
    		
    		float viewScale = (float)dstWidth / dstHeight ;
    		float realScale = (float)bmpWidth / bmpHeight ;
    		// Bitmap wider than the view keeps its full height and takes a right-hand slice of
    		// width bmpHeight*viewScale; a 400x100 bitmap in a 200x100 view gives left = 400 -
    		// 100*2 = 200.
    		if(realScale > viewScale) {
    			srcRect.left = (int) (bmpWidth - bmpHeight * viewScale) ;
    			srcRect.right = bmpWidth ;
    			srcRect.top = 0 ;
    			srcRect.bottom = bmpHeight ;
    		} else {
    			srcRect.left = 0 ;
    			srcRect.right = bmpWidth ;
    			srcRect.top = 0 ;
    			srcRect.bottom = (int) (bmpWidth / viewScale) ;
    		}
    		dstRect.left = 0 ;
    		dstRect.right = dstWidth ;
    		dstRect.top = 0 ;
    		dstRect.bottom = dstHeight ;
    		canvas.drawBitmap(mBitmap, srcRect, dstRect, null) ;
    	}
    }
}
