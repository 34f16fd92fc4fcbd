/*
 * Supplies images for Html.fromHtml into a TextView. getDrawable returns a placeholder at once and
 * starts a thread that reads the image from ImagePool's save path, downloading it there first if
 * needed. The thread decodes the image subsampled toward maxWidth. Then, on the main thread, the
 * placeholder's content is swapped and the text reset so the layout picks up the new size.
 */
package com.obvador.tianyuan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Html.fromHtml的图片加载：先显示默认图，后台下载（缓存在ImagePool的图片目录）后替换，宽度不超过maxWidth
 */
public class HtmlImageGetter implements Html.ImageGetter {
	final TextView container;
	final Drawable defaultDrawable;
	final int maxWidth;
	/**
	 * Bound to the main looper so the swap touches the TextView on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public HtmlImageGetter(TextView container, Drawable defaultDrawable, int maxWidth) {
		this.container = container;
		this.defaultDrawable = defaultDrawable;
		this.maxWidth = maxWidth;
	}

	@Override
	public Drawable getDrawable(final String source) {
		final UrlDrawable drawable = new UrlDrawable();
		drawable.setDrawable(defaultDrawable);
		// Each image gets its own thread, so a text with many images downloads them in parallel.
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(source);
				if (bitmap != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							drawable.setDrawable(new BitmapDrawable(container.getResources(), bitmap));
							// The spans measured the old bounds, so the text is set again to lay out anew.
							container.setText(container.getText());
						}
					});
				}
			}
		}.start();
		return drawable;
	}

	Bitmap loadBitmap(String url) {
		String savePath = ImagePool.getInstance().getSavePath(url);
		File saveFile = new File(savePath);
		try {
			// A file already at the save path is reused without any network request.
			if (!saveFile.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				// Any status other than 200 leaves no file, and the method returns null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Written under a temp name and renamed, so the save path only appears complete.
					File tmpFile = new File(savePath + ".download");
					InputStream is = conn.getInputStream();
					FileHelper.writeToFile(tmpFile.getPath(), is);
					is.close();
					tmpFile.renameTo(saveFile);
				}
				conn.disconnect();
			}
			if (saveFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(savePath, options);
				options.inJustDecodeBounds = false;
				// Example: outWidth 1500 with maxWidth 480 gives 1500 / 480 = 3; a non-positive
				// maxWidth is treated as 1.
				options.inSampleSize = Math.max(1, options.outWidth / Math.max(maxWidth, 1));
				return BitmapFactory.decodeFile(savePath, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 占位Drawable：大小按内容缩放到不超过maxWidth，内容可替换 */
	class UrlDrawable extends Drawable {
		Drawable drawable;

		void setDrawable(Drawable d) {
			drawable = d;
			// An unknown intrinsic size gives maxWidth by maxWidth / 2. For example, 800×600 with
			// maxWidth 400 becomes 400×300, while narrower images keep their size.
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			if (w <= 0 || h <= 0) {
				w = maxWidth;
				h = maxWidth / 2;
			} else if (w > maxWidth) {
				h = h * maxWidth / w;
				w = maxWidth;
			}
			setBounds(0, 0, w, h);
		}

		@Override
		public void draw(Canvas canvas) {
			// The wrapped drawable is stretched to these bounds on each draw.
			drawable.setBounds(getBounds());
			drawable.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
