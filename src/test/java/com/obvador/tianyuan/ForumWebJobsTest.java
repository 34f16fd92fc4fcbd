/*
 * Each test drives the app through AppDriver and checks two things after each action: what the
 * screen shows and what the apistub Store has recorded. The tests cover forum posts (likes,
 * comments, a photo post, input checks and login prompts), the share chooser, the web and game
 * pages, the about page, the customer-service dialer and inviting a contact. Most tests start with
 * startAs on the seed phone so they run logged in. The static helpers chain taps: openPost calls
 * openForums, so each step relies on the page the previous one waited for.
 */
package com.obvador.tianyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.obvador.tianyuan.pages.ContactsDetails;
import com.obvador.tianyuan.pages.ContactsList;
import com.obvador.tianyuan.pages.ForumDetails;
import com.obvador.tianyuan.pages.ImageCroper;
import com.obvador.tianyuan.pages.InviteFriend;
import com.obvador.tianyuan.pages.JavaScriptPage;
import com.obvador.tianyuan.pages.MainForums;
import com.obvador.tianyuan.pages.NewPublishWord;
import com.obvador.tianyuan.pages.RoadCityPage;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.UsrSetting;
import com.obvador.tianyuan.pages.WebViewPage;
import com.obvador.tianyuan.utils.ImagePool;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import apistub.ForumApi;
import apistub.Store;

/** The forum, the web pages (activities, about), sharing, inviting a friend and the service call. */
public class ForumWebJobsTest extends AppTestCase {

