/*
 * Drives each account job end to end through AppDriver, as a user would. Each test starts the app,
 * either logged out at the home tab or logged in through startAs, and each start resets the Store,
 * so no test sees another's writes. The test taps and types by view id, then waits for a page, a
 * toast or a condition while requests to the apistub server come back. It ends by checking both
 * the app's UserToken and the user record that Store holds. settings is shared with
 * AccountRulesTest, and jpeg and draw make image bytes and read pixels back for the avatar test.
 */
package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.obvador.tianyuan.pages.ContactsDetails;
import com.obvador.tianyuan.pages.ContactsList;
import com.obvador.tianyuan.pages.ImageCroper;
import com.obvador.tianyuan.pages.MainDefault;
import com.obvador.tianyuan.pages.MainGroup;
import com.obvador.tianyuan.pages.MainMember;
import com.obvador.tianyuan.pages.ModifyPassword;
import com.obvador.tianyuan.pages.RegistCode;
import com.obvador.tianyuan.pages.RegistInfo;
import com.obvador.tianyuan.pages.RetrievePwd1;
import com.obvador.tianyuan.pages.RetrievePwd2;
import com.obvador.tianyuan.pages.SetPassword;
import com.obvador.tianyuan.pages.UpdatePwd;
import com.obvador.tianyuan.pages.UsrCenter;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.UsrSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import apistub.Store;

/**
 * The account jobs: log in, register, reset and change passwords, trade password, avatar, nickname,
 * log out.
 */
public class AccountJobsTest extends AppTestCase {

