package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * HomeImage under the name the forum rows use; ImagePool fills it through setImageBitmap.
 */
public class ViewImage extends HomeImage {

	public ViewImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
