/*
 * Loads images from URLs or local paths and binds them to views, so that views showing the same
 * source share one cached entry. displayImage finds or creates the entry under synObject, maps the
 * view to it in reference, counts users, and shows any bitmap already loaded. A new entry gets a
 * BitmapTask on a pool of at most four threads, which downloads or reads the file, decodes it and
 * posts freshImageView to the main looper to update every view bound to that entry. Each display
 * call reschedules a DeleteTask, which unbinds views that are off-window and drops entries with no
 * users.
 */
package com.obvador.tianyuan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载工具类
 */
public class ImagePool {
	/**
	 * Created lazily by getInstance.
	 */
	static ImagePool instance;
	/**
	 * Lock for imagelist, reference, abortView and each entry's bitmap assignment, which are
	 * shared between worker threads and the main thread.
	 */
	private Object synObject = new Object();

	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Cache entries, at most one per pair of cloud flag and location.
	 */
	private LinkedList<ImageInfo> imagelist = new LinkedList<ImageInfo>();
	/**
	 * The entry each view currently shows; an entry's usecount tracks how many views map to it
	 * here.
	 */
	private HashMap<View, ImageInfo> reference = new HashMap<View, ImageInfo>();
	/**
	 * Scratch list, so DeleteTask does not change reference while it iterates the key set.
	 */
	private LinkedList<View> abortView = new LinkedList<View>();
	/**
	 * CPU count capped at 4: 8 cores give 4 threads, 2 cores give 2.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(Math.min(
			Runtime.getRuntime().availableProcessors(), 4));

	// 单例模式
	private ImagePool() {
	}

	public static ImagePool getInstance() {
		if (instance == null)
			instance = new ImagePool();
		return instance;
	}

	// 获取缓存记录
	private ImageInfo getCacheImage(boolean cloudImg, String imgWhere) {
		ImageInfo image = null;
		// Linear scan; the first entry with the same cloud flag and an equal location wins,
		// otherwise null. Callers hold synObject.
		for (ImageInfo info : imagelist) {
			if (info.cloudImg == cloudImg && info.imgWhere.equals(imgWhere)) {
				image = info;
				break;
			}
		}
		return image;
	}

	// 判断view是否依附于窗口（DecorView或ViewRootImpl）
	private boolean isAttachToWindow(View view) {
		View rootView = view.getRootView();
		String className = "";
		if (rootView != null) {
			className = rootView.getClass().getName();
		}
		// A null root gives an empty name and false, so the view counts as off-window.
		return className.endsWith("DecorView")
				|| className.endsWith("ViewRootImpl");
	}

	// 反射调用view的setImageBitmap方法
	private void setImageBitmap(View view, Bitmap bmp) {
		try {
			Class<?> mClass = view.getClass();
			// Any view with a public setImageBitmap(Bitmap) works. For other views the
			// exception is printed and the view is left as it is. A null bitmap clears
			// the view.
			Method method = mClass.getMethod("setImageBitmap", Bitmap.class);
			method.setAccessible(true);
			method.invoke(view, bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置模糊背景，View必须已经设置了测量过的宽度
	public void setBlurBitmap(View view, Bitmap bmp) {
		int measureWidth = view.getMeasuredWidth();
		if (measureWidth > 0 && bmp != null) {
			float scaleFactor = 4;
			float radius = 2;
			int mWidth = bmp.getWidth();
			int mHeight = bmp.getHeight();
			// Rows of the bitmap beyond the view's aspect ratio: a 1000x2000 bitmap in a 500x250
			// view gives 2000 - 250*2000/500 = 1000, so bmp2 starts at row 500 and is 1000x1500.
			int isOut = Math.max(0, mHeight - view.getMeasuredHeight() * mHeight
					/ view.getMeasuredWidth());
			Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, isOut / 2, mWidth,
					mHeight - isOut / 2);

			// A quarter of bmp2 in each dimension: 1000x1500 becomes 250x375.
			Bitmap overlay = Bitmap.createBitmap(
					(int) (bmp2.getWidth() / scaleFactor),
					(int) (bmp2.getHeight() / scaleFactor),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(overlay);
			canvas.translate(-view.getLeft(), -view.getTop());
			canvas.scale(1 / scaleFactor, 1 / scaleFactor);
			Paint paint = new Paint();
			paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			// The whole of bmp is drawn at quarter scale, offset by the view's left and top; bmp2
			// only sets the overlay size. Filtering smooths the downscale.
			canvas.drawBitmap(bmp, 0, 0, paint);
			overlay = FastBlur.doBlur(overlay, (int) radius, true);
			view.setBackground(new BitmapDrawable(overlay));
		}
	}

	/**
	 * Runs on the main thread through mHandler and applies the entry's bitmap to each view still
	 * mapped to it, so views rebound in the meantime are skipped.
	 */
	private void freshImageView(ImageInfo image) {
		synchronized (synObject) {
			Iterator<Map.Entry<View, ImageInfo>> it = reference.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<View, ImageInfo> en = it.next();
				if (en.getValue() == image) {
					View view = en.getKey();
					Bitmap bitmap = image.imageBmp;
					// Blur entries skip a null bitmap and keep the old background; plain entries
					// pass null on, which clears the view.
					if (image.isblur) {
						if (bitmap != null) {
							setBlurBitmap(view, bitmap);
						}
					} else {
						setImageBitmap(view, bitmap);
					}
				}
			}
		}
	}

	private void displayImage(boolean cloudImg, View view, String where,
			boolean isblur) {
		if (view != null) {
			// Keeps every cached location non-null, because getCacheImage calls equals on it.
			if (where == null)
				where = "";
			ImageInfo newImage;
			boolean newImageTask = false;
			synchronized (synObject) {
				newImage = getCacheImage(cloudImg, where);
				if (newImage == null) {
					newImage = new ImageInfo(cloudImg, where);
					imagelist.add(newImage);
					newImageTask = true;
				}
				// Rebinding moves one use from the old entry to the new one; binding to the same
				// entry again leaves both counts unchanged.
				if (reference.containsKey(view)) {
					ImageInfo oldImage = reference.get(view);
					if (!newImage.equals(oldImage)) {
						reference.remove(view);
						oldImage.usecount--;
						reference.put(view, newImage);
						newImage.usecount++;
					}
				} else {
					reference.put(view, newImage);
					newImage.usecount++;
				}
			}
			// The flag is stored on the shared entry, so the latest caller's choice applies to all
			// of its views in freshImageView.
			newImage.isblur = isblur;
			if (newImage.isblur) {
				if (newImage.imageBmp != null)
					setBlurBitmap(view, newImage.imageBmp);
			} else {
				setImageBitmap(view, newImage.imageBmp);
			}
			// Only the call that created the entry queues a load; later calls for that source wait
			// for freshImageView.
			if (newImageTask) {
				executor.execute(new BitmapTask(newImage));
			}
			invokeAutoDestroy();
		}
	}

	private DeleteTask mRunnable;

	// 触发自动清理任务
	private void invokeAutoDestroy() {
		// Debounce: any pending cleanup is cancelled, so cleanup runs 360 ms after the latest
		// call.
		if (mRunnable != null)
			mHandler.removeCallbacks(mRunnable);
		mRunnable = new DeleteTask();
		mHandler.postDelayed(mRunnable, 360);
	}

	/**
	 * 移除ImageView与图片绑定关系
	 */
	public void removeImageView(View view) {
		// The entry loses one use here; DeleteTask drops it once its count reaches zero. A view
		// that is not bound is left alone.
		synchronized (synObject) {
			if (reference.containsKey(view)) {
				ImageInfo image = reference.remove(view);
				image.usecount--;
				setImageBitmap(view, null);
			}
		}
	}

	class BitmapTask implements Runnable {

		final ImageInfo image;

		public BitmapTask(ImageInfo image) {
			super();
			this.image = image;
		}

		@Override
		public void run() {
			// isDelete is checked again before decoding and before storing, so work stops once the
			// entry has been dropped.
			if (!image.isDelete) {
				String filepath = null;
				if (image.cloudImg) {
					boolean success = false;
					// Up to three download attempts, stopping early on success or deletion.
					for (int i = 0; i < 3; i++) {
						success = requestFile(image.imgWhere);
						if (success || image.isDelete)
							break;
					}
					if (success)
						filepath = getSavePath(image.imgWhere);
				} else {
					filepath = image.imgWhere;
				}
				if (!image.isDelete && filepath != null) {
					final Bitmap imageBmp = decodeImage(filepath);
					if (imageBmp != null) {
						// The check and the store share the lock with DeleteTask, so a bitmap
						// decoded after its entry was dropped is recycled instead of stored.
						synchronized (synObject) {
							if (image.isDelete) {
								imageBmp.recycle();
								return;
							}
							image.imageBmp = imageBmp;
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								freshImageView(image);
							}
						});
					}
				}
			}
		}

		/**
		 * Temporary download path: a separate directory and a .cache suffix, with the same MD5
		 * name as the save path.
		 */
		String getLoadPath(String url) {
			File file = Environment.getExternalStorageDirectory();
			String dir = file.getAbsolutePath()
					+ "/tianyuan/android/library/images/";
			File file1 = new File(dir);
			if (!file1.exists())
				file1.mkdirs();
			return dir + md5_string(url) + ".cache";
		}

		Bitmap decodeImage(String path) {
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions; the file is reopened because that pass
				// consumes the stream.
				options.inJustDecodeBounds = true;
				FileInputStream fis = new FileInputStream(path);
				BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				int max = 1920;
				// Integer ratio of the smaller side to 1920, at least 1: 4000x3000 gives
				// min(2,1)=1, 8000x4000 gives min(4,2)=2.
				int scale = Math.max(
						Math.min(options.outWidth / max, options.outHeight
								/ max), 1);
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				fis = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		/**
		 * Copies until read returns 0 or less. The caller closes is.
		 */
		void writeFile(InputStream is, String filepath) throws IOException {
			FileOutputStream fos = new FileOutputStream(filepath);
			byte buff[] = new byte[50 * 1024];
			int readlen = -1;
			while ((readlen = is.read(buff)) > 0) {
				fos.write(buff, 0, readlen);
			}
			fos.close();
		}

		/**
		 * An existing file at the save path counts as success without a request, so earlier
		 * downloads are reused.
		 */
		boolean requestFile(String url) {
			String savePath = getSavePath(url);
			String loadPath = getLoadPath(url);
			File saveFile = new File(savePath);
			if (saveFile.exists())
				return true;
			HttpURLConnection conn = null;
			try {
				URL mUrl = new URL(url);
				conn = (HttpURLConnection) mUrl.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					writeFile(is, loadPath);
					is.close();
					// The file is renamed only after a full write, so the save path never holds
					// partial data; the finally block removes a leftover temporary file.
					new File(loadPath).renameTo(saveFile);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				File file = new File(loadPath);
				if (file.exists())
					file.delete();
				if (conn != null)
					conn.disconnect();
			}
			return false;
		}

	}

	/**
	 * Runs on the main thread.
	 */
	class DeleteTask implements Runnable {

		@Override
		public void run() {
			synchronized (synObject) {
				Set<View> set = reference.keySet();
				Iterator<View> iterator = set.iterator();
				while (iterator.hasNext()) {
					View v = iterator.next();
					// Views to unbind are collected first and their images cleared.
					if (!isAttachToWindow(v)) {
						abortView.add(v);
						setImageBitmap(v, null);
					}
				}
				iterator = abortView.iterator();
				while (iterator.hasNext()) {
					ImageInfo image = reference.remove(iterator.next());
					image.usecount--;
				}
				abortView.clear();
				int size = imagelist.size();
				// Iterates backwards, so removing by index skips no entry.
				for (int i = size - 1; i >= 0; i--) {
					ImageInfo image = imagelist.get(i);
					if (image.usecount <= 0) {
						imagelist.remove(i);
						image.delete();
					}
				}
			}
			// Keeps cleaning every 360 ms while any entry remains.
			if (imagelist.size() > 0)
				invokeAutoDestroy();
		}
	}

	final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking before the shift handles negative bytes: 0xFF gives 'F' then 'F'.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0xf]);
		}
		return sb.toString();
	}

	private String md5_string(String s) {
		String s1 = "";
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// The bytes use the platform default charset. The result is 32 uppercase hex
			// characters, or an empty string if the digest fails.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			s1 = toHexString(messageDigest);
		} catch (Exception e) {
		}
		return s1;
	}

	/**
	 * 获取图片路径
	 */
	public String getSavePath(String url) {
		// Final path: the images directory plus the MD5 of the URL plus .image. It is empty when
		// there is no external storage directory.
		File file = Environment.getExternalStorageDirectory();
		String s = "";
		if (file != null) {
			String dir = file.getAbsolutePath() + "/tianyuan/images/";
			File file1 = new File(dir);
			if (!file1.exists())
				file1.mkdirs();
			s = dir + md5_string(url) + ".image";
		}
		return s;
	}
	
	public void displayCloudImage(View view, String imageUrl) {
		displayImage(true, view, imageUrl, false);
	}
	
	public void displayLocalImage(View view, String filepath) {
		displayImage(false, view, filepath, false);
	}
	
	public void displayBlurImage(View view, String filepath) {
		// The cloud flag is true here, so filepath is downloaded as a URL.
		displayImage(true, view, filepath, true);
	}

}
