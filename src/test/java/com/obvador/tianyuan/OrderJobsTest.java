/*
 * Drives the order pages reached from the "me" tab and compares what they show with the Store,
 * both before and after each action. orders() logs in as the seed user and waits for a list of two
 * rows. shopOrder, delivery and shown turn a row index back into the Store record, so assertions
 * can check status, deleted or feePaid after a tap. payment() opens the freight page for row 1.
 * The refusal test reuses it after each change it makes to the seed user.
 */
package com.obvador.tianyuan;

import static com.obvador.tianyuan.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obvador.tianyuan.pages.Evaluation;
import com.obvador.tianyuan.pages.InputAccount;
import com.obvador.tianyuan.pages.LogisticsPayment;
import com.obvador.tianyuan.pages.SendLogistics;
import com.obvador.tianyuan.pages.SendOrder;
import com.obvador.tianyuan.pages.SendOrderDetials;
import com.obvador.tianyuan.pages.SetPassword;
import com.obvador.tianyuan.pages.ShopLogistics;
import com.obvador.tianyuan.pages.ShopOrder;
import com.obvador.tianyuan.pages.ShopOrderDetails;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.UsrOrder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import apistub.Store;

/**
 * The order jobs from the "me" tab: market orders, their parcel and review,
 * deliveries of the harvest and their freight. The seed user has a shipped and a received
 * market order, and a delivery on the way (freight 10.00 unpaid) and a received one.
 */
public class OrderJobsTest extends AppTestCase {

	@Test
	public void shopOrdersConfirmReceiptViewAndDelete() {
		AppDriver app = AppDriver.startToHome();
		ListView list = orders(app, R.id.shoporder, ShopOrder.class);
		View shipped = app.row(list, 0);
		assertEquals("确认收货", text(shipped, R.id.logistFu));
		shipped.findViewById(R.id.logistFu).performClick();
		app.waitFor(() -> "已确认收货".equals(app.toast()));
		// After confirming, the button reads received and the review button shows. The Store
		// records status 3 for the order.
		assertEquals("已收货", text(app.row(list, 0), R.id.logistFu));
		assertTrue(app.row(list, 0).findViewById(R.id.logistPing).isShown());
		assertEquals(3, shopOrder(0).status);

		// Clicking row 1 (the received order) opens its details page.
		list.performItemClick(app.row(list, 1), 1, 0);
		app.waitForPage(ShopOrderDetails.class);
		app.waitFor(() -> app.text(R.id.userName).equals("姓名：小田"));
		assertEquals("订单号" + shopOrder(1).sn, app.text(R.id.shopCode));
		assertEquals("地址：广东省广州市天河区田园路1号", app.text(R.id.userAddress));
		assertEquals("¥35.6", app.text(R.id.shopAccount));
		app.click(R.id.closeBttn);

		// Deleting hides the row, but the Store keeps the order flagged as deleted. That is why
		// shopOrder(1) still finds it afterwards.
		app.row(list, 1).findViewById(R.id.shopDelect).performClick();
		app.waitFor(() -> list.getCount() == 1);
		assertTrue(shopOrder(1).deleted);
	}

	@Test
	public void trackAShopOrder() {
		AppDriver app = AppDriver.startToHome();
		ListView list = orders(app, R.id.shoporder, ShopOrder.class);
		app.row(list, 0).findViewById(R.id.logistWu).performClick();
		app.waitForPage(ShopLogistics.class);
		app.waitFor(() -> app.text(R.id.logistName).equals("顺丰速运"));
		// The waybill number comes from the order id: an id of 5 would show SF1000000005.
		assertEquals("快递单号：SF" + (1000000000L + shopOrder(0).id), app.text(R.id.logistId));
		assertEquals("（商品金39.7元+运费10元）", app.text(R.id.shopTiShi));
		ListView trace = (ListView) app.view(R.id.logistlistview);
		assertEquals(2, trace.getCount());
		assertEquals("广州转运中心   快件已发出", text(app.row(trace, 0), R.id.contents));
	}

