/*
 * Shows a stack of pages inside one Activity, each page's root frame stacked in a single
 * FrameLayout. onCreate either resumes the container and stack held by App or builds new ones and
 * opens a first page. Lifecycle, key and activity-result events go to the top page, and startPage
 * pauses the old top before pushing and focusing the new one. Pages call back into the agent to
 * open pages, to focus the new top after a close, and to finish once the stack is empty. Two
 * loaders start on each create; their lists are handed to App.
 */
package com.obvador.tianyuan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.obvador.tianyuan.object.AddrLoader;
import com.obvador.tianyuan.object.AddrObject;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.object.ToolLoader;
import com.obvador.tianyuan.pages.OperationGuide;
import com.obvador.tianyuan.pages.PageLaunch;

import java.util.List;
import java.util.Vector;

/**
 * The launcher Activity and host of every page. Its container and page stack outlive it: App keeps
 * them when the agent goes and hands them to the next one.
 */
public class PageAgent extends Activity implements ToolLoader.OnToolListener, AddrLoader.OnAddrListener {

	/**
	 * Each page's root frame is added here in push order, so the top page's frame is drawn last,
	 * above the others.
	 */
	FrameLayout container;
	/**
	 * The last element is the top page; PageSingle.close can remove a page from any position.
	 */
	Vector<PageSingle> pagestack;
	/**
	 * PageSingle.newPage pre-increments this, so each new page gets the next number, starting at 1
	 * from a fresh agent.
	 */
	int pageIndex;

	App app;
	// the page waiting for an activity result
	PageSingle activityPage;
	// key codes whose down event a page or dialog took
	SparseBooleanArray pageKeys = new SparseBooleanArray();
	ToolLoader toolLoader = new ToolLoader();
	AddrLoader addrLoader = new AddrLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		app.currAgent = this;
		// When App can resume, the container and stack come from App, so none are built here.
		if (app.canResume()) {
			app.onResumed(this);
		} else {
			container = new FrameLayout(this);
			pagestack = new Vector<PageSingle>();
			setContentView(container);
			// Request code -1 means this first page never delivers a result to anyone.
			startPage(new PageIntent(null, app.getFirstStart() ? OperationGuide.class : PageLaunch.class), -1);
		}
		// The loaders start on every create, resumed or not; onDestroy pauses them.
		toolLoader.setOnToolListener(this);
		toolLoader.startDownload();
		addrLoader.setOnAddrListener(this);
		addrLoader.startAddrDownload();
	}

	@Override
	public void onToolList(List<ToolAsset> toolList) {
		app.saveTools(toolList);
	}

	@Override
	public void onAddrListener(List<AddrObject> list) {
		app.saveAddr(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		focusTop();
	}

	@Override
	protected void onPause() {
		// Only the top page can be focused, since startPage paused the old top before pushing over
		// it.
		PageSingle top = topPage();
		if (top != null)
			top.doPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		toolLoader.pauseDownload();
		addrLoader.pauseAddrDownload();
		// onCreate of a newer agent may already have replaced currAgent, so it is cleared only if
		// it still points here.
		app.onRestore(this);
		if (app.currAgent == this)
			app.currAgent = null;
		super.onDestroy();
	}

	void startPage(PageIntent intent, int requestCode) {
		PageSingle page = PageSingle.newPage(intent.openObject, this, intent.extrasData);
		page.callObject = intent.callObject;
		page.requestCode = requestCode;
		// The old top is paused before the new page is pushed, and the new page is on the stack
		// before its onBuild runs.
		PageSingle top = topPage();
		if (top != null)
			top.doPause();
		container.addView(page.pageRoot);
		pagestack.add(page);
		page.onBuild();
		focusTop();
	}

	PageSingle topPage() {
		return pagestack.isEmpty() ? null : pagestack.lastElement();
	}

	void focusTop() {
		PageSingle top = topPage();
		if (top != null)
			top.doFocus();
	}

	void sendMessage(int message) {
		// A copy is walked because a page's onMessage may open or close pages and change the
		// stack.
		for (PageSingle page : new Vector<PageSingle>(pagestack)) {
			page.doMessage(message);
		}
	}

	/**
	 * A showing dialog of the top page takes back first. Keys no page takes go to the Activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		PageSingle top = topPage();
		boolean taken = false;
		if (top != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK && top.topDialog() != null) {
				event.startTracking();
				taken = true;
			} else {
				taken = top.onKeyDown(keyCode, event);
			}
		}
		// Recorded even when false, so the matching key-up takes the same route as its down.
		pageKeys.put(keyCode, taken);
		return taken || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// An absent key reads as false, so a key-up without a recorded down goes to the Activity.
		if (!pageKeys.get(keyCode))
			return super.onKeyUp(keyCode, event);
		pageKeys.delete(keyCode);
		PageSingle top = topPage();
		if (top == null)
			return true;
		PageDialog dialog = top.topDialog();
		// The top dialog sees the key-up before the page; for back it hides itself and the page
		// stays open.
		if (dialog != null && dialog.onKeyUp(keyCode, event))
			return true;
		return top.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared before delivery, so a page that starts another activity from the callback can
		// set it again.
		PageSingle page = activityPage;
		activityPage = null;
		if (page != null)
			page.onActivityResult(requestCode, resultCode, data);
	}
}
