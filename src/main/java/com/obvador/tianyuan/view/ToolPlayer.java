/*
 * Plays an animation stored as PNG frames inside a zip archive. displayVideo opens the archive,
 * orders the PNG entry names and posts a DecodeTask. Each DecodeTask decodes the next frame into
 * currImage, redraws and posts the next task with no delay. After the last frame, RecycleTask
 * closes the archive, reports the end and clears the image. onDraw scales the current frame to the
 * view's width and aligns it to the bottom. Because every task runs through post, filelist,
 * resource and currImage are only touched on the UI thread.
 */
package com.obvador.tianyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 显示视频
 *
 */

public class ToolPlayer extends View {
	OnPlayerListener listener;
	 ZipFile resource;
	 int lastframe=0;
	 List<String> filelist=new ArrayList<>();
	 Bitmap currImage;
	 Rect src_rect=new Rect();
	 Rect dst_rect=new Rect();

	/**
	 * Despite its name, this is the listener setter; both callbacks are skipped while no listener
	 * is set.
	 */
	public void OnPlayerListener(OnPlayerListener listener) {
		this.listener = listener;
	}

	public ToolPlayer(Context context) {
		this(context, null);
	}

	public ToolPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void displayVideo(String filepath){
		try {
			// A failure opening or listing the archive reports onPlayFailed. An archive with no
			// PNG entries posts nothing and reports nothing.
			resource=new ZipFile(filepath);
			Enumeration<? extends ZipEntry> enties=resource.entries();
			filelist.clear();
			while(enties.hasMoreElements()){
				ZipEntry en=enties.nextElement();
				String name=en.getName();
				if(name.toLowerCase(Locale.US).endsWith(".png")){
					filelist.add(name);
				}
			}
			if(filelist.size()>0){
				//文件名排序
				Collections.sort(filelist, new TextComparator());
				post(new DecodeTask());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener!=null){
				listener.onPlayFailed();
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(currImage!=null){
			//对图片进行等比缩放，使其撑满当前绘图控件的宽度
			int vWidth=getMeasuredWidth();
			int vHeight=getMeasuredHeight();
			src_rect.left=0;
			src_rect.right=currImage.getWidth();
			src_rect.top=0;
			src_rect.bottom=currImage.getHeight();
			dst_rect.left=0;
			dst_rect.right=getMeasuredWidth();
			// The scaled height is the image height times the view width over the image width. A
			// 1080x1920 view and a 1080x720 frame give 720, so the frame spans rows 1200 to 1920.
			// A frame taller than the view gives a negative top and is cut off above.
			dst_rect.top=(int)(vHeight-currImage.getHeight()*vWidth/(float)currImage.getWidth());
			dst_rect.bottom=vHeight;
			canvas.drawBitmap(currImage,src_rect,dst_rect,null);
		}
	}
	
	private Bitmap nextFrame(String filename){
		Bitmap bitmap=null;
		try {
			ZipEntry en=resource.getEntry(filename);
			InputStream is=resource.getInputStream(en);
			bitmap=BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
		
	}
	
	/**
	 * Shorter names sort first, and names of equal length compare as text. So 2.png, 10.png and
	 * 11.png play in numeric order.
	 */
	public class TextComparator implements Comparator<String>{
		@Override
		public int compare(String lhs, String rhs) {
			int len1=lhs.length();
			int len2=rhs.length();
			if(len1!=len2){
				return len1-len2;
			}else{
				return lhs.compareTo(rhs);
			}
		}
	}
	
	
	
	class DecodeTask implements Runnable{
		@Override
		public void run() {
			if(filelist.isEmpty()){
				return;
			}
			// Removing the head consumes the list, and an empty list is what ends the sequence.
			String framename=filelist.remove(0);
			if(currImage!=null){
				currImage.recycle();
			}
			// nextFrame returns null on a failed decode, and onDraw then draws nothing for that
			// frame.
			currImage=nextFrame(framename);
			Log.i("frame", framename);
			invalidate();
			if(filelist.isEmpty()){
				post(new RecycleTask());
			}else{
				post(new DecodeTask());
			}
		}
	}
	
	class RecycleTask implements Runnable{
		@Override
		public void run() {
			try {
				resource.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(listener!=null){
				listener.onPlayFinish();
			}
			if(currImage!=null){
				currImage.recycle();
			}
			currImage=null;
			invalidate();
		}
	}
	
	public interface OnPlayerListener{
		void onPlayFinish();
		void onPlayFailed();
	}
}
