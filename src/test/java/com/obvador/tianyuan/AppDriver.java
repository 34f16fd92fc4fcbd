package com.obvador.tianyuan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import apistub.Store;

/**
 * Starts the app the way Android does (its launcher activity, PageAgent) against the API stand-in,
 * and drives it as a person would: taps on views, typed text, time passing.
 */
public class AppDriver {
	private static AppDriver current;

	public final ActivityController<PageAgent> controller;
	public final PageAgent agent;

	private AppDriver(ActivityController<PageAgent> controller) {
		this.controller = controller;
		this.agent = controller.get();
	}

	/** Starts the launcher activity; firstStart chooses between the guide and the splash. */
	public static AppDriver start(boolean firstStart) {
		try {
			ApiServer.startForTests().store.reset();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// a phone has its storage mounted; the loaders keep their files there
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
		app.setFirstStart(firstStart);
		AppDriver driver = new AppDriver(Robolectric.buildActivity(PageAgent.class).setup());
		current = driver;
		driver.idle();
		return driver;
	}

	/** Starts the app and lets the splash pass, so that MainGroup shows its home tab. */
	public static AppDriver startToHome() {
		AppDriver driver = start(false);
		driver.advance(2500);
		driver.waitFor(() -> driver.stackTop() instanceof com.obvador.tianyuan.pages.MainGroup);
		return driver;
	}

	/** Ends the activity of the last start, which stops its loaders (tests call it when they end). */
	public static void finish() {
		if (current != null && !current.agent.isDestroyed())
			current.controller.pause().stop().destroy();
		current = null;
	}

	/** Logs in on the stand-in and keeps the token as a login in the app does (J3 goes through UsrLogin). */
	public void loginAs(String phone, String password) {
		Store.User u = Store.get().login(phone, password);
		app().setUserToken(new UserToken(String.valueOf(u.id), u.phone, u.farmname, u.nickname, u.token, u.picurl));
		idle();
	}

	public App app() {
		return (App) agent.getApplication();
	}

	/** The page on top of the agent's stack; for a group, the child it shows. */
	public PageSingle top() {
		PageSingle top = agent.topPage();
		if (top instanceof PageGroup && ((PageGroup) top).currentChild != null)
			return ((PageGroup) top).currentChild;
		return top;
	}

	public PageSingle stackTop() {
		return agent.topPage();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock run, playing what is due on the main thread. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main thread while requests to the stand-in come back, until the condition holds. */
	public void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; top page is " + top());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the requests under way to come back (no condition to watch). */
	public void settle() {
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public <T extends PageSingle> T waitForPage(Class<T> cls) {
		waitFor(() -> cls.isInstance(top()));
		return cls.cast(top());
	}

	/** Opens the me tab of a logged-in user and waits for its balance (Member/my) to come in. */
	public void memberTab() {
		click(R.id.menu_wd);
		waitForPage(com.obvador.tianyuan.pages.MainMember.class);
		waitFor(() -> ((android.widget.TextView) view(R.id.accountText)).length() > 0);
	}

	public View view(int id) {
		return viewIn(agent.topPage().pageRoot, id);
	}

	/** Finds a view in the top page, or in a dialog showing on it. */
	private View viewIn(View root, int id) {
		View v = root.findViewById(id);
		return v != null ? v : agent.container.findViewById(id);
	}

	public void click(int id) {
		View v = view(id);
		if (v == null)
			throw new AssertionError("no view " + id + " on " + top());
		v.performClick();
		idle();
	}

	public void type(int id, String text) {
		((EditText) view(id)).setText(text);
		idle();
	}

	public void back() {
		// dispatched as Android does, so that the down key is tracked and the up key closes
		agent.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		agent.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
