/*
 * Walks the farm and seed jobs end to end: each test starts the app through AppDriver, either
 * signed in as the seed user or at the home page, clicks through pages by view id, and checks page
 * text, toasts and the records apistub.Store holds. AppDriver supplies waitFor and waitForPage for
 * server answers, advance for timed steps and pay for the trade password dialog. After a purchase
 * the test reads Store.get() to confirm the balance, coupon, stock, cart and order changes. The
 * static helpers at the end are also used by FarmSeedRulesTest, so changing their waits or
 * expected counts affects both classes.
 */
package com.obvador.tianyuan;

import static com.obvador.tianyuan.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.obvador.tianyuan.dialog.PaySuccessDialog;
import com.obvador.tianyuan.dialog.ToolsDialog;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.pages.DirectSeeding;
import com.obvador.tianyuan.pages.FarmDefault;
import com.obvador.tianyuan.pages.FruitDetails;
import com.obvador.tianyuan.pages.MainDefault;
import com.obvador.tianyuan.pages.ReceiveAddress;
import com.obvador.tianyuan.pages.SeedDetails;
import com.obvador.tianyuan.pages.SeedOrder;
import com.obvador.tianyuan.pages.SeedOrderDetails;
import com.obvador.tianyuan.pages.SeedSelect;
import com.obvador.tianyuan.pages.SeedSettle;
import com.obvador.tianyuan.pages.SeedShopcar;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.VideoPage;
import com.obvador.tianyuan.pages.WebViewPage;
import com.qly.sdk.CmdDispose;
import com.qly.sdk.MyPlayView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.Store;

/** The farm and seed jobs, each from the app's start through the pages' own views. */
public class FarmSeedJobsTest extends AppTestCase {

	@Test
	public void lookAfterMyFarm() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// titleView on the home page opens the signed-in user's farm.
		app.click(R.id.titleView);
		app.waitForPage(FarmDefault.class);
		// The farm title arrives from the server, so the test waits for it instead of reading it
		// at once.
		app.waitFor(() -> app.text(R.id.farmTitle).equals("小田的农场"));
		app.click(R.id.sow_help);
		assertEquals("种植指南", app.text(R.id.webTitle));
		app.click(R.id.closeBttn);
		((ViewGroup) app.view(R.id.pagerView)).getChildAt(0).performClick();
		app.waitForPage(FruitDetails.class);
		app.waitFor(() -> app.text(R.id.pageIndex).equals("<1/3>"));
		assertEquals("种植面积:10㎡", app.text(R.id.growArea));

		// A tool click plays only once its frames are downloaded; otherwise a not-yet-downloaded
		// toast appears (see FarmSeedRulesTest).
		waitForTools(app);
		// The log is cleared so frames() returns only the frames of this one play.
		ShadowLog.reset();
		((ViewGroup) app.view(R.id.toolGroup)).getChildAt(0).performClick();
		assertTrue(app.top().topDialog() instanceof ToolsDialog);
		// One idle runs the whole animation: four frames, a1 to a4, then the dialog closes itself.
		app.idle();
		assertEquals(Arrays.asList("a1.png", "a2.png", "a3.png", "a4.png"), frames());
		assertNull(app.top().topDialog());

