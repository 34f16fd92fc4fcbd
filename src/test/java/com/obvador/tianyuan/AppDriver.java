package com.obvador.tianyuan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.dialog.SubmitDialog;
import com.obvador.tianyuan.object.HttpSubtask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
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

	/** Starts the app to its home tab, with the stand-in's user of this phone logged in. */
	public static AppDriver startAs(String phone) {
		AppDriver driver = startToHome();
		driver.loginAs(phone, Store.get().user(phone).password);
		return driver;
	}

	/** Ends the activity of the last start, which stops its loaders (tests call it when they end). */
	public static void finish() {
		if (current != null && !current.agent.isDestroyed())
			current.controller.pause().stop().destroy();
		current = null;
	}

	/** Logs in on the stand-in and keeps the token as a login in the app does. */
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

	/** Runs the main thread until no request of the app's HttpRequest is on its way and their answers are handled. */
	public void waitForRequests() {
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(HttpSubtask.class.getName()))));
		idle();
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

	/** Taps the view and waits for the toast, whether the page or the server's answer shows it. */
	public void toastAfter(int id, String message) {
		ShadowToast.reset();
		click(id);
		waitFor(() -> message.equals(toast()));
	}

	/** Taps the button that asks for the trade password, types it into SubmitDialog and confirms. */
	public void pay(int id, String password) {
		click(id);
		waitFor(() -> top().topDialog() instanceof SubmitDialog);
		type(R.id.password, password);
		click(R.id.positive);
	}

	/** The text of a view in the top page, or in a dialog showing on it. */
	public String text(int id) {
		return text(view(id));
	}

	public static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The text of a view inside a row, a header or a card. */
	public static String text(View root, int id) {
		return text(root.findViewById(id));
	}

	/** Scrolls the list to the position and returns the row shown there. */
	public View row(ListView list, int position) {
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger's tap (down and up) on the middle of the view. */
	public static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The phone's contacts app (Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY)):
	 * 李雷 (no account yet) and 王芳 (the seed user's number and a landline) have numbers, 张伟 none.
	 */
	public static class PhoneContacts extends ContentProvider {
		static final Object[][] PEOPLE = { { "1", "王芳", 1 }, { "2", "李雷", 1 }, { "3", "张伟", 0 } };
		static final String[][] NUMBERS = { { "1", "+86 138-0013-8000" }, { "1", "010-6543 2100" }, { "2", "137 0013 7000" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				for (Object[] person : PEOPLE)
					cursor.addRow(person);
			} else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				for (String[] number : NUMBERS)
					if (number[0].equals(args[0]))
						cursor.addRow(new Object[] { number[1], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
