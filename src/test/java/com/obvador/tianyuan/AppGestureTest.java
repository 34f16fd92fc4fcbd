package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** AppGesture, which nothing in the app opens, started as Android starts it. */
public class AppGestureTest extends AppTestCase {

	@Test
	public void showsTheGesturePadAndItsCloseButtonCancels() {
		AppGesture gesture = Robolectric.buildActivity(AppGesture.class).setup().get();
		View pad = gesture.findViewById(R.id.gestureView);
		assertTrue(pad.isShown() && pad.getWidth() > 0);
		assertEquals(pad.getWidth(), pad.getHeight());
		gesture.findViewById(R.id.closeBttn).performClick();
		assertTrue(gesture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gesture).getResultCode());
	}
}