	@Test
	public void readThePostLikeItCommentAndLikeTheComments() {
		// openPost leaves the newest post open with no likes yet, so a single tap on the like area
		// must turn its count label to 1.
		AppDriver app = openPost();
		app.toastAfter(R.id.zanLayout, "点赞成功");
		assertEquals("1", label(app, R.id.zanLayout));

		// The comment is sent by an Enter key-up on the text field, not by a send button.
		app.click(R.id.pingLayout);
		app.type(R.id.comitText, "追肥用什么好？");
		app.view(R.id.comitText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		app.waitFor(() -> "评论成功".equals(app.toast()));
		ListView list = (ListView) app.view(R.id.listview);
		// The details list grows from the two rows openPost waited for to three. The comment label
		// then reads 2, and the new comment sits at index 1 of Store.comments, after the seed one.
		app.waitFor(() -> list.getCount() == 3);
		assertEquals("2", label(app, R.id.pingLayout));
		assertEquals("追肥用什么好？", Store.get().comments.get(1).content);

		// Time passes before the taps inside the list rows, as openPost does before it returns.
		// Each praise tap turns its own number to 1.
		app.advance(100);
		app.click(R.id.commentPraise);
		app.waitFor(() -> "1".equals(app.text(R.id.commentNumber)));
		app.click(R.id.replyPraise);
		app.waitFor(() -> "1".equals(app.text(R.id.replyNumber)));
		// The row likes end with the same success toast as the post's like.
		assertEquals("点赞成功", app.toast());
	}

	@Test
	public void publishAPostWithAPhoto() throws Exception {
		// The photo path: menuPhoto starts a camera intent for a result, the returned result leads
		// to ImageCroper, and cropSure goes back to the editor with the first slot's status mark
		// visible.
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		openForums(app);
		app.click(R.id.publicWord);
		app.waitForPage(NewPublishWord.class);

		app.click(R.id.newImage1);
		app.click(R.id.menuPhoto);
		// No camera runs. The intent comes from the shadow's queue of activities started for a
		// result, and the test writes a 300x300 JPEG to the EXTRA_OUTPUT path the app chose.
		ShadowActivity.IntentForResult camera = shadowOf(app.agent).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream os = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// The result has no data Intent (null), so the app must read the picture from the output
		// path it named itself.
		shadowOf(app.agent).receiveResult(camera.intent, Activity.RESULT_OK, null);
		app.waitForPage(ImageCroper.class);
		app.advance(100);
		app.click(R.id.cropSure);
		app.waitForPage(NewPublishWord.class);
		assertEquals(View.VISIBLE, app.view(R.id.newImageStatu1).getVisibility());

		// This text is well past the fifteen-character minimum that
		// postsAreCheckedAndForumActionsNeedALogin sees enforced.
		app.type(R.id.newWord, "今天给番茄搭了架子，花开了不少，期待结果。");
		app.toastAfter(R.id.pageSure, "发布成功");
		app.waitForPage(MainForums.class);
		ListView list = (ListView) app.view(R.id.listview);
		// The list grows to three rows and shows the new post first at child 0, while Store.themes
		// keeps it at index 2, after the two seed posts.
		app.waitFor(() -> list.getCount() == 3);
		app.advance(100);
		assertEquals("今天给番茄搭了架子，花开了不少，期待结果。", AppDriver.text(list.getChildAt(0), R.id.content));
		ForumApi.Theme post = Store.get().themes.get(2);
		assertEquals(1, post.imgs.size());
		// One attached photo gives one entry in both imgs and pictures, stored under a .jpg name.
		assertTrue(post.pictures.get(0).filename.endsWith(".jpg"));
		// the list shows the picture that was posted, as it was uploaded
		File shown = new File(ImagePool.getInstance().getSavePath(post.imgs.get(0)));
		// The cached file's path comes from ImagePool for the post's first image key. The test
		// waits for the file to appear before comparing its bytes with the stored upload.
		app.waitFor(shown::exists);
		assertArrayEquals(post.pictures.get(0).data, Files.readAllBytes(shown.toPath()));
	}

	@Test
	public void postsAreCheckedAndForumActionsNeedALogin() {
		// The editor refuses two inputs before sending anything: an empty text, then a text padded
		// with spaces that is still too short.
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		openForums(app);
		app.click(R.id.publicWord);
		app.waitForPage(NewPublishWord.class);
		app.click(R.id.pageSure);
		assertEquals("内容不能为空", app.toast());
		app.type(R.id.newWord, "  番茄开花了  ");
		app.click(R.id.pageSure);
		assertEquals("内容不能少于十五字", app.toast());
		// Cancelling the editor brings the forum list back, so its listview can be read below.
		app.click(R.id.pageCancle);

		// an expired token sends the user to the login page
		ListView list = (ListView) app.view(R.id.listview);
		// Position 1 opens the second row, not the post that openPost uses.
		list.performItemClick(null, 1, 0);
		app.waitForPage(ForumDetails.class);
		app.waitFor(() -> app.view(R.id.zanLayout) != null);
		// Only the Store's token changes, so the token the app holds no longer matches. The next
		// request that needs it is refused, and the app then clears its token and shows the login
		// page.
		Store.get().user(Store.SEED_PHONE).token = "expired";
		// a blank comment is not sent, so the stale login stays until a real one goes
		app.click(R.id.pingLayout);
		app.type(R.id.comitText, "  ");
		app.view(R.id.comitText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		app.settle();
		// Nothing was sent, so the page is still ForumDetails and the app's token is not null.
		assertTrue(app.top() instanceof ForumDetails && app.app().getUserToken() != null);
		app.click(R.id.pingLayout);
		app.type(R.id.comitText, "好");
		app.view(R.id.comitText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		app.waitForPage(UsrLogin.class);
		// Once the comment is refused, the token is null, and the loop below therefore runs logged
		// out.
		assertNull(app.app().getUserToken());
		app.click(R.id.closeBttn);

		// logged out, likes, comments and shares open the login page
		for (int id : new int[] { R.id.zanLayout, R.id.pingLayout, R.id.shareFrame }) {
			// Closing the login page returns to ForumDetails, which the next pass of the loop
			// waits for before it taps.
			app.waitForPage(ForumDetails.class);
			app.click(id);
			app.waitForPage(UsrLogin.class);
			app.click(R.id.closeBttn);
		}
		// None of the taps reached the server, so the first theme still has no praisers.
		assertTrue(Store.get().themes.get(0).praisers.isEmpty());
	}

	@Test
	public void shareAPostThroughTheShareChooser() {
		AppDriver app = openPost();
		app.click(R.id.shareFrame);
		// The chooser starts after the click returns, so the test waits until the shadow has a
		// started intent before taking it.
		app.waitFor(() -> shadowOf(app.agent).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app.agent).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The SEND text starts with the content of the post with id 2 and ends with a share link
		// for type 1 and id 2. The Store logs one share of type 1 by user id 1.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("c=Share&a=index&type=1&id=2"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(Store.byId(Store.get().themes, 2).content));
		JSONObject share = Store.get().shares.get(0);
		assertEquals(1, share.optInt("type"));
		assertEquals(1, share.optInt("userid"));
	}

	@Test
	public void activitiesOpenTheBannerPageAndTheGameWithTheUsersToken() {
		// The test starts logged out. The game row asks for a login, while the banner page needs
		// none.
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.menu_wd);
		app.click(R.id.menu_road);
		app.waitForPage(RoadCityPage.class);
		ListView list = (ListView) app.view(R.id.listView);
		// Time advances after the count reaches 3 so that getChildAt returns laid-out rows to
		// click.
		app.waitFor(() -> list.getCount() == 3);
		app.advance(100);
		// logged out, a game asks for a login first
		list.getChildAt(1).performClick();
		app.waitForPage(UsrLogin.class);
		app.click(R.id.closeBttn);
		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);

		((ViewGroup) app.view(R.id.pagerView)).getChildAt(0).performClick();
		app.waitForPage(WebViewPage.class);
		assertEquals("春季种植节", app.text(R.id.webTitle));
		assertEquals(Store.web("activity1"), loadedUrl(app));
		app.click(R.id.closeBttn);

		list.getChildAt(1).performClick();
		app.waitForPage(JavaScriptPage.class);
		assertEquals("开心摘菜", app.text(R.id.pagesTitle));
		Store.User u = Store.get().user(Store.SEED_PHONE);
		// The game URL adds the game number, the user id and the token as query parameters. The id
		// and token are read from the Store after loginAs so that they match the current login.
		assertEquals(Store.web("game1") + "?game=1&uid=" + u.id + "&token=" + u.token, loadedUrl(app));
	}

	@Test
	public void aboutOpensTheSharedPage() {
		// The about page loads the share page of apisecond.php. Its share button first asks for a
		// login, and the second tap, made logged in, starts the chooser with that same link.
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.menu_wd);
		app.click(R.id.menu_about);
		app.waitForPage(WebViewPage.class);
		assertEquals("关于田园说", app.text(R.id.webTitle));
		assertTrue(loadedUrl(app).endsWith("apisecond.php?c=Share&a=index"));

		// the page offers to share itself, after a login
		app.click(R.id.shareBttn);
		app.waitForPage(UsrLogin.class);
		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.click(R.id.closeBttn);
		app.click(R.id.shareBttn);
		// This chooser is taken straight after the click, with no wait.
		Intent send = shadowOf(app.agent).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("c=Share&a=index"));
	}

	@Test
	public void callCustomerServiceStartsTheDialer() {
		// The confirmation dialog shows the number and a call button. The dial intent is read from
		// the application's shadow, not the activity's.
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		app.click(R.id.menu_setting);
		app.waitForPage(UsrSetting.class);
		app.click(R.id.callPhone);
		assertEquals("400-555-0100", app.text(R.id.message));
		assertEquals("呼叫", app.text(R.id.positive));
		app.click(R.id.positive);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-555-0100", dial.getDataString());
	}

	@Test
	public void inviteAContactByNumber() {
		// AppDriver.PhoneContacts is registered for the contacts authority before the app starts,
		// so ContactsList and ContactsDetails read their rows from it.
		Robolectric.setupContentProvider(AppDriver.PhoneContacts.class, ContactsContract.AUTHORITY);
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		app.click(R.id.menu_friend);
		app.waitForPage(InviteFriend.class);
		app.click(R.id.invite_contacts);
		app.waitForPage(ContactsList.class);
		((ListView) app.view(R.id.listview)).performItemClick(null, 0, 0);
		app.waitForPage(ContactsDetails.class);
		((ListView) app.view(R.id.contdlist)).performItemClick(null, 0, 0);
		// Picking the first number of the first contact sends the invitation and returns to
		// InviteFriend. The Store records that number under phonenumber.
		app.waitFor(() -> "邀请已发送".equals(app.toast()));
		assertTrue(app.top() instanceof InviteFriend);
		assertEquals("13700137000", Store.get().invitations.get(0).optString("phonenumber"));
	}

	/** Home, the me tab, the forum list with its two seed posts. */
	static void openForums(AppDriver app) {
		app.click(R.id.menu_wd);
		app.click(R.id.menu_forums);
		app.waitForPage(MainForums.class);
		ListView list = (ListView) app.view(R.id.listview);
		// The helper waits for at least two rows rather than exactly two, so it also passes when
		// the list holds more.
		app.waitFor(() -> list.getCount() >= 2);
	}

	/** Logged in, opens the seed user's post (the newest: the first row) with its comment and reply. */
	static AppDriver openPost() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		openForums(app);
		((ListView) app.view(R.id.listview)).performItemClick(null, 0, 0);
		app.waitForPage(ForumDetails.class);
		// The helper returns only once both detail rows are there, and it lets time pass so
		// callers can tap inside them.
		app.waitFor(() -> ((ListView) app.view(R.id.listview)).getCount() == 2);
		app.advance(100);
		return app;
	}

	/** The count shown beside a like or comment icon. */
	static String label(AppDriver app, int id) {
		// The count is the layout's child at index 1, read through AppDriver.text.
		return AppDriver.text(((ViewGroup) app.view(id)).getChildAt(1));
	}

	static String loadedUrl(AppDriver app) {
		// This is the last URL the shadow WebView was asked to load, whatever has been drawn.
		return shadowOf((WebView) app.view(R.id.webView)).getLastLoadedUrl();
	}
}
