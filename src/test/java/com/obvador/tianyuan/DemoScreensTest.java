/*
 * Drives the camera SDK's demo screens under Robolectric. Each test builds an activity from the
 * intent its caller would build, clicks its views, and checks toasts, started intents and view
 * state. CmdDispose is reset before every test so logins and camera lists begin from the same
 * state. The cloud and chat answer from other threads, so waitFor polls a condition while draining
 * the main looper; steps that only post to the main thread call idle directly. expandedList logs
 * in, builds ListActivity from the returned groups and opens the first group, which gives the
 * list, play and playback tests the same starting tree.
 */
package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dongsys.GlobalValues;
import com.dongsys.R;
import com.example.kanshipingsdk.ListActivity;
import com.example.kanshipingsdk.MainActivity;
import com.example.kanshipingsdk.NodeListInfo;
import com.example.kanshipingsdk.PlayActivity;
import com.example.kanshipingsdk.PlayBackActivity;
import com.qly.sdk.CmdDispose;
import com.qly.sdk.CmdHandleListener;
import com.qly.sdk.MyPlayView;
import com.qly.sdk.NodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

/**
 * The camera SDK's demo screens, each started as Android starts it, with the intent its caller builds,
 * against the camera cloud and chat stand-ins. The demo's groups are those of the stand-in's tree.
 */
public class DemoScreensTest extends AppTestCase {

	@Before
	public void freshCloud() {
		// CmdDispose is reached through getInstance and checked through static calls, so it is
		// reset here to keep one test's login from reaching the next.
		CmdDispose.reset();
	}

	@Test
	public void mainActivityLogsInToTheCloudAndGoesOnToTheChat() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
		// Only the user name is typed, so the first click is expected to fail with the error toast
		// before the password is added.
		type(main, R.id.editText1, "demo");
		main.findViewById(R.id.button1).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(main, R.id.editText2, "123456");
		main.findViewById(R.id.button1).performClick();
		// The login answer arrives on another thread, so this polls until MainActivity has started
		// something.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// the camera tree opens first, then the chat once its login is done
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		// The nodelist extra carries the top-level nodes; the first one's name is the group
		// ListActivity shows at row 0.
		assertEquals("田园农场", ((NodeListInfo) list.getSerializableExtra("nodelist")).getlNodeInfos().get(0).getsNodeName());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(com.dongsys.chat.activity.MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Moving on to the chat finishes the login screen.
		assertTrue(main.isFinishing());
		assertTrue(CmdDispose.isLoggedIn());
		assertEquals("YOUR_CHAT_USERNAME", GlobalValues.getInstance().getUser().getUsername());
		// the contact list is indexed by first letter, "#" for digits and other scripts
		assertEquals("T", GlobalValues.getInstance().getContactList().get("tianyuan").getHeader());
		assertEquals("#", GlobalValues.getInstance().getContactList().get("张三").getHeader());
	}

	@Test
	public void listActivityShowsTheTreeAndExpandsGroups() {
		// The list comes back with group 0 open, so the opened group and its children are all rows
		// of the tree.
		ListActivity list = expandedList();
		ListView tree = (ListView) list.findViewById(R.id.dlist_treelist);
		assertEquals("[3/4]", text(tree, 0, R.id.treetext2));
		// Six rows here drop to two once group 0 closes below, so the open group adds four rows (1
		// to 4) and a second top-level group sits after them.
		assertEquals(6, tree.getCount());
		assertEquals("一号大棚", text(tree, 1, R.id.treetext));
		// Rows 3 and 4 are cameras that refuse to play, each with its own toast.
		tree.performItemClick(null, 3, 3);
		assertEquals("摄像头不在线!", ShadowToast.getTextOfLatestToast());
		tree.performItemClick(null, 4, 4);
		assertEquals("服务到期，请充值!", ShadowToast.getTextOfLatestToast());
		// Clicking an opened group closes it.
		tree.performItemClick(null, 0, 0);
		idle();
		assertEquals(2, tree.getCount());
		// with the whole camera list fetched, a group opens without asking the cloud again
		list.findViewById(R.id.btn_getallcamera).performClick();
		idle();
		// With the cloud session ended, the group opened next can only be filled from the list
		// btn_getallcamera fetched.
		CmdDispose.getInstance().userLogout();
		tree.performItemClick(null, 1, 1);
		idle();
		// Group 1, now at row 1, adds one child, so the count goes from 2 to 3 with that child at
		// row 2.
		assertEquals(3, tree.getCount());
		assertEquals("仓库", text(tree, 2, R.id.treetext));
	}

