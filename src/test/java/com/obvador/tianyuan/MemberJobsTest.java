/*
 * Each test runs the member pages reached from the me tab through AppDriver, logged in as the seed
 * user. It checks the text on each page against the apistub Store's seed data, and the Store's
 * records after each action. The areas covered are addresses, top-ups, withdrawals to Alipay and
 * WeChat, the points mall and lottery, points history, messages and feedback. Every test starts
 * through member(), directly or via withdrawPage(), so it begins on the me tab logged in. Some
 * tests change the Store first (score, prize weights, PayTask's next result) to set up the case
 * they check.
 */
package com.obvador.tianyuan;

import static com.obvador.tianyuan.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvador.tianyuan.pages.Feedback;
import com.obvador.tianyuan.pages.InputAccount;
import com.obvador.tianyuan.pages.InputRecord;
import com.obvador.tianyuan.pages.InsertAddress;
import com.obvador.tianyuan.pages.IntegralMall;
import com.obvador.tianyuan.pages.IntegralRecord;
import com.obvador.tianyuan.pages.MainMember;
import com.obvador.tianyuan.pages.MessageDetails;
import com.obvador.tianyuan.pages.MessageList;
import com.obvador.tianyuan.pages.MyIntegral;
import com.obvador.tianyuan.pages.ModifyAddress;
import com.obvador.tianyuan.pages.ReceiveAddress;
import com.obvador.tianyuan.pages.UsrAccount;
import com.obvador.tianyuan.pages.UsrCenter;
import com.obvador.tianyuan.pages.WithdrawPage;
import com.obvador.tianyuan.pages.WithdrawRecord;
import com.obvador.tianyuan.pages.WithdrawToWeiXin;
import com.obvador.tianyuan.pages.WithdrawToZhiFuBao;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apistub.IntegralApi;
import apistub.Store;

/** The member jobs from the "me" tab: addresses, balance, withdrawals, points, messages, feedback. */
public class MemberJobsTest extends AppTestCase {

	@Test
	public void addEditAndDeleteAddresses() {
		AppDriver app = member();
		app.click(R.id.menu_center);
		app.waitForPage(UsrCenter.class);
		// The default address is shown masked. The seed user has one address, so the list waits
		// for an adapter and a count of 1.
		app.waitFor(() -> app.text(R.id.defaultAddress).equals("广州市***田园路1号"));
		app.click(R.id.address);
		app.waitForPage(ReceiveAddress.class);
		ListView list = (ListView) app.view(R.id.addrlist);
		app.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);

		app.click(R.id.addAddress);
		app.waitForPage(InsertAddress.class);
		app.type(R.id.userName, "李四");
		app.type(R.id.usrPhone, "13700137000");
		app.type(R.id.details, "科技园2号");
		// Opening the region selector and going back without a pick still fills the region label
		// that the assert reads.
		app.click(R.id.selector);
		app.back();
		assertEquals("收货地址： 广东省广州市天河区", app.text(R.id.address));
		// Marking the new address as default must clear the default flag on the seed address in
		// the Store.
		AppDriver.tap(app.view(R.id.isDefault));
		app.click(R.id.commit);
		app.waitFor(() -> app.top() instanceof ReceiveAddress && list.getCount() == 2);
		// The new address is appended at Store index 1 but shown at row 0 of the list: editing row
		// 0 below changes added.
		Store.Address added = Store.get().addresses.get(1);
		assertEquals("李四", added.consignee);
		assertTrue(added.isDefault && !Store.get().addresses.get(0).isDefault);

		app.row(list, 0).findViewById(R.id.edit).performClick();
		app.waitForPage(ModifyAddress.class);
		app.type(R.id.details, "科技园3号");
		app.click(R.id.commit);
		app.waitFor(() -> app.top() instanceof ReceiveAddress);
		assertEquals("修改成功", app.toast());
		assertEquals("科技园3号", added.address);

