/*
 * Plays a GIF resource once, scaled to fill the view's width. setGifResources decodes the movie
 * and resets the clock. computeScroll then sets animTime from wall-clock time and calls
 * invalidate, so each redraw schedules the next until the full duration is reached. onDraw renders
 * the frame at animTime, and the listener is told when playback ends.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

public class GIFPlayView extends View
{
	Movie gifMovie;
	/**
	 * Milliseconds into the movie, clamped to its duration.
	 */
	int  animTime;
	/**
	 * Wall-clock start of playback; 0 means not started yet.
	 */
	long fromTime;
	
	GifAnimationListener listener;
	
	public GIFPlayView(Context context)
	{
		this(context, null);
	}
	
	public GIFPlayView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GIFPlayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setGifResources(int gifRes)
	{
		this.gifMovie = Movie.decodeStream(getContext().getResources().openRawResource(gifRes));
		fromTime = 0;
		animTime = 0;
		
		// The height may depend on the new movie's aspect ratio, so layout is redone.
		requestLayout();
	}

	public void setGifAnimationListener(GifAnimationListener listener)
	{
		this.listener =  listener;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
		{
			throw new RuntimeException(getClass().getName() + " width must exactly");
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
		{
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		else if(gifMovie != null)
		{
			// keep the GIF's aspect ratio at the given width
			int movieWidth = gifMovie.width();
			int movieHeight = gifMovie.height();
			// For example, a 200x100 GIF at width 400 gives a height of 200; with no movie the
			// height stays 0.
			height = (int)((float)(movieHeight * width) / movieWidth);
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	public void computeScroll()
	{
		if(gifMovie != null)
		{
			if(fromTime == 0)
			{
				fromTime = System.currentTimeMillis();
			}
			
			int duration = gifMovie.duration();
			// Once animTime equals the duration, no further invalidate is issued, so the last
			// frame stays and the listener fires only once; a duration of 0 never enters here.
			if(animTime < duration)
			{
				long currTime = System.currentTimeMillis();
				animTime = (int)(currTime - fromTime);
				animTime = Math.min(animTime, duration);
				invalidate();
				
				if(animTime == duration && listener != null)
				{
					listener.onGifFinish();
				}
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if(gifMovie != null)
		{
			gifMovie.setTime(animTime);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// One factor on both axes keeps the GIF's proportions.
			float scale = (float)getWidth() / gifMovie.width();
			canvas.scale(scale, scale);
			gifMovie.draw(canvas, 0, 0);
			canvas.restore();
		}
	}

	public static interface GifAnimationListener
	{
		public void onGifFinish();
	}
}