	@Test
	public void reviewAReceivedOrder() {
		AppDriver app = AppDriver.startToHome();
		ListView list = orders(app, R.id.shoporder, ShopOrder.class);
		app.row(list, 1).findViewById(R.id.logistPing).performClick();
		ListView goods = (ListView) app.waitForPage(Evaluation.class).findViewById(R.id.evaList);
		app.waitFor(() -> goods.getCount() == 1);
		app.click(R.id.evaluationBttn);
		assertEquals("请输入评论内容", app.toast());

		View item = app.row(goods, 0);
		// Taps the third star icon, which the Store later records as star 3.
		item.findViewById(R.id.scoreIcon3).performClick();
		app.type(R.id.contentEdit, " 菜心很嫩 ");
		assertEquals("还剩496字", app.text(R.id.surplusText));
		app.click(R.id.evaluationBttn);
		// Waits until the page has closed back to the order list and row 1 reads as reviewed.
		app.waitFor(() -> app.top() instanceof ShopOrder && text(app.row(list, 1), R.id.logistPing).equals("已评论"));
		Store.Review review = Store.get().reviews.get(Store.get().reviews.size() - 1);
		assertEquals(2, review.goodsid);
		assertEquals(3, review.star);
		// The stored review has the surrounding spaces of the typed text removed.
		assertEquals("菜心很嫩", review.content);
	}

	@Test
	public void deliveryOrdersConfirmDeleteAndTrack() {
		AppDriver app = AppDriver.startToHome();
		ListView list = orders(app, R.id.sendorder, SendOrder.class);
		// Row 1 is the delivery still on the way. Row 0 has already been received.
		View onTheWay = app.row(list, 1);
		assertEquals("确认收货", text(onTheWay, R.id.getBttn));
		onTheWay.findViewById(R.id.getBttn).performClick();
		app.waitFor(() -> "已确认收货".equals(app.toast()));
		// The Store now records status 2 for the delivery.
		assertEquals(2, delivery(1).status);
		// the row stays received when the list draws it again, and can then be deleted
		list.invalidateViews();
		// Lets the redraw finish before the row is read.
		app.idle();
		assertEquals("已收货", text(app.row(list, 1), R.id.getBttn));
		app.row(list, 1).findViewById(R.id.sendDelect).performClick();
		app.waitFor(() -> list.getCount() == 1);
		assertTrue(delivery(1).deleted);

		// With row 1 deleted, row 0 is the received delivery, and delivery(0) still maps to it.
		list.performItemClick(app.row(list, 0), 0, 0);
		app.waitForPage(SendOrderDetials.class);
		app.waitFor(() -> app.text(R.id.sendCode).equals("订单号" + delivery(0).sn));
		assertEquals("已收货", app.text(R.id.sendText));
		assertEquals("姓名：小田", app.text(R.id.userName));
		assertEquals(Store.SEED_PHONE, app.text(R.id.userPhone));
		assertEquals(1, ((ListView) app.view(R.id.sendlistview)).getCount());
		app.click(R.id.logistBttn);
		app.waitForPage(SendLogistics.class);
		app.waitFor(() -> app.text(R.id.logistId).equals("快递单号：" + delivery(0).waybill));
		assertEquals(3, ((ListView) app.view(R.id.logistlistview)).getCount());
		assertEquals("配送地址:广东省广州市天河区田园路1号", text(app.row((ListView) app.view(R.id.orderlistview), 0), R.id.itemSendAddress));
	}

	@Test
	public void payADeliveryFee() {
		AppDriver app = AppDriver.startToHome();
		ListView list = orders(app, R.id.sendorder, SendOrder.class);
		payment(app, list);
		assertEquals("6.5kg", app.text(R.id.totalWeight));
		assertEquals("¥500", app.text(R.id.balanceText));
		app.pay(R.id.nowPay, Store.SEED_TRADE_PASSWORD);
		app.waitFor(() -> app.view(R.id.message) != null);
		assertEquals("支付成功", app.text(R.id.message));
		// Moves the clock on 3000 ms so the page leaves the success message and returns to the
		// order list.
		app.advance(3000);
		app.waitFor(() -> app.top() instanceof SendOrder && app.row(list, 1).findViewById(R.id.logistPay).isSelected());
		assertTrue(delivery(1).feePaid);
		// The seeded balance of 500 minus the freight of 10 leaves 490.
		assertEquals(490, Store.get().user(Store.SEED_PHONE).balance, 0.001);
	}