		// Row 1 is then the seed address. Deleting it leaves one address in both the list and the
		// Store.
		app.row(list, 1).findViewById(R.id.delete).performClick();
		app.waitFor(() -> list.getCount() == 1);
		assertEquals(1, Store.get().addresses.size());
	}

	@Test
	public void topUpByAlipayPaysOnlyWhenThePaymentGoesThrough() {
		AppDriver app = member();
		app.click(R.id.menu_account);
		app.waitForPage(UsrAccount.class);
		app.click(R.id.inputAccount);
		app.waitForPage(InputAccount.class);
		app.waitFor(() -> app.text(R.id.balanceText).equals("余额(元) :  500.00"));
		app.type(R.id.inputAccount, "100");
		// The first payment is reported as failed and the balance stays at 500.
		// setNextResult("9000") makes only the next payment succeed.
		app.toastAfter(R.id.inputCommit, "支付失败");
		assertEquals(500, seedUser().balance, 0);

		PayTask.setNextResult("9000");
		app.click(R.id.inputCommit);
		app.waitFor(() -> app.view(R.id.message) != null);
		assertEquals("充值成功", app.text(R.id.message));
		// Advancing 2000 ms lets the success dialog go so that UsrAccount comes back showing
		// 600.00, which is 500 plus 100.
		app.advance(2000);
		app.waitFor(() -> app.top() instanceof UsrAccount && app.text(R.id.balanceText).equals("600.00"));
		assertEquals(600, seedUser().balance, 0);
	}

	@Test
	public void balanceLinesAndRechargeHistory() {
		AppDriver app = member();
		app.click(R.id.menu_account);
		app.waitForPage(UsrAccount.class);
		ListView lines = (ListView) app.view(R.id.accountList);
		app.waitFor(() -> lines.getCount() == 3);
		assertEquals("500.00", app.text(R.id.balanceText));
		// The frozen amount starts at 0.00. withdrawToAlipay later raises it by the 100.00
		// withdrawn.
		assertEquals("冻结金额：0.00元", app.text(R.id.freezAmount));
		assertEquals("提现到支付宝", text(app.row(lines, 0), R.id.project));
		assertEquals("+700.00", text(app.row(lines, 2), R.id.account));

		// bank and WeChat top-ups stop after the server opened them
		app.click(R.id.inputAccount);
		app.waitForPage(InputAccount.class);
		app.click(R.id.bankIcn);
		app.type(R.id.inputAccount, "20");
		app.click(R.id.inputCommit);
		// The 20.00 bank recharge becomes the Store's third record and heads the history at row 0,
		// still unpaid. Row 2, the oldest, was paid.
		app.waitFor(() -> Store.get().recharges.size() == 3);
		app.click(R.id.inputRecord);
		app.waitForPage(InputRecord.class);
		ListView records = (ListView) app.view(R.id.recordList);
		app.waitFor(() -> records.getCount() == 3);
		assertEquals("银行卡", text(app.row(records, 0), R.id.inStyle));
		assertEquals("20.00", text(app.row(records, 0), R.id.inAccount));
		assertEquals("未支付", text(app.row(records, 0), R.id.inStatus));
		assertEquals("已支付", text(app.row(records, 2), R.id.inStatus));
		assertEquals(500, seedUser().balance, 0);
	}

	@Test
	public void withdrawToAlipay() {
		AppDriver app = withdrawPage();
		app.click(R.id.zhifubaoFram);
		app.waitForPage(WithdrawToZhiFuBao.class);
		app.waitFor(() -> app.text(R.id.balanceText).equals("余额(元) :  500.00"));
		app.type(R.id.withAccount, "600");
		app.click(R.id.zhiWithdraw);
		// 600 is more than the 500 balance, so the page refuses it without a request and empties
		// the field.
		assertEquals("账户金额不足", app.toast());
		assertEquals("", app.text(R.id.withAccount));

		app.type(R.id.withAccount, "100");
		app.click(R.id.zhiWithdraw);
		// The trade-password dialog appears only after the amount passes the balance check.
		app.waitFor(() -> app.view(R.id.password) != null);
		assertEquals("¥100.00", app.text(R.id.payMoney));
		app.type(R.id.password, Store.SEED_TRADE_PASSWORD);
		app.click(R.id.positive);
		app.waitFor(() -> app.view(R.id.message) != null);
		assertEquals("提现申请成功", app.text(R.id.message));
		app.advance(2000);
		// Once the dialog closes, UsrAccount shows 400.00 (500 minus 100), and the 100 appears as
		// frozen.
		app.waitFor(() -> app.top() instanceof UsrAccount && app.text(R.id.balanceText).equals("400.00"));
		assertEquals("冻结金额：100.00元", app.text(R.id.freezAmount));
	}

	@Test
	public void withdrawToWeChat() {
		AppDriver app = withdrawPage();
		app.click(R.id.weixinFram);
		app.waitForPage(WithdrawToWeiXin.class);
		// The WeChat id shown is the seed phone, masked.
		app.waitFor(() -> app.text(R.id.weixinID).equals("微信 : 138****8000"));
		app.type(R.id.withAccount, "12.34");
		app.click(R.id.weiWithdraw);
		assertTrue(ShadowToast.showedToast("微信提现"));
		// the page asks for no trade password: the server takes the withdrawal on its other checks
		app.waitFor(() -> "提现申请已提交".equals(app.toast()));
		// The balance drops at once by 12.34, from 500 to 487.66, checked with a delta of 0.
		assertEquals(487.66, seedUser().balance, 0);
		// the amount arrives as typed, not as the float's nearest double
		assertEquals(12.34, Store.get().cashes.get(Store.get().cashes.size() - 1).amount, 0);
		app.back();
		app.waitForPage(WithdrawPage.class);
		app.click(R.id.withRecord);
		app.waitForPage(WithdrawRecord.class);
		ListView list = (ListView) app.view(R.id.withdrawList);
		// The history now has two entries, the new WeChat one above the seed Alipay one that
		// withdrawalHistory reads.
		app.waitFor(() -> list.getCount() == 2);
		assertEquals("微信", text(app.row(list, 0), R.id.withStyle));
		assertEquals("12.34", text(app.row(list, 0), R.id.withAccount));
	}

	@Test
	public void withdrawalHistory() {
		AppDriver app = withdrawPage();
		app.click(R.id.withRecord);
		app.waitForPage(WithdrawRecord.class);
		ListView list = (ListView) app.view(R.id.withdrawList);
		// The seed user has exactly one withdrawal before any test adds to it.
		app.waitFor(() -> list.getCount() == 1);
		assertEquals("支付宝", text(app.row(list, 0), R.id.withStyle));
		assertEquals("100.00", text(app.row(list, 0), R.id.withAccount));
		assertEquals("已到账", text(app.row(list, 0), R.id.withStatus));
	}

	@Test
	public void pointsMallExchangeAndLotteryPrizeAddress() {
		AppDriver app = member();
		// A score of 170 lets the costs be traced: the bag takes 100 (170 to 70), the next item 50
		// (70 to 20), and the third costs more than 20, so a shortage dialog opens.
		seedUser().score = 170;
		app.click(R.id.menu_integral);
		app.waitForPage(IntegralMall.class);
		app.waitFor(() -> app.text(R.id.inteScore).equals("我的积分170"));
		// the canvas bag is sent by post: the page asks where to
		ListView goods = (ListView) app.view(R.id.listView);
		app.row(goods, 0).findViewById(R.id.grtNowL).performClick();
		pickAddress(app);
		assertEquals("收货地址已提交，商品将尽快寄出", app.toast());
		// Address id 1 is the seed address chosen in ReceiveAddress, sent with the exchange.
		assertEquals(1, Store.get().exchanges.get(0).addressid);
		assertEquals("我的积分70", app.text(R.id.inteScore));
		app.row(goods, 0).findViewById(R.id.grtNowR).performClick();
		app.waitFor(() -> "恭喜您，兑换成功".equals(app.toast()));
		assertEquals("我的积分20", app.text(R.id.inteScore));
		app.row(goods, 1).findViewById(R.id.grtNowL).performClick();
		assertEquals("积分不足，无法兑换", app.text(R.id.message));
		app.click(R.id.destroy);

		// only the vegetable box can be won; closing the prize warns before the address is asked
		for (IntegralApi.Prize p : Store.get().prizes)
			p.weight = p.name.equals("有机蔬菜礼盒") ? 1 : 0;
		// The box gets weight 1 and every other prize 0. The draw itself costs 10 points, taking
		// 20 down to 10.
		app.click(R.id.lotteryFrame);
		app.waitFor(() -> app.view(R.id.dissmiss) != null);
		assertEquals("有机蔬菜礼盒", app.text(R.id.message));
		assertEquals(10, seedUser().score);
		app.click(R.id.dissmiss);
		assertEquals("如您关闭视为您放弃\n领取资格！", app.text(R.id.message));
		// The negative button on the warning goes on to ReceiveAddress. The win is then stored
		// with the seed address id.
		app.click(R.id.negative);
		pickAddress(app);
		assertEquals("收货地址已提交，奖品将尽快寄出", app.toast());
		assertEquals(1, Store.get().wins.get(0).addressid);
	}

	@Test
	public void myPointsAndTheirHistory() {
		AppDriver app = member();
		app.click(R.id.menu_integral);
		app.waitForPage(IntegralMall.class);
		app.waitFor(() -> app.text(R.id.inteScore).equals("我的积分120"));
		app.click(R.id.inteScore);
		app.waitForPage(MyIntegral.class);
		// The total of 130 is the 120 remaining plus the 10 used.
		app.waitFor(() -> app.text(R.id.allScore).equals("总  积  分： 130"));
		assertEquals("剩余积分： 120", app.text(R.id.surplusScore));
		assertEquals("已用积分： 10", app.text(R.id.usedScore));
		assertEquals(3, ((ListView) app.view(R.id.listView)).getCount());

		app.click(R.id.allIntegral);
		app.waitForPage(IntegralRecord.class);
		ListView list = (ListView) app.view(R.id.listview);
		app.waitFor(() -> list.getCount() == 5);
		// The record list shows five rows, and loadMore adds two to make seven. The button keeps
		// its label, and the newest entry stays at row 0.
		app.click(R.id.loadMore);
		app.waitFor(() -> list.getCount() == 7);
		assertEquals("加载更多", app.text(R.id.loadMore));
		assertEquals("购物返积分 +30", text(app.row(list, 0), R.id.itemName));
	}

	@Test
	public void readAndDeleteMessages() {
		AppDriver app = member();
		// The me tab's unread mark shows because one seed message is unread.
		assertTrue(app.view(R.id.messageRead).isShown());
		app.click(R.id.menu_message);
		app.waitForPage(MessageList.class);
		ExpandableListView list = (ExpandableListView) app.view(R.id.listview);
		app.waitFor(() -> list.getExpandableListAdapter() != null);
		// group "今日" is open: its newest message, the only unread one, comes right after its header
		app.row(list, 1).performClick();
		app.waitForPage(MessageDetails.class);
		app.waitFor(() -> app.text(R.id.pageTitle).equals("生菜已进入幼苗期"));
		assertEquals("您种植的有机生菜已生长3周。", app.text(R.id.messageText));
		// Opening the details marks message 2 as read in the Store, which turns its row grey once
		// the list is back.
		app.waitFor(() -> Store.byId(Store.get().messages, 2).read);
		app.click(R.id.closeBttn);
		// its row turns grey
		app.waitFor(() -> ((TextView) app.row(list, 1).findViewById(R.id.text)).getCurrentTextColor() == 0xFFACACAC);

		// Row 2 is the group's next message, the one with id 1. Deleting it removes it from the
		// Store.
		assertEquals("欢迎来到田园", text(app.row(list, 2), R.id.text));
		app.row(list, 2).findViewById(R.id.delete).performClick();
		app.waitFor(() -> "删除成功".equals(app.toast()));
		assertEquals(null, Store.byId(Store.get().messages, 1));
		// back on the me tab, no message is left unread
		app.click(R.id.closeBttn);
		app.waitFor(() -> app.top() instanceof MainMember && !app.view(R.id.messageRead).isShown());
	}

	@Test
	public void sendFeedbackAndReadTheReplies() {
		AppDriver app = member();
		ListView list = feedback(app);
		// The seed reply sits on the left at row 0. The sent text becomes row 1 on the right with
		// its left frame gone, and the input is cleared.
		assertEquals("您好，生菜预计两周后成熟，成熟后会通知您。", text(app.row(list, 0), R.id.leftContent));
		app.type(R.id.feedMessage, "希望增加配送时间选择");
		app.click(R.id.feedSend);
		app.waitFor(() -> list.getCount() == 2);
		assertEquals("", app.text(R.id.feedMessage));
		assertEquals("希望增加配送时间选择", text(app.row(list, 1), R.id.rightContent));
		assertEquals(View.GONE, app.row(list, 1).findViewById(R.id.FrameLeft).getVisibility());
	}

	/** Opens the feedback page from the "me" tab and waits for the seed user's one feedback. */
	static ListView feedback(AppDriver app) {
		app.click(R.id.menu_back);
		app.waitForPage(Feedback.class);
		ListView list = (ListView) app.view(R.id.feedlistView);
		app.waitFor(() -> list.getCount() == 1);
		return list;
	}

	/** Picks the seed user's address in ReceiveAddress (style 2) and waits for the points mall. */
	static void pickAddress(AppDriver app) {
		// waitForPage returns the page's view, so the list is looked up inside it. Row 0 is passed
		// as the clicked view, and afterwards the mall must be on top again.
		ListView addresses = (ListView) app.waitForPage(ReceiveAddress.class).findViewById(R.id.addrlist);
		app.waitFor(() -> addresses.getCount() == 1);
		addresses.performItemClick(app.row(addresses, 0), 0, 0);
		app.waitFor(() -> app.top() instanceof IntegralMall);
	}

	/** The seed user's row in the stand-in. */
	static Store.User seedUser() {
		return Store.get().user(Store.SEED_PHONE);
	}

	/** The "me" tab's balance page, then its withdrawal page. */
	static AppDriver withdrawPage() {
		AppDriver app = member();
		app.click(R.id.menu_account);
		app.waitForPage(UsrAccount.class);
		app.click(R.id.withdraw);
		app.waitForPage(WithdrawPage.class);
		return app;
	}

	/** Starts the app, logs in as the seed user and opens the "me" tab. */
	static AppDriver member() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// startAs runs first, so the me tab opens logged in and its pages load the seed user's
		// data.
		app.memberTab();
		return app;
	}
}
