package com.obvador.tianyuan;

import static com.obvador.tianyuan.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.obvador.tianyuan.pages.ConfirmOrder;
import com.obvador.tianyuan.pages.InputAccount;
import com.obvador.tianyuan.pages.MainMarket;
import com.obvador.tianyuan.pages.ReceiveAddress;
import com.obvador.tianyuan.pages.SelectCoupons;
import com.obvador.tianyuan.pages.ShopOrder;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.UsrOrder;
import com.obvador.tianyuan.pages.VegetableBasket;
import com.obvador.tianyuan.pages.VegetableDetails;
import com.obvador.tianyuan.pages.VideoPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apistub.Store;

/**
 * The market jobs: browse and view products, fill the basket, check out from the balance
 * and use coupons. The location stand-in puts the phone in 广东省/广州市, where seven of
 * the eight seeded goods are sold: five a page, two a row.
 */
public class MarketJobsTest extends AppTestCase {

	@Test
	public void browseTheMarketAndViewAProduct() {
		AppDriver app = AppDriver.startToHome();
		ListView grid = market(app);
		// the banner comes in its own request
		app.waitFor(() -> grid.getChildAt(0).findViewById(R.id.pagerView).isShown());
		assertEquals("增城迟菜心", text(app.row(grid, 2), R.id.nameTitleR));
		// five goods: the last row has no right one
		assertFalse(app.row(grid, 3).findViewById(R.id.itemLayoutR).isShown());

		// pulling up at the end of the grid brings the next page into its rows
		grid.setSelection(grid.getCount() - 1);
		drag(app, R.id.freshLayout, -300);
		app.waitFor(() -> grid.getCount() == 5);
		assertEquals("五常大米", text(app.row(grid, 3), R.id.nameTitleR));

		// pulling down at the top loads the first page again, with the server's new price
		Store.byId(Store.get().goods, 1).price = 26;
		grid.setSelection(0);
		drag(app, R.id.freshLayout, 500);
		app.waitFor(() -> grid.getCount() == 4 && text(app.row(grid, 1), R.id.moneyL).equals("¥26.00"));

		app.row(grid, 1).findViewById(R.id.itemLayoutL).performClick();
		View header = details(app, "农家土鸡蛋");
		assertEquals(3, ((ViewGroup) header.findViewById(R.id.pagerView)).getChildCount());
		assertEquals("¥26.00", text(header, R.id.vegetPrice));
		assertEquals("广东省 > 广州市", text(header, R.id.vegetAddress));
		assertEquals("现货", text(header, R.id.vegetHas));
		assertEquals("2人评价", text(header, R.id.appraiseNumber));
		assertTrue(header.findViewById(R.id.startsImg5).isSelected());
		View review = app.row((ListView) app.view(R.id.listView), 1);
		assertEquals("四星", text(review, R.id.starName));
		assertEquals("阿禾", text(review, R.id.usrName));
		assertEquals("个头小了点", text(review, R.id.starBrif));

		app.click(R.id.closeBttn);
		assertTrue(app.top() instanceof MainMarket);
	}

	@Test
	public void stockFollowsThePickedRegionAndTheCameraOpens() {
		AppDriver app = AppDriver.startToHome();
		ListView grid = market(app);
		app.waitFor(() -> app.app().getAddrArea() != null);
		// 增城迟菜心 is sold in 广州市 only
		app.row(grid, 2).findViewById(R.id.itemLayoutR).performClick();
		View header = details(app, "增城迟菜心");
		assertEquals("现货", text(header, R.id.vegetHas));
		header.findViewById(R.id.vegetAddress).performClick();
		frames(app);
		tapPick(app.view(R.id.citylist), 1);
		frames(app);
		assertEquals("广东省 > 深圳市", text(header, R.id.vegetAddress));
		assertEquals("无货", text(header, R.id.vegetHas));
		assertEquals(View.GONE, header.findViewById(R.id.applySee).getVisibility());
		app.back();
		app.click(R.id.closeBttn);

		// 有机菜心 is filmed by a farm camera
		app.row(grid, 1).findViewById(R.id.itemLayoutR).performClick();
		header = details(app, "有机菜心");
		header.findViewById(R.id.applySee).performClick();
		assertTrue(app.top() instanceof VideoPage);
	}

	@Test
	public void addToTheBasketFromTheGridAndTheProductPage() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		ListView grid = market(app);
		app.waitFor(() -> app.text(R.id.basketNumber).equals("2"));

