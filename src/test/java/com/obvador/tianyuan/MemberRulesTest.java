/*
 * Walks the member pages through AppDriver and checks the toasts, dialogs and Store state left by
 * input checks and by server refusals. Tests begin from member(), which is shared with
 * MemberJobsTest, or from the home screen with no login. Partway through a flow they change the
 * Store directly, for example the seed user's balance or trade password, or a fresh login, so the
 * next request is refused. commitExpecting taps the form's commit button and compares the toast,
 * so each address step fills one more field and expects the next message.
 */
package com.obvador.tianyuan;

import static com.obvador.tianyuan.MemberJobsTest.member;
import static com.obvador.tianyuan.MemberJobsTest.seedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.obvador.tianyuan.pages.Feedback;
import com.obvador.tianyuan.pages.InputAccount;
import com.obvador.tianyuan.pages.InsertAddress;
import com.obvador.tianyuan.pages.IntegralMall;
import com.obvador.tianyuan.pages.MainMember;
import com.obvador.tianyuan.pages.MessageList;
import com.obvador.tianyuan.pages.ModifyAddress;
import com.obvador.tianyuan.pages.ReceiveAddress;
import com.obvador.tianyuan.pages.SetPassword;
import com.obvador.tianyuan.pages.UsrAccount;
import com.obvador.tianyuan.pages.UsrCenter;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.WithdrawToZhiFuBao;

import org.junit.Test;

import apistub.Store;

/** The input checks and the server's refusals the member jobs rest on. */
public class MemberRulesTest extends AppTestCase {

	@Test
	public void addressFormsCheckTheirFieldsInOrder() {
		AppDriver app = member();
		app.click(R.id.menu_center);
		app.waitForPage(UsrCenter.class);
		app.click(R.id.address);
		app.waitForPage(ReceiveAddress.class);
		ListView list = (ListView) app.view(R.id.addrlist);
		// Waits for the seeded address to load, because the second half of the test edits row 0.
		app.waitFor(() -> list.getCount() == 1);
		app.click(R.id.addAddress);
		app.waitForPage(InsertAddress.class);
		// The messages arrive in the order the form checks its fields: an empty name first, then a
		// one-character name, then the phone, the area, the phone's format and the details.
		commitExpecting(app, "收货人不能为空");
		app.type(R.id.userName, "李");
		commitExpecting(app, "请填写完整姓名");
		app.type(R.id.userName, "李四");
		commitExpecting(app, "手机号码不能为空");
		app.type(R.id.usrPhone, "12345");
		commitExpecting(app, "收货地区不能为空");
		// Opening the area selector and backing out is enough to pass the area check. The next
		// toast is then about the five-digit phone, so the area is checked before the number's
		// format.
		app.click(R.id.selector);
		app.back();
		commitExpecting(app, "对不起，您输入手机号错误");
		app.type(R.id.usrPhone, "13700137000");
		commitExpecting(app, "详细地址不能为空");
		app.click(R.id.closeBttn);

		// The edit form opens filled with the stored address, so clearing one field at a time
		// brings up each check. Its empty-phone message differs from the insert form's.
		app.row(list, 0).findViewById(R.id.edit).performClick();
		app.waitForPage(ModifyAddress.class);
		app.type(R.id.userName, "");
		commitExpecting(app, "收货人不能为空");
		app.type(R.id.userName, "小田");
		app.type(R.id.usrPhone, "");
		commitExpecting(app, "联系电话不能为空");
		app.type(R.id.usrPhone, "138001");
		commitExpecting(app, "对不起，您输入手机号错误");
		app.type(R.id.usrPhone, "13800138000");
		app.type(R.id.details, "");
		commitExpecting(app, "详细地址不能为空");
		// Every commit was refused, so the stored address still holds its seeded text.
		assertEquals("田园路1号", Store.get().addresses.get(0).address);
	}

	@Test
	public void topUpAmountIsFilteredAndChecked() {
		AppDriver app = member();
		app.click(R.id.menu_account);
		app.waitForPage(UsrAccount.class);
		app.click(R.id.inputAccount);
		app.waitForPage(InputAccount.class);
		app.click(R.id.inputCommit);
		assertEquals("请输入充值金额", app.toast());
		app.type(R.id.inputAccount, "0");
		app.click(R.id.inputCommit);
		assertEquals("充值金额必须大于0", app.toast());
		// The field filters as it is typed: a third decimal is cut, giving "12.34".
		app.type(R.id.inputAccount, "12.345");
		assertEquals("12.34", app.text(R.id.inputAccount));
		// A lone "." becomes "0.", and a digit after a leading zero is dropped, so "05" stays "0".
		app.type(R.id.inputAccount, ".");
		assertEquals("0.", app.text(R.id.inputAccount));
		app.type(R.id.inputAccount, "05");
		assertEquals("0", app.text(R.id.inputAccount));

		// the payment service is still confirming: nothing is paid yet
		app.type(R.id.inputAccount, "10");
		// The result queued on PayTask is used for the next payment and decides the toast checked
		// below.
		PayTask.setNextResult("8000");
		app.toastAfter(R.id.inputCommit, "支付结果确认中");
		// Because the payment is still confirming, the balance keeps its seeded 500.
		assertEquals(500, seedUser().balance, 0);
	}

