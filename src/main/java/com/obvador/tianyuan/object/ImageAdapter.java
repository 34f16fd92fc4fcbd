/*
 * Supplies one page per image URL: a centre-cropped ImageView whose picture is loaded through
 * ImagePool, reusing a recycled view when given.
 */
package com.obvador.tianyuan.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obvador.tianyuan.utils.ImagePool;

import java.util.List;

/**
 * 图片轮播页：每页一张网络图片
 */
public class ImageAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<String> datalist;

	public ImageAdapter(LayoutInflater inflater, List<String> datalist) {
		this.inflater = inflater;
		this.datalist = datalist;
	}

	@Override
	public int getCount() {
		return datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return datalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The page is a plain ImageView built here, so no item layout is needed.
		if (convertView == null) {
			// A new view is built only when none is recycled; the scale type is set once here.
			ImageView image = new ImageView(inflater.getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView = image;
		}
		// Called on every getView, so a recycled view is pointed at the URL of its current
		// position.
		ImagePool.getInstance().displayCloudImage(convertView, datalist.get(position));
		return convertView;
	}
}