		app.row(grid, 2).findViewById(R.id.addCarL).performClick();
		app.waitFor(() -> app.text(R.id.basketNumber).equals("3"));
		assertEquals("已加入菜篮子", app.toast());

		app.row(grid, 2).findViewById(R.id.itemLayoutL).performClick();
		details(app, "沙田柚");
		assertEquals("3", app.text(R.id.basketNumber));
		app.row((ListView) app.view(R.id.listView), 0).findViewById(R.id.imagePlus).performClick();
		app.waitFor(() -> Store.get().carts.get(2).num == 2);
		assertEquals(3, Store.get().carts.get(2).goodsid);
		assertEquals("3", app.text(R.id.basketNumber));
	}

	@Test
	public void soldOutGoodsAndExpiredLoginsAreRefused() {
		AppDriver app = AppDriver.startToHome();
		ListView grid = market(app);
		app.row(grid, 2).findViewById(R.id.addCarL).performClick();
		assertTrue(app.top() instanceof UsrLogin);
		app.back();

		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);
		// 从化荔枝 has no stock: the grid and the product page refuse it
		app.row(grid, 3).findViewById(R.id.addCarL).performClick();
		assertEquals("商品已售罄", app.toast());
		app.row(grid, 3).findViewById(R.id.itemLayoutL).performClick();
		details(app, "从化荔枝");
		app.row((ListView) app.view(R.id.listView), 0).findViewById(R.id.imagePlus).performClick();
		assertEquals("该商品已售罄", app.toast());
		app.click(R.id.closeBttn);

		// sold out on the server since the grid was loaded
		Store.byId(Store.get().goods, 3).stock = 0;
		app.row(grid, 2).findViewById(R.id.addCarL).performClick();
		app.waitFor(() -> "商品已售罄".equals(app.toast()));
		assertEquals(2, Store.get().carts.size());

		// a login elsewhere ends this one: error 2 opens the login page
		Store.get().login(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.row(grid, 2).findViewById(R.id.addCarR).performClick();
		app.waitForPage(UsrLogin.class);
		assertNull(app.app().getUserToken());
	}

	@Test
	public void checkOutTheBasketFromTheBalanceWithACoupon() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		ListView basket = basket(app);
		assertEquals("500.00", app.text(R.id.balanceText));
		app.row(basket, 0).findViewById(R.id.imagePlus).performClick();
		app.waitFor(() -> text(app.row(basket, 0), R.id.payNumber).equals("3"));
		app.click(R.id.allSelect);
		assertEquals("去结算(2)", app.text(R.id.settlement));

		// 3 eggs and a bag of rice: 84 + 59 and 10 freight for their 9.5 kg
		app.click(R.id.settlement);
		app.waitForPage(ConfirmOrder.class);
		app.waitFor(() -> app.view(R.id.commitOrder).isEnabled());
		assertEquals("合计:153", app.text(R.id.conPayable));
		assertEquals("姓名:小田", app.text(R.id.conName));

		app.click(R.id.addressLayout);
		ListView addresses = (ListView) app.waitForPage(ReceiveAddress.class).findViewById(R.id.addrlist);
		app.waitFor(() -> addresses.getCount() == 1);
		addresses.performItemClick(app.row(addresses, 0), 0, 0);
		app.waitForPage(ConfirmOrder.class);
		assertEquals("该地址可以配送", app.toast());

		// the 20.00 coupon asks for goods worth 100.00, which these are
		app.click(R.id.couponsText);
		ListView coupons = (ListView) app.waitForPage(SelectCoupons.class).findViewById(R.id.shopCoupList);
		app.waitFor(() -> coupons.getCount() == 2);
		app.row(coupons, 1).performClick();
		app.waitForPage(ConfirmOrder.class);
		assertEquals("合计:133", app.text(R.id.conPayable));

		app.pay(R.id.commitOrder, Store.SEED_TRADE_PASSWORD);
		app.waitFor(() -> app.view(R.id.message) != null);
		assertEquals("购买成功", app.text(R.id.message));
		app.advance(3000);
		app.waitFor(() -> app.top() instanceof MainMarket && !app.view(R.id.basketNumber).isShown());

		Store s = Store.get();
		assertEquals(367, s.user(Store.SEED_PHONE).balance, 0.001);
		assertEquals(47, Store.byId(s.goods, 1).stock);
		assertEquals(29, Store.byId(s.goods, 7).stock);
		assertTrue(Store.byId(s.coupons, 2).used);
		assertTrue(s.carts.isEmpty());
		Store.ShopOrder order = (Store.ShopOrder) s.orders.get(s.orders.size() - 1);
		assertEquals(1, order.status);
		assertEquals(133, order.amount, 0.001);

		// the me tab reads the new balance and marks the new order, which heads the market orders
		app.memberTab();
		assertEquals("367.00", app.text(R.id.accountText));
		assertTrue(app.view(R.id.orderRead).isShown());
		app.click(R.id.menu_order);
		app.waitForPage(UsrOrder.class);
		app.click(R.id.shoporder);
		ListView orders = (ListView) app.waitForPage(ShopOrder.class).findViewById(R.id.listview);
		app.waitFor(() -> orders.getCount() == 3);
		View paid = app.row(orders, 0);
		assertEquals("订单号" + order.sn, text(paid, R.id.shopOrderCode));
		assertEquals("¥133", text(paid, R.id.shopAllAccount));
		assertEquals("共4件商品", text(paid, R.id.shopItemNumber));
		assertEquals("确认收货", text(paid, R.id.logistFu));
	}

	@Test
	public void basketChecks() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		Store.byId(Store.get().goods, 7).stock = 1;
		ListView basket = basket(app);
		app.click(R.id.settlement);
		assertEquals("请勾选商品", app.toast());
		app.row(basket, 1).findViewById(R.id.imagePlus).performClick();
		assertEquals("库存不足，请稍后", app.toast());
		app.row(basket, 1).findViewById(R.id.itemDelete).performClick();
		app.waitFor(() -> basket.getCount() == 1);
		assertEquals("删除成功", app.toast());
		assertEquals(1, Store.get().carts.size());
	}

	@Test
	public void checkoutRefusalsLeadToTopUp() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		Store.User u = Store.get().user(Store.SEED_PHONE);
		u.balance = 50;
		confirmOrder(app);
		// 56 + 59 + 10 is more than the balance the page was given: RechargeDialog leads to a
		// top-up, and the page reads the balance again when it is paid
		app.click(R.id.commitOrder);
		app.click(R.id.positive);
		app.waitForPage(InputAccount.class);
		app.type(R.id.inputAccount, "100");
		PayTask.setNextResult("9000");
		app.click(R.id.inputCommit);
		app.waitFor(() -> {
			app.advance(500);
			return app.top() instanceof ConfirmOrder && app.text(R.id.conBalance).equals("¥150.00");
		});

		app.pay(R.id.commitOrder, "123456");
		app.waitFor(() -> "交易密码错误".equals(app.toast()));

		// the balance fell after the page loaded: the server answers error 8
		u.balance = 1;
		app.pay(R.id.commitOrder, Store.SEED_TRADE_PASSWORD);
		app.waitForPage(InputAccount.class);
		assertEquals(1, u.balance, 0.001);
		assertEquals(2, Store.get().carts.size());
	}

	@Test
	public void theOrderNeedsAnAddressTheGoodsAreSentTo() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// the eggs are now sent to 北京市 only: the server refuses the address for this basket
		Store.byId(Store.get().goods, 1).province = "北京市";
		confirmOrder(app);
		app.click(R.id.addressLayout);
		ListView addresses = (ListView) app.waitForPage(ReceiveAddress.class).findViewById(R.id.addrlist);
		app.waitFor(() -> addresses.getCount() == 1);
		addresses.performItemClick(app.row(addresses, 0), 0, 0);
		app.waitFor(() -> "农家土鸡蛋不配送至该地区".equals(app.toast()));
		assertTrue(app.top() instanceof ReceiveAddress);

		// with its only address deleted the page has none to send the order to
		app.row(addresses, 0).findViewById(R.id.delete).performClick();
		app.waitFor(() -> addresses.getCount() == 0);
		app.click(R.id.closeBttn);
		app.waitForPage(ConfirmOrder.class);
		app.click(R.id.commitOrder);
		assertEquals("请填写收货地址", app.toast());
	}

	@Test
	public void couponsThatDoNotFitAndChangingTheChoice() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// the eggs alone (56.00) are too little for the 20.00 coupon
		ListView basket = basket(app);
		app.row(basket, 0).findViewById(R.id.itemSelect).performClick();
		app.click(R.id.settlement);
		app.waitForPage(ConfirmOrder.class);
		app.waitFor(() -> app.view(R.id.commitOrder).isEnabled());
		assertEquals("合计:66", app.text(R.id.conPayable));

		ListView shop = coupons(app, "shopCoupList", 2);
		app.row(shop, 1).performClick();
		assertEquals("此优惠券不可使用", app.toast());
		app.click(R.id.tab_seed);
		ListView seed = (ListView) app.view(R.id.seedCoupList);
		app.waitFor(() -> seed.getCount() == 1);
		ShadowToast.reset();
		app.row(seed, 0).performClick();
		assertEquals("此优惠券不可使用", app.toast());
		app.click(R.id.tab_shop);
		app.row(shop, 0).performClick();
		app.waitForPage(ConfirmOrder.class);
		assertEquals("合计:56", app.text(R.id.conPayable));

		// the chosen coupon comes back marked; a second tap takes it off
		shop = coupons(app, "shopCoupList", 2);
		assertTrue(app.row(shop, 0).findViewById(R.id.itemSelect).isSelected());
		app.row(shop, 0).performClick();
		app.waitForPage(ConfirmOrder.class);
		assertEquals("合计:66", app.text(R.id.conPayable));
	}

	@Test
	public void listAndDeleteMyCoupons() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.memberTab();
		app.click(R.id.menu_coupons);
		ListView seed = (ListView) app.waitForPage(SelectCoupons.class).findViewById(R.id.seedCoupList);
		app.waitFor(() -> seed.getCount() == 1);
		assertEquals(View.GONE, app.row(seed, 0).findViewById(R.id.itemSelect).getVisibility());

		app.click(R.id.tab_shop);
		ListView shop = (ListView) app.view(R.id.shopCoupList);
		app.waitFor(() -> shop.getCount() == 3);
		// the expired one offers its delete button in place of its dates
		View expired = app.row(shop, 2);
		assertEquals("已过期", text(expired, R.id.couDay));
		assertFalse(app.row(shop, 0).findViewById(R.id.couDelete).isShown());
		expired.findViewById(R.id.couDelete).performClick();
		app.waitFor(() -> shop.getCount() == 2);
		assertEquals("删除成功", app.toast());
		assertNull(Store.byId(Store.get().coupons, 4));
	}

	/** Opens the market tab and waits for the banner and the first page of goods (three rows). */
	static ListView market(AppDriver app) {
		app.click(R.id.menu_sc);
		app.waitForPage(MainMarket.class);
		ListView grid = (ListView) app.view(R.id.listView);
		app.waitFor(() -> grid.getCount() == 4);
		return grid;
	}

	/** Opens the seed user's basket from the market tab: the eggs (2) and the rice (1). */
	static ListView basket(AppDriver app) {
		market(app);
		app.click(R.id.basketBttn);
		ListView basket = (ListView) app.waitForPage(VegetableBasket.class).findViewById(R.id.backetList);
		app.waitFor(() -> basket.getCount() == 2);
		return basket;
	}

	/** The whole basket at ConfirmOrder. */
	static void confirmOrder(AppDriver app) {
		basket(app);
		app.click(R.id.allSelect);
		app.click(R.id.settlement);
		app.waitForPage(ConfirmOrder.class);
		app.waitFor(() -> app.view(R.id.commitOrder).isEnabled());
	}

	/** Opens the coupon picker from ConfirmOrder and waits for one of its lists. */
	static ListView coupons(AppDriver app, String list, int count) {
		app.click(R.id.couponsText);
		app.waitForPage(SelectCoupons.class);
		ListView coupons = (ListView) app.view(list.equals("shopCoupList") ? R.id.shopCoupList : R.id.seedCoupList);
		app.waitFor(() -> coupons.getCount() == count);
		return coupons;
	}

	/** Waits for the product page to show its header and returns it. */
	static View details(AppDriver app, String name) {
		app.waitForPage(VegetableDetails.class);
		app.waitFor(() -> app.text(R.id.pageTitle).equals(name));
		return app.row((ListView) app.view(R.id.listView), 0);
	}

	/** A finger dragged down (dy > 0) or up across the view. */
	static void drag(AppDriver app, int id, int dy) {
		app.idle();
		View v = app.view(id);
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = dy > 0 ? 20 : v.getHeight() - 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 30; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 30f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 640, MotionEvent.ACTION_UP, x, y + dy, 0));
		app.idle();
	}

	/** A tap on a picker wheel, rows below its middle one. */
	static void tapPick(View wheel, int rows) {
		long t = SystemClock.uptimeMillis();
		float y = wheel.getHeight() / 2f + rows * wheel.getHeight() / 7f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** Lets a second of frames pass, drawn, so that views that scroll while drawing do so. */
	static void frames(AppDriver app) {
		View decor = app.agent.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			app.advance(16);
			decor.draw(canvas);
		}
	}
}
