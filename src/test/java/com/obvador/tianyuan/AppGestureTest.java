package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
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
		// the nine circles fit their cells: a touch between the first two starts no gesture, one on the first does
		float cell = pad.getWidth() / 3f;
		assertFalse(pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell, cell / 2, 0)));
		assertTrue(pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell / 2, cell / 2, 0)));
		gesture.findViewById(R.id.closeBttn).performClick();
		assertTrue(gesture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gesture).getResultCode());
	}
}
