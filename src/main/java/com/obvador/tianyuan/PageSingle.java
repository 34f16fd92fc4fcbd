package com.obvador.tianyuan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * One page shown inside the PageAgent. A page is not a View: its views live in its own root
 * frame, which the agent stacks in its container. Subclasses need a public no-argument
 * constructor, because pages are created from their class.
 */
public class PageSingle implements PageInterface {
	public static final int RESULT_OK = Activity.RESULT_OK;

	PageAgent agent;
	int pageIndex;
	PageInterface callObject;
	// -1 when the page was opened without asking for a result
	int requestCode = -1;
	Bundle pageExtras;
	FrameLayout pageRoot;
	View contentView;
	// dialogs showing on this page, the top-most last
	Vector<PageDialog> showDialogs = new Vector<PageDialog>();

	boolean focused;
	boolean closed;
	// true once close() has passed its result step
	boolean resultStep;
	boolean hasResult;
	int resultCode;
	Bundle resultData;

	static PageSingle newPage(Class<? extends PageSingle> cls, PageAgent agent, Bundle extras) {
		PageSingle page;
		try {
			page = cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		page.agent = agent;
		page.pageIndex = ++agent.pageIndex;
		page.pageExtras = extras;
		page.pageRoot = new FrameLayout(agent);
		page.pageRoot.setBackgroundColor(Color.WHITE);
		// touches never fall through to the page below
		page.pageRoot.setClickable(true);
		return page;
	}

	void doResume(PageAgent agent) {
		// a page waiting for an activity result gets it from the new agent
		if (this.agent.activityPage == this)
			agent.activityPage = this;
		this.agent = agent;
	}

	void doFocus() {
		if (!focused) {
			focused = true;
			onFocus();
		}
	}

	void doPause() {
		if (focused) {
			focused = false;
			onPause();
		}
	}

	void doMessage(int message) {
		onMessage(message);
	}

	PageDialog topDialog() {
		return showDialogs.isEmpty() ? null : showDialogs.lastElement();
	}

	void deliverResult() {
		if (hasResult && callObject != null && requestCode >= 0) {
			hasResult = false;
			callObject.onPagementResult(requestCode, resultCode, resultData);
		}
	}

	public void onBuild() {
	}

	public void onClose() {
	}

	public void onFocus() {
	}

	public void onPause() {
	}

	public void onMessage(int message) {
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			return true;
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// only a back press this page saw go down closes it (PageLaunch swallows the down)
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			close();
			return true;
		}
		return false;
	}

	/**
	 * onClose runs before the result step, so a result set there reaches the caller. A result
	 * set after close() is delivered at once. The page may be anywhere in the stack.
	 */
	public void close() {
		if (closed)
			return;
		closed = true;
		doPause();
		onClose();
		for (PageDialog dialog : new Vector<PageDialog>(showDialogs)) {
			dialog.hide();
		}
		ViewGroup parent = (ViewGroup) pageRoot.getParent();
		if (parent != null)
			parent.removeView(pageRoot);
		agent.pagestack.remove(this);
		resultStep = true;
		deliverResult();
		agent.focusTop();
		if (agent.pagestack.isEmpty())
			agent.finish();
	}

	public void setResult(int resultCode, Bundle data) {
		this.resultCode = resultCode;
		this.resultData = data;
		hasResult = true;
		if (resultStep)
			deliverResult();
	}

	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, pageRoot, false));
	}

	public void setContentView(View view) {
		if (contentView != null)
			pageRoot.removeView(contentView);
		contentView = view;
		pageRoot.addView(view, 0);
	}

	public View findViewById(int id) {
		return pageRoot.findViewById(id);
	}

	public Resources getResources() {
		return agent.getResources();
	}

	public Application getApplication() {
		return agent.getApplication();
	}

	public Context getApplicationContext() {
		return agent.getApplicationContext();
	}

	public LayoutInflater getLayoutInflater() {
		return agent.getLayoutInflater();
	}

	public Activity getActivity() {
		return agent;
	}

	/**
	 * Never null: a page opened without extras gets an empty Bundle.
	 */
	public Bundle getExtras() {
		if (pageExtras == null)
			pageExtras = new Bundle();
		return pageExtras;
	}

	public void startPagement(PageIntent intent) {
		agent.startPage(intent, -1);
	}

	public void startPagementForResult(PageIntent intent, int requestCode) {
		agent.startPage(intent, requestCode);
	}

	public void startActivity(Intent intent) {
		agent.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		agent.activityPage = this;
		agent.startActivityForResult(intent, requestCode);
	}

	public void doToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) agent.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(agent.getWindow().getDecorView().getWindowToken(), 0);
	}

	public void hideInputOnEnter(EditText edit) {
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideInputMethod();
				return false;
			}
		});
	}
}
