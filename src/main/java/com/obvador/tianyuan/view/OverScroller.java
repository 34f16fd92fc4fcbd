/*
 * A subclass that only adds a constructor, so it behaves exactly like android.widget.OverScroller.
 */
package com.obvador.tianyuan.view;

import android.content.Context;

/**
 * 滚动计算，直接使用系统的android.widget.OverScroller
 */
public class OverScroller extends android.widget.OverScroller {

	public OverScroller(Context context) {
		super(context);
	}
}