	@Test
	public void feeRefusals() {
		AppDriver app = AppDriver.startToHome();
		Store.User u = Store.get().user(Store.SEED_PHONE);
		ListView list = orders(app, R.id.sendorder, SendOrder.class);
		payment(app, list);
		// A wrong trade password is refused with a toast, and the page stays open until it is
		// closed.
		app.pay(R.id.nowPay, "654321");
		app.waitFor(() -> "交易密码错误".equals(app.toast()));
		app.click(R.id.closeBttn);

		// With no trade password, paying offers to set one instead of asking for it.
		u.tradePassword = null;
		payment(app, list);
		app.click(R.id.nowPay);
		app.waitFor(() -> app.view(R.id.message) != null);
		assertEquals("设置交易密码", app.text(R.id.message));
		app.click(R.id.positive);
		app.waitForPage(SetPassword.class);
		app.back();
		app.click(R.id.closeBttn);

		// A balance of 5 is below the freight of 10. The dialog's positive button leads to top-up,
		// and the balance is left unchanged.
		u.balance = 5;
		payment(app, list);
		app.click(R.id.nowPay);
		app.click(R.id.positive);
		app.waitForPage(InputAccount.class);
		assertEquals(5, u.balance, 0.001);
	}

	@Test
	public void ordersAskForALoginAgainWhenTheTokenIsStale() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.memberTab();
		app.click(R.id.menu_order);
		app.waitForPage(UsrOrder.class);
		// A new login on the server makes the app's token stale. The next list request is refused,
		// so the app opens the login page and clears its token.
		Store.get().login(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.click(R.id.shoporder);
		app.waitForPage(UsrLogin.class);
		assertNull(app.app().getUserToken());
	}

	/** Logs in as the seed user and opens one of the order lists from the "me" tab. */
	static ListView orders(AppDriver app, int entry, Class<? extends PageSingle> page) {
		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.memberTab();
		app.click(R.id.menu_order);
		app.waitForPage(UsrOrder.class);
		app.click(entry);
		ListView list = (ListView) app.waitForPage(page).findViewById(R.id.listview);
		// Assumes the seed data holds exactly two orders of each kind.
		app.waitFor(() -> list.getCount() == 2);
		return list;
	}

	/** Opens the freight payment of the delivery on the way (the list's second row). */
	static void payment(AppDriver app, ListView list) {
		app.row(list, 1).findViewById(R.id.logistPay).performClick();
		app.waitForPage(LogisticsPayment.class);
		// The freight amount appears only after the page has loaded, so callers can tap pay
		// straight away.
		app.waitFor(() -> app.text(R.id.mustPay).equals("¥10"));
	}

	/** The market order or delivery a list shows (the newest first) at the row, before any deletion. */
	static Store.ShopOrder shopOrder(int row) {
		return (Store.ShopOrder) shown(Store.ShopOrder.class, row);
	}

	static Store.Delivery delivery(int row) {
		return (Store.Delivery) shown(Store.Delivery.class, row);
	}

	/**
	 * Inserts each matching order at index 0, which reverses the Store's order. For the orders [A
	 * shop, B delivery, C shop] and the kind ShopOrder this gives [C, A], so row 0 is C. Deleted
	 * orders stay in the list, so row indices hold after a deletion.
	 */
	static Store.Order shown(Class<?> kind, int row) {
		List<Store.Order> list = new ArrayList<>();
		for (Store.Order o : Store.get().orders)
			if (kind.isInstance(o))
				list.add(0, o);
		return list.get(row);
	}
}