	@Test
	public void playActivityPlaysTheCameraWhosePlayButtonWasPressed() {
		ListActivity list = expandedList();
		ListView tree = (ListView) list.findViewById(R.id.dlist_treelist);
		// an offline camera gives no camera info, so nothing opens
		row(tree, 3).findViewById(R.id.button2).performClick();
		idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		// Row 2 is an online camera; its node, with id c0102, travels to PlayActivity in the
		// "node" extra.
		row(tree, 2).findViewById(R.id.button2).performClick();
		idle();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals("c0102", ((NodeInfo) intent.getSerializableExtra("node")).getsNodeId());
		// setup alone does not give the window focus, so the focus change is delivered here as
		// Android would once the screen shows.
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().windowFocusChanged(true).get();
		idle();
		assertEquals("播放成功", ShadowToast.getTextOfLatestToast());
		assertTrue(((MyPlayView) play.findViewById(R.id.playViewId)).isPlaying());
	}

	@Test
	public void playBackActivityPlaysARecording() {
		ListActivity list = expandedList();
		// recordings stay in the cloud, so the offline camera has them too
		row((ListView) list.findViewById(R.id.dlist_treelist), 3).findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		PlayBackActivity playBack = Robolectric.buildActivity(PlayBackActivity.class, intent).setup().get();
		// With the date fields as the activity fills them, playback is refused with the
		// invalid-range toast.
		playBack.findViewById(R.id.btn_playback).performClick();
		idle();
		assertEquals("回放时间段无效", ShadowToast.getTextOfLatestToast());
		// A one-hour range, 08:00 to 09:00 on the same day, is accepted and plays.
		type(playBack, R.id.showdate, "2016-05-01 08:00:00");
		type(playBack, R.id.showtime, "2016-05-01 09:00:00");
		playBack.findViewById(R.id.btn_playback).performClick();
		idle();
		assertEquals("播放成功", ShadowToast.getTextOfLatestToast());
		assertTrue(((MyPlayView) playBack.findViewById(R.id.playViewId)).isPlaying());
	}

	/** Logs in to the cloud, starts ListActivity with the tree as MainActivity passes it, and opens the first group. */
	private ListActivity expandedList() {
		// A one-element array lets the lambda hand back the group list, since a lambda cannot
		// assign a local.
		final LinkedList[] groups = new LinkedList[1];
		// The proxy answers every CmdHandleListener callback with null and keeps only onLoginRet's
		// second argument, the group list.
		CmdDispose.getInstance().setCmdHandleListener((CmdHandleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CmdHandleListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onLoginRet"))
						groups[0] = (LinkedList) args[1];
					return null;
				}));
		CmdDispose.getInstance().userLogin("demo", "123456");
		// A single idle is relied on to deliver onLoginRet; groups[0] would still be null
		// otherwise.
		idle();
		NodeListInfo nodeListInfo = new NodeListInfo();
		nodeListInfo.setlNodeInfos(groups[0]);
		Intent intent = new Intent(context(), ListActivity.class);
		intent.putExtra("nodelist", nodeListInfo);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		ListView tree = (ListView) list.findViewById(R.id.dlist_treelist);
		assertEquals("田园农场", text(tree, 0, R.id.treetext));
		// Opening group 0 gives the state the list, play and playback tests start from.
		tree.performItemClick(null, 0, 0);
		idle();
		return list;
	}

	private static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The row the list shows at a position, laid out as on screen. */
	private static View row(ListView tree, int position) {
		// Without a measure and layout the ListView creates no child views and getChildAt returns
		// null; 480 by 800 is the size the rows are laid out at.
		tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		tree.layout(0, 0, 480, 800);
		// getChildAt counts from the first visible row, so the list position is shifted by
		// getFirstVisiblePosition.
		return tree.getChildAt(position - tree.getFirstVisiblePosition());
	}

	private static String text(ListView tree, int position, int id) {
		return ((TextView) row(tree, position).findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread while the stand-ins answer from their threads, until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		// A 15-second wall-clock limit, checked between 20 ms sleeps; each pass idles the main
		// looper so answers posted from other threads are delivered.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// BooleanSupplier and the test methods declare no checked exception, so an
				// interrupt is rethrown unchecked.
				throw new RuntimeException(e);
			}
			idle();
		}
	}
}
