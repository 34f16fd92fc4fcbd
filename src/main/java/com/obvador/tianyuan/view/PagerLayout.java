package com.obvador.tianyuan.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SwitchLayout under the names the login page uses: its XML children are the pages.
 */
public class PagerLayout extends SwitchLayout {

	public PagerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPosition(int position) {
		setDisplayPosition(position);
	}

	public void setOnPageListener(final OnPageListener l) {
		setOnSwitechListener(new onSwitechListener() {
			@Override
			public void onPositionChange(int position) {
				l.onPageChange(position);
			}
		});
	}

	public static interface OnPageListener {
		void onPageChange(int position);
	}
}
