package com.obvador.tianyuan;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * An overlay inside its page, not a window: show() lays a dimmed frame over the page's views and
 * puts the body in it, hide() takes the frame away again.
 */
public class PageDialog {

	public interface OnClickListener {
		void onClick(PageDialog dialog);
	}

	PageSingle pageToken;
	FrameLayout frame;
	View contentView;
	EditText inputEdit;
	boolean closeTouchOutSide = false;

	public PageDialog(PageSingle pageToken) {
		this.pageToken = pageToken;
		frame = new FrameLayout(getContext());
		frame.setBackgroundColor(0x66000000);
		// the frame takes every touch; a tap beside the body closes only when asked to
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeTouchOutSide)
					hide();
			}
		});
	}

	public Context getContext() {
		return pageToken.getActivity();
	}

	public Resources getResources() {
		return getContext().getResources();
	}

	public LayoutInflater getLayoutInflater() {
		return pageToken.getLayoutInflater();
	}

	public void setContentView(int layoutResID) {
		contentView = getLayoutInflater().inflate(layoutResID, frame, false);
		contentView.setClickable(true);
		frame.addView(contentView, getDefaultLayoutParams());
	}

	public View findViewById(int id) {
		return frame.findViewById(id);
	}

	/**
	 * The size and margins the layout's root declares, placed by getDefaultLayoutGravity().
	 */
	public FrameLayout.LayoutParams getDefaultLayoutParams() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) contentView.getLayoutParams());
		params.gravity = getDefaultLayoutGravity();
		return params;
	}

	public int getDefaultLayoutGravity() {
		return Gravity.CENTER;
	}

	public void setCloseTouchOutSide(boolean close) {
		closeTouchOutSide = close;
	}

	public boolean isShowing() {
		return frame.getParent() != null;
	}

	public void show() {
		if (frame.getParent() != null)
			return;
		pageToken.pageRoot.addView(frame);
		pageToken.showDialogs.add(this);
		if (inputEdit != null)
			showInput();
	}

	public void hide() {
		if (frame.getParent() == null)
			return;
		((ViewGroup) frame.getParent()).removeView(frame);
		pageToken.showDialogs.remove(this);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hide();
			return true;
		}
		return false;
	}

	/**
	 * The keyboard opens for edit each time the dialog shows.
	 */
	protected void openInputMethod(EditText edit) {
		inputEdit = edit;
		if (frame.getParent() != null)
			showInput();
	}

	protected void hideInputMethod() {
		pageToken.hideInputMethod();
	}

	void showInput() {
		final EditText edit = inputEdit;
		edit.post(new Runnable() {
			@Override
			public void run() {
				edit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, 0);
			}
		});
	}
}
