/*
 * Cache record for one image, matched by its source string and cloud flag, with a use count and an
 * optional bitmap.
 */
package com.obvador.tianyuan.utils;

import android.graphics.Bitmap;

//图片信息
class ImageInfo{
	String imgWhere;
	boolean cloudImg;
	int usecount;
	boolean isDelete;
	boolean isblur;
	Bitmap imageBmp;
	public ImageInfo(boolean isCloud,String where) {
		cloudImg=isCloud;
		imgWhere=where;
		usecount=0;
		isDelete=false;
		isblur=false;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof ImageInfo) {
			ImageInfo i=(ImageInfo) o;
			return i.cloudImg==cloudImg&&i.imgWhere.equals(imgWhere);
		}else {
			return false;
		}
	}
	/**
	 * Recycles the bitmap, so it must not be drawn afterwards.
	 */
	public void delete() {
		isDelete=true;
		if (imageBmp!=null) {
			imageBmp.recycle();
			imageBmp=null;
		}
	}
}
