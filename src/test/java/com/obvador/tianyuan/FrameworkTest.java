package com.obvador.tianyuan;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.obvador.tianyuan.pages.ImageCroper;
import com.obvador.tianyuan.pages.MainGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import apistub.Store;

/** The page framework's hand-over: when Android makes a new PageAgent, the pages go on in it. */
public class FrameworkTest extends AppTestCase {

	@Test
	public void aRecreatedAgentTakesOnThePagesAndTheResultOneWaitsFor() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		app.click(R.id.userImage);
		app.click(R.id.menuPhoto);
		ShadowActivity.IntentForResult camera = shadowOf(app.agent).getNextStartedActivityForResult();
		PageSingle group = app.stackTop();
		// the agent goes while the camera app is open, as Android may do, and a new one comes
		PageAgent agent = app.controller.recreate().get();
		assertNotSame(app.agent, agent);
		assertSame(agent, app.app().currAgent);
		assertSame(group, agent.topPage());
		assertSame(agent.container, ((ViewGroup) agent.findViewById(android.R.id.content)).getChildAt(0));

		shadowOf(agent).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(agent.topPage() instanceof ImageCroper);
		agent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		agent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(agent.topPage() instanceof MainGroup);
		app.controller.pause().stop().destroy();
	}
}
