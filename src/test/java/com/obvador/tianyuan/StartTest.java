package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvador.tianyuan.pages.MainDefault;
import com.obvador.tianyuan.pages.MainGroup;
import com.obvador.tianyuan.pages.OperationGuide;
import com.obvador.tianyuan.pages.PageLaunch;

import org.junit.Test;

/** The start job: the launcher activity opens the guide on a first start and the splash later on. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartShowsTheGuideAndItsLastTapOpensHome() {
		AppDriver app = AppDriver.start(true);
		assertTrue(app.top() instanceof OperationGuide);
		FrameLayout guides = (FrameLayout) ((ViewGroup) app.top().pageRoot.getChildAt(0));
		int pages = guides.getChildCount();
		for (int i = 0; i < pages; i++) {
			// the top guide page is the last child; its last image is the one that listens
			ViewGroup page = (ViewGroup) guides.getChildAt(guides.getChildCount() - 1);
			lastImage(page).performClick();
			app.advance(1500);
		}
		assertTrue(app.stackTop() instanceof MainGroup);
		assertTrue(app.top() instanceof MainDefault);
		assertFalse(app.app().getFirstStart());
	}

	@Test
	public void laterStartShowsTheSplashThenHome() {
		AppDriver app = AppDriver.start(false);
		assertTrue(app.top() instanceof PageLaunch);
		app.advance(2500);
		assertTrue(app.top() instanceof MainDefault);
		assertEquals(1, app.agent.pagestack.size());
		assertTrue(app.app().currAgent == app.agent);
	}

	private static View lastImage(ViewGroup page) {
		View v = page;
		while (v instanceof ViewGroup && !(v.hasOnClickListeners()))
			v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		return v;
	}
}