		app.click(R.id.operationBttn);
		assertTrue(app.top() instanceof WebViewPage);
		assertEquals("操作说明", app.text(R.id.webTitle));
	}

	@Test
	public void watchTheLiveCamera() {
		// This test checks the PTZ log and the cloud login at its end, so CmdDispose starts fresh.
		CmdDispose.reset();
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		openBubble(app, 0);
		app.waitForPage(FruitDetails.class);
		app.click(R.id.watchBttn);
		app.waitForPage(VideoPage.class);
		MyPlayView player = (MyPlayView) app.view(R.id.playViewId);
		// cameraViewers counts viewers per camera name on the server; 1 means this app's viewing
		// was registered.
		app.waitFor(() -> player.isPlaying() && Integer.valueOf(1).equals(Store.get().cameraViewers.get("一号大棚")));
		// the page's notice that the stream plays is answered before the viewing time runs out
		app.waitForRequests();
		// A tap on the video's top area is recorded as two PTZ entries for camera c0101.
		AppDriver.tap(app.view(R.id.video_top));
		assertEquals(Arrays.asList("c0101:1", "c0101:15"), CmdDispose.getPtzLog());

		// Two minutes (120000 ms) outlast the viewing time, so the player stops and the end
		// message appears.
		app.advance(120000);
		assertFalse(player.isPlaying());
		assertEquals("您的视频观看时间已结束", app.text(R.id.message));
		// Leaving through destroy returns to MainDefault and removes the viewer entry on the
		// server.
		app.click(R.id.destroy);
		assertTrue(app.top() instanceof MainDefault);
		app.waitFor(() -> Store.get().cameraViewers.isEmpty());

		// a market product's camera (VegetableDetails applySee), with the credentials its page carries
		ListView grid = MarketJobsTest.market(app);
		// In the market grid, row 1's right item is the product whose details page offers
		// applySee.
		app.row(grid, 1).findViewById(R.id.itemLayoutR).performClick();
		MarketJobsTest.details(app, "有机菜心").findViewById(R.id.applySee).performClick();
		app.waitForPage(VideoPage.class);
		MyPlayView product = (MyPlayView) app.view(R.id.playViewId);
		app.waitFor(product::isPlaying);
		app.click(R.id.closeBttn);
		// Closing the product's video page ends the camera cloud login.
		assertFalse(CmdDispose.isLoggedIn());
	}

	@Test
	public void browseSeedPlans() {
		// Started at home without a login, so a plan card sends the user to UsrLogin first.
		AppDriver app = AppDriver.startToHome();
		ViewGroup cards = seedTab(app);
		LocalDate today = LocalDate.now();
		// Plan dates are relative to today: plan 0 was sown 21 days ago and plan 1 starts in 6
		// days, each shown with its day count.
		assertEquals("种植日期:" + today.minusDays(21) + "(已种21天)", text(cards.getChildAt(0), R.id.sowtime));
		assertEquals("种植日期:" + today.plusDays(6) + "(还有6天)", text(cards.getChildAt(1), R.id.sowtime));
		cards.getChildAt(0).performClick();
		assertTrue(app.top() instanceof UsrLogin);
		app.click(R.id.closeBttn);

		// After logging in, the same card opens the plan's details instead of the login page.
		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);
		cards.getChildAt(0).performClick();
		app.waitForPage(SeedDetails.class);
		app.waitFor(() -> app.text(R.id.pageTitle).equals("有机生菜"));
		assertEquals("当前周期:幼苗期", app.text(R.id.currentStatu));
		// The seed user's cart holds one entry to begin with.
		assertEquals("1", app.text(R.id.shopcarNumber));
		app.click(R.id.moreBrief);
		assertEquals("有机生菜种植服务说明", app.text(R.id.webTitle));
	}

	@Test
	public void seedCart() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		seedTab(app);
		// toastAfter clicks and waits for the toast; the cart count goes from 1 to 2.
		app.toastAfter(R.id.addshopcar, "已加入种子篮");
		assertEquals("2", app.text(R.id.shopcarNumber));

		ListView cart = seedCart(app, 2);
		// Price per square metre times area: 6.8 × 10 = 68.
		assertEquals("6.8元/㎡*10㎡=68元", text(app.row(cart, 0), R.id.total));
		// plus raises the area from 10 to 20 and selected picks the row, so the total becomes 6.8
		// × 20 = 136 and one row is counted.
		app.row(cart, 0).findViewById(R.id.plus).performClick();
		app.row(cart, 0).findViewById(R.id.selected).performClick();
		assertEquals("20", text(app.row(cart, 0), R.id.count));
		assertEquals("(1)", app.text(R.id.seedNumber));
		assertEquals("合计：136元", app.text(R.id.allTotal));
		// allSelect picks both rows and its label turns to the cancel text.
		app.click(R.id.allSelect);
		assertEquals("(2)", app.text(R.id.seedNumber));
		assertEquals("取消", app.text(R.id.allSelect));
		// Deleting row 1 removes it from Store as well as the list, leaving one cart entry.
		app.row(cart, 1).findViewById(R.id.delete).performClick();
		app.waitFor(() -> cart.getCount() == 1);
		assertEquals("已从种子篮删除", app.toast());
		assertEquals(1, Store.get().seedCarts.size());

		app.click(R.id.closeBttn);
		assertTrue(app.top() instanceof SeedSelect);
		assertEquals("1", app.text(R.id.shopcarNumber));

		// the plan's own page adds it and opens the same cart
		((ViewGroup) app.view(R.id.seedpage)).getChildAt(0).performClick();
		app.waitForPage(SeedDetails.class);
		app.waitFor(() -> app.text(R.id.shopcarNumber).equals("1"));
		app.toastAfter(R.id.addtocar, "已加入种子篮");
		assertEquals("2", app.text(R.id.shopcarNumber));
		app.click(R.id.carButton);
		ListView again = (ListView) app.waitForPage(SeedShopcar.class).findViewById(R.id.listview);
		app.waitFor(() -> again.getCount() == 2);
		app.row(again, 0).findViewById(R.id.delete).performClick();
		app.waitFor(() -> again.getCount() == 1);
		app.click(R.id.closeBttn);
		assertTrue(app.top() instanceof SeedDetails);
		assertEquals("1", app.text(R.id.shopcarNumber));
	}

	@Test
	public void buyNow() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// Plan 0 on the seed tab is the lettuce plan.
		seedTab(app).getChildAt(0).performClick();
		app.waitForPage(SeedDetails.class);
		app.waitFor(() -> app.text(R.id.pageTitle).equals("有机生菜"));
		// growmenu picks the plan's smallest area, totalling 25.00.
		app.click(R.id.growmenu);
		assertEquals("合计:25.00元", app.text(R.id.amount));
		app.click(R.id.okeyButton);
		app.waitForPage(DirectSeeding.class);
		app.waitFor(() -> app.text(R.id.payable).equals("应付款:¥25"));
		app.click(R.id.agreeText);
		assertEquals("种植协议", app.text(R.id.webTitle));
		app.click(R.id.closeBttn);

		app.click(R.id.clickAddress);
		pickAddress(app);
		app.waitForPage(DirectSeeding.class);
		assertEquals("已选择该收货地址", app.toast());
		assertEquals("姓名:小田", app.text(R.id.nameText));

		// the seed user's 5.00 seed coupon
		pickSeedCoupon(app);
		// The 5.00 seed coupon brings 25 down to 20.
		assertEquals("应付款:¥20", app.text(R.id.payable));

		paySuccessfully(app);
		assertEquals("购买成功", app.text(R.id.message));
		Store store = Store.get();
		// The balance drops by the 20 paid to 480, the coupon is marked used, plan 0's stock falls
		// by the 5㎡ bought to 195, and the new order joins the one already stored.
		assertEquals(480, store.user(Store.SEED_PHONE).balance, 0.001);
		assertTrue(store.coupons.stream().anyMatch(c -> c.kind == 2 && c.used));
		assertEquals(195, store.plans.get(0).stock);
		assertEquals(2, store.seedOrders.size());
		// After 3 seconds the success dialog returns to the plan's details.
		app.advance(3000);
		assertTrue(app.top() instanceof SeedDetails);
	}

	@Test
	public void checkOutTheSeedCart() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		seedTab(app);
		ListView cart = seedCart(app, 1);
		app.row(cart, 0).findViewById(R.id.selected).performClick();
		app.click(R.id.seedSettle);
		app.waitForPage(SeedSettle.class);
		// The cart's one entry is 10㎡ at 6.8, so 68 is payable; the coupon brings it to 63.
		app.waitFor(() -> app.text(R.id.payableText).equals("应付款:¥68"));
		app.click(R.id.clickAddress);
		pickAddress(app);
		app.waitForPage(SeedSettle.class);
		assertEquals("已选择该收货地址", app.toast());
		assertEquals("姓名:小田", app.text(R.id.nameText));
		pickSeedCoupon(app);
		assertEquals("应付款:¥63", app.text(R.id.payableText));

		paySuccessfully(app);
		Store store = Store.get();
		// The new order is stored after the existing one, at index 1, and its bigorder number
		// appears in the message.
		assertEquals("购买成功，订单号" + store.seedOrders.get(1).bigorder, app.text(R.id.message));
		// The balance drops by the 63 paid to 437, plan 2's stock falls by the 10㎡ bought to 190,
		// and the cart is emptied.
		assertEquals(437, store.user(Store.SEED_PHONE).balance, 0.001);
		assertTrue(store.coupons.stream().anyMatch(c -> c.kind == 2 && c.used));
		assertEquals(190, store.plans.get(2).stock);
		assertTrue(store.seedCarts.isEmpty());
		app.advance(3000);
		assertTrue(app.top() instanceof SeedSelect);
		// With the cart empty the count badge shows no number at all, not "0".
		assertEquals("", app.text(R.id.shopcarNumber));
	}

	@Test
	public void seedOrders() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		app.click(R.id.menu_order);
		// The order list is reached from the personal tab's order menu.
		app.click(R.id.seedorder);
		app.waitForPage(SeedOrder.class);
		ListView list = (ListView) app.view(R.id.listview);
		app.waitFor(() -> list.getCount() == 1);
		String code = "订单号" + Store.get().seedOrders.get(0).bigorder;
		assertEquals(code, text(app.row(list, 0), R.id.seedsOrderCode));
		// The list shows the amount with two decimals while the details page shows it without.
		assertEquals("¥220.00", text(app.row(list, 0), R.id.seedsAllAccount));

		list.performItemClick(app.row(list, 0), 0, 0);
		app.waitForPage(SeedOrderDetails.class);
		app.waitFor(() -> app.text(R.id.seedCode).equals(code));
		assertEquals("¥220", app.text(R.id.seedAccount));
		app.click(R.id.closeBttn);

		// Deleting from the list also removes the order from Store.
		app.row(list, 0).findViewById(R.id.seedDelect).performClick();
		app.waitFor(() -> list.getCount() == 0);
		assertTrue(Store.get().seedOrders.isEmpty());
	}

	// ---- steps the farm and seed tests share

	/** Taps crop bubble i on the home tab and then the crop in the dialog that flies it out. */
	static void openBubble(AppDriver app, int i) {
		// The home tab shows two crop bubbles; the test waits for both before picking one.
		app.waitFor(() -> ((ViewGroup) app.view(R.id.homeLayout)).getChildCount() == 2);
		((ViewGroup) app.view(R.id.homeLayout)).getChildAt(i).performClick();
		// Each 700 ms advance lets an animation finish: the bubble's dialog flying out, then the
		// move to the crop's page.
		app.advance(700);
		app.click(R.id.mainLayout);
		app.advance(700);
	}

	/** Opens the seed tab and waits for its plan cards. */
	static ViewGroup seedTab(AppDriver app) {
		app.click(R.id.menu_sq);
		app.waitFor(() -> ((ViewGroup) app.view(R.id.seedpage)).getChildCount() == 4);
		return (ViewGroup) app.view(R.id.seedpage);
	}

	/** From the seed tab, the seed cart with its rows. */
	static ListView seedCart(AppDriver app, int rows) {
		app.click(R.id.shopcarButton);
		app.waitForPage(SeedShopcar.class);
		ListView cart = (ListView) app.view(R.id.listview);
		// The expected row count is passed in because the cart contents differ between tests.
		app.waitFor(() -> cart.getCount() == rows);
		return cart;
	}

	/** Picks the user's one address on ReceiveAddress. */
	static void pickAddress(AppDriver app) {
		app.waitForPage(ReceiveAddress.class);
		ListView list = (ListView) app.view(R.id.addrlist);
		app.waitFor(() -> list.getCount() == 1);
		list.performItemClick(app.row(list, 0), 0, 0);
		// idle delivers the picked address back to the page that opened the picker.
		app.idle();
	}

	/** Picks the seed user's one seed coupon (5.00) on SelectCoupons and comes back. */
	static void pickSeedCoupon(AppDriver app) {
		app.click(R.id.couponsText);
		ListView coupons = (ListView) app.view(R.id.seedCoupList);
		app.waitFor(() -> coupons.getCount() == 1);
		app.row(coupons, 0).performClick();
		app.idle();
	}

	/** Waits until ToolLoader has brought in every tool's frames. */
	static void waitForTools(AppDriver app) {
		app.waitFor(() -> {
			List<ToolAsset> assets = app.app().getToolAssets();
			// A tool counts as loaded once its zip file exists at zippath; null assets means the
			// list has not arrived yet.
			return assets != null && assets.stream().allMatch(a -> new File(a.zippath).exists());
		});
	}

	/** The frames ToolPlayer showed since the log was reset. */
	static List<String> frames() {
		List<String> names = new ArrayList<>();
		// Each frame ToolPlayer shows is logged under the tag "frame" with the frame's name as the
		// message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("frame"))
			names.add(item.msg);
		return names;
	}

	/** Commits with the seed user's trade password and waits for "购买成功" and the like. */
	static void paySuccessfully(AppDriver app) {
		app.pay(R.id.seedCommit, Store.SEED_TRADE_PASSWORD);
		// The wait ends when the success dialog is the top page's dialog.
		app.waitFor(() -> app.top().topDialog() instanceof PaySuccessDialog);
	}
}
