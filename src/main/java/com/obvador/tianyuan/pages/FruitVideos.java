/*
 * Shows a grid of video thumbnails with titles. onBuild calls setGridParams, which looks up the
 * grid and derives the column count, column width and cell height from the screen width and
 * dimension resources. It then attaches a VideoAdapter over datalist, which starts empty.
 */
package com.obvador.tianyuan.pages;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.utils.ImagePool;

import java.util.ArrayList;
import java.util.List;

public class FruitVideos extends PageSingle {
	
	/**
	 * Cell size is computed once in setGridParams and applied to each newly inflated cell.
	 */
	int colwidth, colheight;//每一列的宽度高度
	
	GridView gridview;
	List<VideoObject> datalist;
	
	
	@Override
	public void onBuild() {
		setContentView(R.layout.fruit_videos);
		Button closeBttn = (Button)findViewById( R.id.closeBttn );
		closeBttn.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				close();
			}
		});	
		
		// Must come before setAdapter, since this is where gridview is assigned.
		setGridParams();
		
		datalist=new ArrayList<VideoObject>();
		
		gridview.setAdapter(
				new VideoAdapter(getLayoutInflater(),datalist));
	}
	
	/**
	 * Fits as many columns of the target width as the padded screen allows, counting one spacing
	 * per column, then widens the columns to share what is left over. With 1080 px usable, a 300
	 * px target and 20 px spacing, spanCount is 1100/320 = 3 and colwidth is 1100/3 - 20 = 346.
	 * Cell height is a 4:3 image plus the title band: 259 plus grid_title_height.
	 */
	public void setGridParams(){
		gridview=(GridView)findViewById(R.id.gridview);
		
		Resources res=getResources();
		int gridwidth=res.getDisplayMetrics().widthPixels;		
		gridwidth-=gridview.getPaddingLeft()+gridview.getPaddingRight();
		int oilngColwidth=res.getDimensionPixelSize(R.dimen.grid_video_width);
		int pixels=res.getDimensionPixelSize(R.dimen.grid_video_spacing);
		int spanCount=(int)((gridwidth+pixels)/(oilngColwidth+pixels));
		colwidth=(int)((gridwidth+pixels)/spanCount)-pixels;
		gridview.setColumnWidth(colwidth);
		gridview.setNumColumns(spanCount);
		gridview.setHorizontalSpacing(pixels);//列之间的间距
		
		pixels=res.getDimensionPixelSize(R.dimen.grid_title_height);
		colheight=(int)(colwidth*0.75f)+pixels;
	}
	
	class VideoAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<VideoObject> datalist;
		
		public VideoAdapter(LayoutInflater inflater,List<VideoObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		@Override
		public int getCount() {
			return datalist.size();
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
			
			// Size is set only when a cell is first inflated; recycled cells keep it.
			if(convertView==null) {
				convertView=inflater.inflate(R.layout.item_videogrid,null);
				AbsListView.LayoutParams params=new AbsListView.LayoutParams(
						colwidth, colheight);
				convertView.setLayoutParams(params);
			}
			VideoObject obj=datalist.get(position);
			
			ImageView image=(ImageView)convertView.findViewById(R.id.image);
			ImagePool.getInstance().displayCloudImage(image, obj.image);
			
			TextView title=(TextView)convertView.findViewById(R.id.title);
			title.setText(obj.title);
			return convertView;
		}
	}
	
	/**
	 * One video entry; the adapter shows its image and title.
	 */
	class VideoObject{
		final String id;
		final String title;
		final String image;
		final String video;
		
		public VideoObject(String id,String title,String image,String video){
			this.id=id;
			this.title=title;
			this.image=image;
			this.video=video;
		}
	}
}
