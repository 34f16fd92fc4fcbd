package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll container of the order pages; the lists inside it are WrapListViews.
 */
public class ScrollLayout extends ScrollView {

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