	@Test
	public void withdrawalTakesAnAmountTheTradePasswordAndTheBalance() {
		AppDriver app = member();
		app.click(R.id.menu_account);
		app.waitForPage(UsrAccount.class);
		app.click(R.id.withdraw);
		app.click(R.id.zhifubaoFram);
		app.waitForPage(WithdrawToZhiFuBao.class);
		// The balance text appears only after the page has loaded it, so the empty-amount check
		// below runs on a loaded page.
		app.waitFor(() -> app.text(R.id.balanceText).equals("余额(元) :  500.00"));
		app.click(R.id.zhiWithdraw);
		assertEquals("请输入提现金额", app.toast());

		// the balance went down elsewhere since the page showed it: the server refuses (error 8)
		seedUser().balance = 50;
		app.type(R.id.withAccount, "100");
		// pay taps the button and enters the trade password. The request still reaches the server,
		// which checks the amount against the lowered balance of 50.
		app.pay(R.id.zhiWithdraw, Store.SEED_TRADE_PASSWORD);
		app.waitFor(() -> "账户金额不足".equals(app.toast()));
		// The refused withdrawal leaves the balance at 50.
		assertEquals(50, seedUser().balance, 0);

		// the page asks the server at each tap whether there is a trade password to ask for
		seedUser().tradePassword = null;
		// No amount is typed again here. The server reports that there is no trade password, and a
		// dialog offering to set one opens instead of the password entry.
		app.click(R.id.zhiWithdraw);
		app.waitFor(() -> app.view(R.id.positive) != null);
		assertEquals("设置交易密码", app.text(R.id.message));
		app.click(R.id.positive);
		app.waitForPage(SetPassword.class);
	}

	@Test
	public void staleLoginOnMessagesLogsInAgainAndReloads() {
		AppDriver app = member();
		// logged in on another phone since: the token the app holds is no longer valid (error 2)
		Store.get().login(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.click(R.id.menu_message);
		app.waitForPage(UsrLogin.class);
		// The refusal of the old token clears it from the app before the login page opens.
		assertNull(app.app().getUserToken());
		app.type(R.id.loginPhone, Store.SEED_PHONE);
		app.type(R.id.login_code, Store.SEED_PASSWORD);
		app.click(R.id.loginBttn);
		app.waitForPage(MessageList.class);
		ExpandableListView list = (ExpandableListView) app.view(R.id.listview);
		// After the new login the app returns to the message list and loads it again, so the
		// adapter is set.
		app.waitFor(() -> list.getExpandableListAdapter() != null);
	}

	@Test
	public void feedbackSentWithAStaleLoginLeavesItsListDrawable() {
		AppDriver app = member();
		ListView list = MemberJobsTest.feedback(app);
		// A new login on the server makes the token the app holds stale, so sending the feedback
		// is refused.
		Store.get().login(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.type(R.id.feedMessage, "希望增加配送时间选择");
		app.click(R.id.feedSend);
		app.waitForPage(UsrLogin.class);
		assertNull(app.app().getUserToken());
		app.click(R.id.closeBttn);
		app.waitForPage(Feedback.class);
		// the rows draw again without a login
		list.invalidateViews();
		// The row keeps its reply text after the token has been cleared.
		assertEquals("您好，生菜预计两周后成熟，成熟后会通知您。", AppDriver.text(app.row(list, 0), R.id.leftContent));
	}

	@Test
	public void pointsMallOffersTheLoginAndRefusesASpinWithoutPoints() {
		// Starts with no login, so the mall is shown to a guest.
		AppDriver app = AppDriver.startToHome();
		app.click(R.id.menu_wd);
		app.waitForPage(MainMember.class);
		app.click(R.id.menu_integral);
		app.waitForPage(IntegralMall.class);
		ListView goods = (ListView) app.view(R.id.listView);
		app.waitFor(() -> goods.getCount() == 2);
		// The points label stays hidden until someone is logged in.
		assertEquals(View.GONE, app.view(R.id.inteScore).getVisibility());
		app.row(goods, 0).findViewById(R.id.grtNowL).performClick();
		assertEquals("您还没有登录", app.text(R.id.message));
		app.click(R.id.positive);
		app.waitForPage(UsrLogin.class);
		app.click(R.id.closeBttn);

		// This user has zero points. After the login the mall shows the label with 0.
		app.loginAs(Store.POOR_PHONE, Store.POOR_PASSWORD);
		app.waitFor(() -> app.view(R.id.inteScore).getVisibility() == View.VISIBLE);
		assertEquals("我的积分0", app.text(R.id.inteScore));
		app.click(R.id.lotteryFrame);
		app.waitFor(() -> app.view(R.id.destroy) != null);
		assertEquals("积分不足，无法抽奖", app.text(R.id.message));
		// the wheel takes a tap again after a refused spin
		app.click(R.id.destroy);
		assertNull(app.view(R.id.destroy));
		app.click(R.id.lotteryFrame);
		app.waitFor(() -> app.view(R.id.destroy) != null);
	}

	/**
	 * Taps the form's commit button and asserts the toast at once, so the check must be a local
	 * one with no server round trip.
	 */
	private static void commitExpecting(AppDriver app, String message) {
		app.click(R.id.commit);
		assertEquals(message, app.toast());
	}
}
