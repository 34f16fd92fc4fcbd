/*
 * Shows three drawable images in a list on an about page, with a close button and a share button
 * that sends users without a token to the login page. Each decoded bitmap is kept in imageHash
 * under the ImageView that shows it. getView can then recycle it when that view is reused, and
 * onClose can recycle those that remain.
 */
package com.obvador.tianyuan.pages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class AboutTianYuan extends PageUMSingle {
	ListView listview;
	/**
	 * Maps each list ImageView to the bitmap it currently shows. Entries are replaced in getView
	 * and released in onClose.
	 */
	HashMap<ImageView, Bitmap> imageHash;
	int[] imagelist;

	@Override
	public void onBuild() {
		super.onBuild();

		setContentView(R.layout.about_tianyuan);
		StatService.onEvent(getApplicationContext(), "about_tianyuan", "eventLabel",1);

		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		ImageView shareBttn = (ImageView) findViewById(R.id.shareBttn);
		shareBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app=(App)getApplication();
				if(app.getUserToken()==null) {
					PageIntent intent = new PageIntent(AboutTianYuan.this, UsrLogin.class);
					startPagement(intent);
				}else {
					UMSharedInterface(4, -1);
				}
			}
		});

		imageHash=new HashMap<ImageView, Bitmap>();
		listview = (ListView)findViewById(R.id.listview);
		imagelist=new int[] {
				R.drawable.about_02,
				R.drawable.about_03,
				R.drawable.about_04
		};

		ImageAdapter imageAdapter = new ImageAdapter(imagelist);
		listview.setAdapter(imageAdapter);
	}



	@Override
	public void onClose() {
		// The adapter is detached first so no getView call can decode or swap bitmaps while they
		// are being recycled.
		listview.setAdapter(null);
		Set<ImageView> set=imageHash.keySet();
		for(ImageView image:set) {
			// The view drops its reference before recycle so it does not draw a recycled bitmap.
			image.setImageBitmap(null);
			Bitmap bitmap=imageHash.get(image);
			bitmap.recycle();
		}
	}



	class ImageAdapter extends BaseAdapter{
		int[] imagelist;

		public ImageAdapter(int[] list){
			imagelist=list;
		}

		@Override
		public int getCount() {
			return imagelist.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView=new ImageView(getApplicationContext());
			}

			DisplayMetrics dMetrics = getResources().getDisplayMetrics();
			int width = dMetrics.widthPixels;
			// Height keeps a 640:515 ratio to screen width using integer division, so 1080 px wide
			// gives 1080*515/640 = 869 px.
			int height = width*515/640;
			ImageView about=(ImageView) convertView;
			about.setScaleType(ImageView.ScaleType.FIT_XY);
			about.setMinimumHeight(height);

			// A reused view still holds the bitmap of its earlier row. That bitmap is removed from
			// the map, cleared from the view and recycled before the new row's image is decoded.
			Bitmap bitmap=imageHash.remove(about);
			if(bitmap!=null) {
				about.setImageBitmap(null);
				bitmap.recycle();
			}

			int imageId=imagelist[position];
			try {
				InputStream is = AboutTianYuan.this.getResources().openRawResource(imageId);
				Bitmap imageBitmap = BitmapFactory.decodeStream(is);
				is.close();
				imageHash.put(about, imageBitmap);
				about.setImageBitmap(imageBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
