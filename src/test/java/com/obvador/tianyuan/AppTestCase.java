package com.obvador.tianyuan;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that start the app: the activity ends with each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@After
	public void finishApp() {
		AppDriver.finish();
	}
}
