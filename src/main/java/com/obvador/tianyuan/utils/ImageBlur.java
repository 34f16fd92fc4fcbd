/*
 * Exposes native blur routines from the ImageBlur library, which is loaded when the class
 * initializes.
 */
package com.obvador.tianyuan.utils;

import android.graphics.Bitmap;

//图像模糊效果处理：调用本地库处理
public class ImageBlur {
	static {
		System.loadLibrary("ImageBlur");
	}
	
	public static native void blurBitMap(Bitmap bitmap,int radius);
	public static native void blurIntArray(int[] pix,int width,int height,int radius);
}
