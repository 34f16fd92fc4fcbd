/*
 * Checks the account forms' input rules in the order each page applies them. After each partial
 * input the test taps the form's button and waits for the exact toast. Once the local checks pass,
 * it looks for the server's refusal and checks that the Store records stay unchanged. The checks
 * helper replays these sequences from alternating field-and-text pairs and messages.
 */
package com.obvador.tianyuan;

import static com.obvador.tianyuan.AccountJobsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvador.tianyuan.pages.ContactsList;
import com.obvador.tianyuan.pages.MainGroup;
import com.obvador.tianyuan.pages.ModifyPassword;
import com.obvador.tianyuan.pages.RegistCode;
import com.obvador.tianyuan.pages.RegistInfo;
import com.obvador.tianyuan.pages.RetrievePwd1;
import com.obvador.tianyuan.pages.RetrievePwd2;
import com.obvador.tianyuan.pages.SetPassword;
import com.obvador.tianyuan.pages.UpdatePwd;
import com.obvador.tianyuan.pages.UsrLogin;

import org.junit.Test;

import apistub.Store;

/** The input checks of the account pages, in the order the pages make them, and the stand-in's refusals. */
public class AccountRulesTest extends AppTestCase {

	@Test
	public void loginChecksThenTheServersRefusal() {
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.usrButton);
		app.waitForPage(UsrLogin.class);
		// The login page checks, in order: an empty phone, a number that starts with 2, an empty
		// password and a five-character password; only a seven-character wrong password reaches
		// the server.
		app.toastAfter(R.id.loginBttn, "对不起，请输入手机号");
		app.type(R.id.loginPhone, "23800138000");
		app.toastAfter(R.id.loginBttn, "对不起，您输入手机号格式有误");
		app.type(R.id.loginPhone, Store.SEED_PHONE);
		app.toastAfter(R.id.loginBttn, "对不起，请输入密码");
		app.type(R.id.login_code, "12345");
		app.toastAfter(R.id.loginBttn, "对不起，您输入密码错误");
		app.type(R.id.login_code, "1234567");
		app.toastAfter(R.id.loginBttn, "手机号或密码错误");
		assertNull(app.app().getUserToken());
	}

	@Test
	public void registrationChecksOnEachPageThenNoReferrer() {
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.usrButton);
		app.waitForPage(UsrLogin.class);
		app.click(R.id.tab_zhuce);
		app.toastAfter(R.id.verifyBttn, "对不起，请输入手机号");
		app.toastAfter(R.id.zhuceBttn, "对不起，请输入手机号");
		// The number has ten digits; the code button and the register button word the same fault
		// differently.
		app.type(R.id.zhucePhone, "1370013700");
		app.toastAfter(R.id.verifyBttn, "对不起，您输入手机号错误");
		app.toastAfter(R.id.zhuceBttn, "对不起，您输入手机号格式有误");
		app.type(R.id.zhucePhone, Store.POOR_PHONE);
		// The already registered number is refused by the server, and the button keeps its label,
		// so no countdown has started.
		app.toastAfter(R.id.verifyBttn, "该手机号已注册");
		assertEquals("获取验证码", app.text(R.id.verifyBttn));
		String phone = "13700137000";
		app.type(R.id.zhucePhone, phone);
		app.toastAfter(R.id.zhuceBttn, "对不起，请输入验证码");
		app.type(R.id.zhuce_code, "123");
		app.toastAfter(R.id.zhuceBttn, "对不起，您输入验证码错误");
		app.type(R.id.zhuce_code, "1234");
		// A four-digit code passes the page's check but was never issued, so the server refuses
		// it.
		app.toastAfter(R.id.zhuceBttn, "验证码错误");
		app.click(R.id.verifyBttn);
		app.waitFor(() -> Store.get().smsCodes.containsKey(phone));
		app.type(R.id.zhuce_code, Store.get().smsCodes.get(phone));
		app.click(R.id.zhuceBttn);
		app.waitForPage(RegistCode.class);
		checks(app, R.id.nextButton, "密码不能为空", R.id.passwordOne, "abc12", "密码不能小于六位", R.id.passwordOne, "abc123",
				"确认密码不能为空", R.id.passwordTwo, "abc12", "确认密码不能小于六位", R.id.passwordTwo, "abc124", "确认密码有误");
		// The mismatch clears only the confirmation field, not the first password.
		assertEquals("", app.text(R.id.passwordTwo));
		app.type(R.id.passwordTwo, "abc123");
		app.click(R.id.nextButton);
		app.waitForPage(RegistInfo.class);
		app.toastAfter(R.id.finishBttn, "农场名称不能为空");
		// the farm name takes 10 units, a Chinese character counting 2
		app.type(R.id.farmname, "一二三四五六");
		assertEquals("一二三四五", app.text(R.id.farmname));
		// Once the farm name has been trimmed to 10 units it passes, and the next check is the
		// region.
		app.toastAfter(R.id.finishBttn, "请填写所在地区");
		app.click(R.id.provienceCityCountry);
		app.advance(100);
		app.back();
		// This tap makes a referrer required; the second tap at 416 drops the requirement, so
		// registration goes through with an empty inviter.
		app.click(R.id.phoneSelect);
		app.toastAfter(R.id.finishBttn, "请填写或选择推荐人");
		// the contacts can't be read (no contacts provider answers here)
		app.click(R.id.phoneIcn);
		app.waitForPage(ContactsList.class);
		app.waitFor(() -> "获取联系人失败，请打开允许应用获得手机号权限".equals(app.toast()));
		// No Store user exists for the phone until the final step succeeds.
		assertNull(Store.get().user(phone));
		// without a referrer the server's message is a toast, and the chain closes logged in
		app.click(R.id.cancleBttn);
		app.waitForPage(RegistInfo.class);
		app.click(R.id.phoneSelect);
		// Without a referrer, success is shown as a toast rather than the dialog that
		// AccountJobsTest waits for.
		app.toastAfter(R.id.finishBttn, "注册成功");
		app.waitFor(() -> app.app().getUserToken() != null);
		assertEquals("", Store.get().user(phone).inviter);
		assertTrue(app.stackTop() instanceof MainGroup);
	}

	@Test
	public void passwordResetChecks() {
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.usrButton);
		app.click(R.id.forgetCode);
		app.waitForPage(RetrievePwd1.class);
		app.toastAfter(R.id.rp_verifyBttn, "对不起，请输入手机号");
		app.toastAfter(R.id.nextButton, "对不起，请输入手机号");
		app.type(R.id.rp_phone, "23700137000");
		app.toastAfter(R.id.rp_verifyBttn, "对不起，您输入手机号格式有误");
		// As on the registration page, the code button and the next button word a bad number
		// differently.
		app.toastAfter(R.id.nextButton, "对不起，您输入手机号错误");
		app.type(R.id.rp_phone, "13700137000");
		app.toastAfter(R.id.rp_verifyBttn, "该手机号未注册");
		app.type(R.id.rp_phone, Store.POOR_PHONE);
		// The code length is checked locally; a well-formed code that was never requested is
		// refused by the server.
		checks(app, R.id.nextButton, "对不起，请输入验证码", R.id.rp_verify, "12", "对不起，您输入验证码错误", R.id.rp_verify, "1234",
				"验证码错误");
		app.click(R.id.rp_verifyBttn);
		app.waitFor(() -> Store.get().smsCodes.containsKey(Store.POOR_PHONE));
		app.type(R.id.rp_verify, Store.get().smsCodes.get(Store.POOR_PHONE));
		app.click(R.id.nextButton);
		app.waitForPage(RetrievePwd2.class);
		checks(app, R.id.finishBttn, "密码不能为空", R.id.rp_passwordOne, "abcde", "密码不能小于六位", R.id.rp_passwordOne, "abcdef",
				"确认密码不能为空", R.id.rp_passwordTwo, "abcde", "确认密码不能小于六位", R.id.rp_passwordTwo, "abcdeg", "两次密码不一致");
		// Unlike registration, a mismatch here clears both password fields.
		assertEquals("", app.text(R.id.rp_passwordOne));
		assertEquals("", app.text(R.id.rp_passwordTwo));
	}

	@Test
	public void loginAndTradePasswordChangeChecks() {
		AppDriver app = settings(Store.SEED_PHONE);
		app.click(R.id.password);
		app.waitForPage(UpdatePwd.class);
		checks(app, R.id.postButton, "请输入原密码", R.id.passwordOld, "12345", "原密码输入有误", R.id.passwordOld, "000000",
				"请设置新密码", R.id.passwordNew, "65432", "请输入六位新密码", R.id.passwordNew, "654321", "请输入确认密码",
				R.id.passwordTwo, "65432", "请输入六位确认密码", R.id.passwordTwo, "654320", "新密码和确认密码不一致");
		// The mismatch clears the new password but keeps the old one, so "000000" can go to the
		// server, which refuses it.
		assertEquals("", app.text(R.id.passwordNew));
		assertEquals("000000", app.text(R.id.passwordOld));
		app.type(R.id.passwordNew, "654321");
		app.type(R.id.passwordTwo, "654321");
		app.toastAfter(R.id.postButton, "原密码错误");
		app.back();
		// After back, waiting for the trade label confirms that the settings page is showing and
		// loaded before the next tap.
		app.waitFor(() -> "修改交易密码".equals(app.text(R.id.traderText)));
		app.click(R.id.traderPassword);
		app.waitForPage(ModifyPassword.class);
		checks(app, R.id.complete, "请填写原交易密码", R.id.oldPassword, "00000", "请填写六位原交易密码", R.id.oldPassword, "000000",
				"请填写交易密码", R.id.newPassword, "77889", "请填写六位交易密码", R.id.newPassword, "778899", "请填写确认交易密码",
				R.id.againPassword, "77889", "请填写六位确认交易密码", R.id.againPassword, "778898", "交易密码与确认交易密码不一致");
		assertEquals("", app.text(R.id.newPassword));
		assertEquals("000000", app.text(R.id.oldPassword));
		app.type(R.id.newPassword, "778899");
		app.type(R.id.againPassword, "778899");
		app.toastAfter(R.id.complete, "原交易密码错误");
		// Neither refusal may have changed the seed user's stored passwords.
		assertEquals(Store.SEED_PASSWORD, Store.get().user(Store.SEED_PHONE).password);
		assertEquals(Store.SEED_TRADE_PASSWORD, Store.get().user(Store.SEED_PHONE).tradePassword);
	}

	@Test
	public void tradePasswordSetChecks() {
		AppDriver app = settings(Store.POOR_PHONE);
		app.click(R.id.traderPassword);
		app.waitForPage(SetPassword.class);
		// The code checks come before the comparison of the two passwords, so the mismatch message
		// is the last one shown.
		checks(app, R.id.tradComplete, "请填写交易密码", R.id.tradPassword, "11223", "请填写六位交易密码", R.id.tradPassword, "112233",
				"请填写确认交易密码", R.id.againTradPassword, "11223", "请填写六位确认交易密码", R.id.againTradPassword, "112234",
				"请填写验证码", R.id.tradVerify, "12", "请填写四位验证码", R.id.tradVerify, "1234", "交易密码与确认交易密码不一致");
		assertEquals("", app.text(R.id.tradPassword));
		app.type(R.id.tradPassword, "112233");
		app.type(R.id.againTradPassword, "112233");
		app.toastAfter(R.id.tradComplete, "验证码错误");
		// The never-issued code is refused, so the trade password stays unset.
		assertNull(Store.get().user(Store.POOR_PHONE).tradePassword);
	}

	@Test
	public void anOldTokenIsRefusedAndTheLoginOpens() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// Opening the me tab and waiting for the balance shows the old token was still accepted
		// before the new login.
		app.memberTab();
		// the same account logs in on another phone: the token this app keeps is no longer valid
		Store.get().login(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.click(R.id.menu_setting);
		app.waitForPage(UsrLogin.class);
		assertNull(app.app().getUserToken());
	}

	/**
	 * Works through a form's checks with its button: a field id and a text are typed, a message alone is
	 * the toast a tap on the button must give then (the page's own or the server's).
	 */
	static void checks(AppDriver app, int button, Object... steps) {
		// An Integer step is a field id, and ++i consumes the following element as its text; any
		// other step is a message. For example, (R.id.x, "abc12", "msg") types and then waits for
		// that toast. A field id given as the last step would index past the end of the array.
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof Integer)
				app.type((Integer) steps[i], (String) steps[++i]);
			else
				app.toastAfter(button, (String) steps[i]);
		}
	}
}
