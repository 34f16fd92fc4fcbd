/*
 * Shows an animated loading image that fills the whole parent, and swallows key-up events.
 */
package com.obvador.tianyuan.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class LoadingDialog extends PageDialog
{
	public LoadingDialog(PageSingle pageToken)
	{
		super(pageToken);

		setContentView(R.layout.dialog_loading);

		ImageView loadImage = (ImageView) findViewById(R.id.loadImage);

		// The cast requires ic_loading to be an animation list, and start begins playback at once,
		// before the dialog is shown.
		AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);

		loadImage.setImageDrawable(drawable);

		drawable.start();
	}

	@Override
	public FrameLayout.LayoutParams getDefaultLayoutParams()
	{
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Returns true without calling super, so every key-up is reported as handled.
		return true;
	}
}
