/*
 * Shows one child page at a time inside a container set by setContainer. displayChild pauses and
 * hides the current child, builds a new child once per class and makes it visible. Focus, pause,
 * resume, messages, dialogs and close are passed on from the group to its children.
 */
package com.obvador.tianyuan;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * A page that shows one of its child pages in a container. Children are created on first use and
 * kept. They share the group's agent, and pages they open go on the agent's stack.
 */
public class PageGroup extends PageSingle {

	/**
	 * Must be set through setContainer before the first displayChild, which adds new children's
	 * roots here.
	 */
	FrameLayout childContainer;
	HashMap<Class<? extends PageSingle>, PageSingle> childPages = new HashMap<Class<? extends PageSingle>, PageSingle>();
	PageSingle currentChild;

	public void setContainer(FrameLayout container) {
		childContainer = container;
	}

	public void displayChild(Class<? extends PageSingle> cls, Bundle extras) {
		PageSingle child = childPages.get(cls);
		// Nothing is paused when the child already shown is displayed again.
		if (currentChild != null && currentChild != child) {
			currentChild.doPause();
			currentChild.pageRoot.setVisibility(View.GONE);
		}
		if (child == null) {
			child = newPage(cls, agent, extras);
			childPages.put(cls, child);
			childContainer.addView(child.pageRoot);
			// Set before onBuild, so the child is already current while it builds.
			currentChild = child;
			child.onBuild();
		}
		currentChild = child;
		child.pageRoot.setVisibility(View.VISIBLE);
		// An unfocused group only makes the child visible; the child is focused later through the
		// group's doFocus.
		if (focused)
			child.doFocus();
	}

	/**
	 * Highest page index of the group and its children, e.g. group 3 with children 4 and 7 gives
	 * 7.
	 */
	int findMaxIndex() {
		int max = pageIndex;
		for (PageSingle child : childPages.values()) {
			max = Math.max(max, child.pageIndex);
		}
		return max;
	}

	@Override
	void doResume(PageAgent agent) {
		super.doResume(agent);
		for (PageSingle child : childPages.values()) {
			child.doResume(agent);
		}
	}

	@Override
	void doFocus() {
		super.doFocus();
		if (currentChild != null)
			currentChild.doFocus();
	}

	@Override
	void doPause() {
		if (currentChild != null)
			currentChild.doPause();
		super.doPause();
	}

	@Override
	void doMessage(int message) {
		super.doMessage(message);
		for (PageSingle child : childPages.values()) {
			child.doMessage(message);
		}
	}

	@Override
	PageDialog topDialog() {
		PageDialog dialog = super.topDialog();
		// The group's own dialog wins; only without one is the current child's top dialog used.
		return dialog != null || currentChild == null ? dialog : currentChild.topDialog();
	}

	@Override
	public void close() {
		// super.close sets closed, so this check keeps children from being closed twice.
		if (closed)
			return;
		super.close();
		for (PageSingle child : childPages.values()) {
			child.close();
		}
	}
}