	@Test
	public void logInFromTheHomeButton() {
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.usrButton);
		app.waitForPage(UsrLogin.class);
		app.type(R.id.loginPhone, Store.SEED_PHONE);
		app.type(R.id.login_code, Store.SEED_PASSWORD);
		app.click(R.id.loginBttn);
		// The login goes out as a request, so one idle is not enough; waitFor keeps running the
		// main thread until the answer has set the token.
		app.waitFor(() -> app.app().getUserToken() != null);
		// The app must keep exactly the token that Store issued for this phone at login.
		assertEquals(Store.get().user(Store.SEED_PHONE).token, app.app().getUserToken().getUsrToken());
		// the home tab under the login refreshes to the farm
		app.waitFor(() -> app.top() instanceof MainDefault && "小田的农场".equals(app.text(R.id.homeTitle)));
		app.click(R.id.menu_wd);
		// The balance comes from a request made when the me tab opens, so it is awaited rather
		// than asserted at once.
		app.waitFor(() -> "500.00".equals(app.text(R.id.accountText)));
		assertEquals("小田", app.text(R.id.userName));
	}

	@Test
	public void registerWithAnSmsCodeAndAReferrerFromTheContacts() {
		// Registers PhoneContacts as the contacts provider; without it ContactsList fails, as
		// AccountRulesTest shows.
		Robolectric.setupContentProvider(AppDriver.PhoneContacts.class, ContactsContract.AUTHORITY);
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.usrButton);
		app.waitForPage(UsrLogin.class);
		app.click(R.id.tab_zhuce);
		String phone = "13700137000";
		app.type(R.id.zhucePhone, phone);
		app.click(R.id.verifyBttn);
		// Store.smsCodes holds the code the server would have texted, so the test reads it from
		// there; the key only appears once the request has reached the server.
		app.waitFor(() -> Store.get().smsCodes.containsKey(phone));
		app.type(R.id.zhuce_code, Store.get().smsCodes.get(phone));
		app.click(R.id.zhuceBttn);
		app.waitForPage(RegistCode.class);
		app.type(R.id.passwordOne, "abc123");
		app.type(R.id.passwordTwo, "abc123");
		app.click(R.id.nextButton);
		app.waitForPage(RegistInfo.class);
		app.type(R.id.farmname, "青青农场");
		app.click(R.id.provienceCityCountry);
		// Waiting 100 ms lets the region picker open, and back then closes it with its default
		// selection, which the next assertion reads.
		app.advance(100);
		app.back();
		assertEquals("广东省广州市天河区", app.text(R.id.provCCText));
		app.click(R.id.phoneSelect);
		app.click(R.id.phoneIcn);
		app.waitForPage(ContactsList.class);
		app.advance(100);
		ListView people = (ListView) app.view(R.id.listview);
		// Two rows, matching the two PhoneContacts people whose third column is 1; the one flagged
		// 0 is not listed.
		assertEquals(2, people.getCount());
		// Position 1 is the second row; the name assertion below pins which contact that is.
		people.performItemClick(people.getChildAt(1), 1, 0);
		app.waitForPage(ContactsDetails.class);
		app.advance(100);
		assertEquals("王芳", app.text(R.id.phoneName));
		ListView numbers = (ListView) app.view(R.id.contdlist);
		numbers.performItemClick(numbers.getChildAt(0), 0, 0);
		app.waitForPage(RegistInfo.class);
		// The chosen number is formatted with a country prefix, spaces and dashes in
		// PhoneContacts, yet the field must hold exactly Store.SEED_PHONE.
		assertEquals(Store.SEED_PHONE, app.text(R.id.phoneEdit));
		app.click(R.id.finishBttn);
		// The success dialog is not in the page's own views; view() also searches agent.container,
		// so the wait ends when the dialog is showing.
		app.waitFor(() -> app.view(R.id.destroy) != null);
		assertEquals("注册成功", app.text(R.id.title));
		app.click(R.id.destroy);
		app.waitFor(() -> app.app().getUserToken() != null);
		Store.User u = Store.get().user(phone);
		assertEquals("abc123", u.password);
		assertEquals("天河区", u.district);
		assertEquals(Store.SEED_PHONE, u.inviter);
		assertEquals(u.token, app.app().getUserToken().getUsrToken());
		// stackTop, not top: top() would return MainGroup's shown child instead of the group
		// itself.
		assertTrue(app.stackTop() instanceof MainGroup);
	}

	@Test
	public void resetAForgottenPassword() {
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.usrButton);
		app.waitForPage(UsrLogin.class);
		app.click(R.id.forgetCode);
		app.waitForPage(RetrievePwd1.class);
		app.type(R.id.rp_phone, Store.POOR_PHONE);
		app.click(R.id.rp_verifyBttn);
		app.waitFor(() -> Store.get().smsCodes.containsKey(Store.POOR_PHONE));
		app.type(R.id.rp_verify, Store.get().smsCodes.get(Store.POOR_PHONE));
		app.click(R.id.nextButton);
		app.waitForPage(RetrievePwd2.class);
		app.type(R.id.rp_passwordOne, "newpass1");
		app.type(R.id.rp_passwordTwo, "newpass1");
		// toastAfter clears earlier toasts before the tap, so only the toast from this finish tap
		// can match.
		app.toastAfter(R.id.finishBttn, "密码已重置，请重新登录");
		app.waitForPage(UsrLogin.class);
		assertEquals("newpass1", Store.get().user(Store.POOR_PHONE).password);
	}

	@Test
	public void logOut() {
		AppDriver app = settings(Store.SEED_PHONE);
		// the home tab under the settings shows the user's farm before the logout
		app.waitFor(() -> "小田的农场".equals(app.text(R.id.homeTitle)));
		app.click(R.id.logoutBttn);
		// The token is checked right after the tap with no wait, so the logout must clear it on
		// the main thread without a request.
		assertNull(app.app().getUserToken());
		assertTrue(app.top() instanceof MainMember);
		assertEquals("请点击登录", app.text(R.id.userName));
		// the home tab drops the user's crops for the one "购买种子" bubble
		app.click(R.id.menu_sy);
		// The crop layout is fetched once and its child count is read only after the title shows
		// the logged-out state.
		android.view.ViewGroup crops = (android.view.ViewGroup) app.view(R.id.homeLayout);
		app.waitFor(() -> "登录".equals(app.text(R.id.homeTitle)));
		assertEquals(1, crops.getChildCount());
	}

	@Test
	public void changeTheLoginPassword() {
		AppDriver app = settings(Store.SEED_PHONE);
		app.click(R.id.password);
		app.waitForPage(UpdatePwd.class);
		app.type(R.id.passwordOld, Store.SEED_PASSWORD);
		app.type(R.id.passwordNew, "654321");
		app.type(R.id.passwordTwo, "654321");
		app.toastAfter(R.id.postButton, "登录密码修改成功");
		// After a successful change the page closes back to UsrSetting.
		assertTrue(app.top() instanceof UsrSetting);
		assertEquals("654321", Store.get().user(Store.SEED_PHONE).password);
	}

	@Test
	public void setTheTradePasswordWithAnSmsCode() {
		AppDriver app = settings(Store.POOR_PHONE);
		// POOR_PHONE starts with no trade password, so once settings has loaded it offers to set
		// one.
		app.waitFor(() -> "设置交易密码".equals(app.text(R.id.traderText)));
		app.click(R.id.traderPassword);
		app.waitForPage(SetPassword.class);
		app.click(R.id.tradVerifyBttn);
		// The code must be requested and stored before it can be typed into the form.
		app.waitFor(() -> Store.get().smsCodes.containsKey(Store.POOR_PHONE));
		app.type(R.id.tradPassword, "112233");
		app.type(R.id.againTradPassword, "112233");
		app.type(R.id.tradVerify, Store.get().smsCodes.get(Store.POOR_PHONE));
		app.toastAfter(R.id.tradComplete, "交易密码设置成功");
		assertEquals("112233", Store.get().user(Store.POOR_PHONE).tradePassword);
		// After a successful set, the same settings entry switches to the change wording.
		app.waitFor(() -> "修改交易密码".equals(app.text(R.id.traderText)));
	}

	@Test
	public void changeTheTradePassword() {
		AppDriver app = settings(Store.SEED_PHONE);
		app.waitFor(() -> "修改交易密码".equals(app.text(R.id.traderText)));
		app.click(R.id.traderPassword);
		app.waitForPage(ModifyPassword.class);
		app.type(R.id.oldPassword, Store.SEED_TRADE_PASSWORD);
		app.type(R.id.newPassword, "778899");
		app.type(R.id.againPassword, "778899");
		app.toastAfter(R.id.complete, "交易密码修改成功");
		assertTrue(app.top() instanceof UsrSetting);
		assertEquals("778899", Store.get().user(Store.SEED_PHONE).tradePassword);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changeTheAvatarWithAPhotoThenFromTheAlbum() throws Exception {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		app.click(R.id.userImage);
		app.click(R.id.menuPhoto);
		// the camera app writes its photo where the intent asks and answers OK
		Intent camera = shadowOf(app.agent).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written before the result is delivered, as a camera would, so the app finds
		// the file when it handles RESULT_OK.
		Files.write(new File(output.getPath()).toPath(), jpeg(Color.rgb(200, 40, 40)));
		shadowOf(app.agent).receiveResult(camera, Activity.RESULT_OK, new Intent());
		app.waitForPage(ImageCroper.class);
		app.advance(100);
		app.toastAfter(R.id.cropSure, "修改头像成功");
		Store.User u = Store.get().user(Store.SEED_PHONE);
		// The token's image must be the new picurl that Store recorded for the upload.
		assertEquals(u.picurl, app.app().getUserToken().getUsrImage());
		View avatar = app.view(R.id.userImage);
		// the me tab shows the photo's colour (the seed avatar is another one)
		app.waitFor(() -> {
			int pixel = draw(avatar).getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
			return Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 40) + Math.abs(Color.blue(pixel) - 40) < 30;
		});

		// again on the personal page, from the album: the gallery answers with its picture's content URI
		String photo = u.picurl;
		app.click(R.id.menu_center);
		app.waitForPage(UsrCenter.class);
		app.click(R.id.headicon);
		app.click(R.id.menuAlbum);
		Intent album = shadowOf(app.agent).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// When the app opens the picked URI through its content resolver, it gets these green JPEG
		// bytes.
		shadowOf(app.app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(Color.GREEN)));
		shadowOf(app.agent).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		app.waitForPage(ImageCroper.class);
		app.advance(100);
		app.toastAfter(R.id.cropSure, "修改头像成功");
		// u is not looked up again, so this counts on Store updating the same User object when the
		// avatar changes.
		assertNotEquals(photo, u.picurl);
		assertEquals(u.picurl, app.app().getUserToken().getUsrImage());
	}

	@Test
	public void changeTheNicknameOnTheMeTab() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		// an empty name changes nothing; a name takes 10 units, a Chinese character counting 2
		app.click(R.id.comitBttn);
		app.click(R.id.comitBttn);
		assertEquals(View.GONE, app.view(R.id.nameEdit).getVisibility());
		assertEquals("小田", app.text(R.id.userName));
		app.click(R.id.comitBttn);
		// Six characters at 2 units each come to 12, over the limit of 10, so the field keeps
		// five, which is 10 units.
		app.type(R.id.nameEdit, "一二三四五六");
		assertEquals("一二三四五", app.text(R.id.nameEdit));
		app.type(R.id.nameEdit, "田田");
		app.toastAfter(R.id.comitBttn, "昵称修改成功");
		assertEquals("田田", app.text(R.id.userName));
		assertEquals("田田", app.app().getUserToken().getNickname());
		assertEquals("田田", Store.get().user(Store.SEED_PHONE).nickname);
	}

	/** Logged in as phone, the me tab's settings page. */
	static AppDriver settings(String phone) {
		AppDriver app = AppDriver.startAs(phone);
		app.click(R.id.menu_wd);
		app.click(R.id.menu_setting);
		app.waitForPage(UsrSetting.class);
		return app;
	}

	/** A 480 x 640 JPEG of one colour, as a camera or the gallery would give it. */
	static byte[] jpeg(int colour) {
		Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
