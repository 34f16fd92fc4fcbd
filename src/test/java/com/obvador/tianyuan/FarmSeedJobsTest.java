package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.dialog.PaySuccessDialog;
import com.obvador.tianyuan.dialog.SubmitDialog;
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

/** The farm and seed jobs (J12-J17, J28), each from the app's start through the pages' own views. */
public class FarmSeedJobsTest extends AppTestCase {

	@Test
	public void j12LookAfterMyFarm() {
		AppDriver app = home(Store.SEED_PHONE);
		app.click(R.id.titleView);
		app.waitForPage(FarmDefault.class);
		app.waitFor(() -> text(app, R.id.farmTitle).equals("小田的农场"));
		app.click(R.id.sow_help);
		assertEquals("种植指南", text(app, R.id.webTitle));
		app.click(R.id.closeBttn);
		((ViewGroup) app.view(R.id.pagerView)).getChildAt(0).performClick();
		app.waitForPage(FruitDetails.class);
		app.waitFor(() -> text(app, R.id.pageIndex).equals("<1/3>"));
		assertEquals("种植面积:10㎡", text(app, R.id.growArea));

		waitForTools(app);
		ShadowLog.reset();
		((ViewGroup) app.view(R.id.toolGroup)).getChildAt(0).performClick();
		assertTrue(app.top().topDialog() instanceof ToolsDialog);
		app.idle();
		assertEquals(Arrays.asList("a1.png", "a2.png", "a3.png", "a4.png"), frames());
		assertNull(app.top().topDialog());

		app.click(R.id.operationBttn);
		assertTrue(app.top() instanceof WebViewPage);
		assertEquals("操作说明", text(app, R.id.webTitle));
	}

	@Test
	public void j13WatchTheLiveCamera() {
		CmdDispose.reset();
		AppDriver app = home(Store.SEED_PHONE);
		openBubble(app, 0);
		app.waitForPage(FruitDetails.class);
		app.click(R.id.watchBttn);
		app.waitForPage(VideoPage.class);
		MyPlayView player = (MyPlayView) app.view(R.id.playViewId);
		app.waitFor(() -> player.isPlaying() && Integer.valueOf(1).equals(Store.get().cameraViewers.get("一号大棚")));
		touch(app.view(R.id.video_top), MotionEvent.ACTION_DOWN);
		touch(app.view(R.id.video_top), MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList("c0101:1", "c0101:15"), CmdDispose.getPtzLog());

		app.advance(120000);
		assertFalse(player.isPlaying());
		assertEquals("您的视频观看时间已结束", dialogText(app, R.id.message));
		app.click(R.id.destroy);
		assertTrue(app.top() instanceof MainDefault);
		app.waitFor(() -> Store.get().cameraViewers.isEmpty());
	}

	@Test
	public void j14BrowseSeedPlans() {
		AppDriver app = AppDriver.startToHome();
		ViewGroup cards = seedTab(app);
		LocalDate today = LocalDate.now();
		assertEquals("种植日期:" + today.minusDays(21) + "(已种21天)", text(cards.getChildAt(0), R.id.sowtime));
		assertEquals("种植日期:" + today.plusDays(6) + "(还有6天)", text(cards.getChildAt(1), R.id.sowtime));
		cards.getChildAt(0).performClick();
		assertTrue(app.top() instanceof UsrLogin);
		app.click(R.id.closeBttn);

		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);
		cards.getChildAt(0).performClick();
		app.waitForPage(SeedDetails.class);
		app.waitFor(() -> text(app, R.id.pageTitle).equals("有机生菜"));
		assertEquals("当前周期:幼苗期", text(app, R.id.currentStatu));
		assertEquals("1", text(app, R.id.shopcarNumber));
		app.click(R.id.moreBrief);
		assertEquals("有机生菜种植服务说明", text(app, R.id.webTitle));
	}

	@Test
	public void j15SeedCart() {
		AppDriver app = home(Store.SEED_PHONE);
		seedTab(app);
		app.click(R.id.addshopcar);
		app.waitFor(() -> "已加入种子篮".equals(app.toast()));
		assertEquals("2", text(app, R.id.shopcarNumber));

		app.click(R.id.shopcarButton);
		app.waitForPage(SeedShopcar.class);
		app.waitFor(() -> rows(app) == 2);
		assertEquals("6.8元/㎡*10㎡=68元", text(row(app, 0), R.id.total));
		row(app, 0).findViewById(R.id.plus).performClick();
		row(app, 0).findViewById(R.id.selected).performClick();
		app.idle();
		assertEquals("20", text(row(app, 0), R.id.count));
		assertEquals("(1)", text(app, R.id.seedNumber));
		assertEquals("合计：136元", text(app, R.id.allTotal));
		row(app, 1).findViewById(R.id.delete).performClick();
		app.waitFor(() -> rows(app) == 1);
		assertEquals("已从种子篮删除", app.toast());
		assertEquals(1, Store.get().seedCarts.size());

		app.click(R.id.closeBttn);
		assertTrue(app.top() instanceof SeedSelect);
		assertEquals("1", text(app, R.id.shopcarNumber));
	}

	@Test
	public void j16BuyNow() {
		AppDriver app = home(Store.SEED_PHONE);
		Store store = Store.get();
		Store.User u = store.user(Store.SEED_PHONE);
		store.coupons.removeIf(c -> c.userid == u.id);
		Store.Coupon coupon = new Store.Coupon();
		coupon.id = 1;
		coupon.userid = u.id;
		coupon.kind = 2;
		coupon.price = 5;
		store.coupons.add(coupon);
		seedTab(app);
		app.click(R.id.growmenu);
		assertEquals("合计:25.00元", dialogText(app, R.id.amount));
		app.click(R.id.okeyButton);
		app.waitForPage(DirectSeeding.class);
		app.waitFor(() -> text(app, R.id.payable).equals("应付款:¥25"));

		app.click(R.id.clickAddress);
		app.waitForPage(ReceiveAddress.class);
		app.waitFor(() -> rows(app, R.id.addrlist) == 1);
		pickRow(app, R.id.addrlist, 0);
		app.waitForPage(DirectSeeding.class);
		assertEquals("已选择该收货地址", app.toast());
		assertEquals("姓名:小田", text(app, R.id.nameText));

		app.click(R.id.couponsText);
		app.waitFor(() -> rows(app, R.id.seedCoupList) == 1);
		((ListView) app.view(R.id.seedCoupList)).getChildAt(0).performClick();
		app.idle();
		assertEquals("应付款:¥20", text(app, R.id.payable));

		paySuccessfully(app, Store.SEED_TRADE_PASSWORD);
		assertEquals("购买成功", dialogText(app, R.id.message));
		assertEquals(480, u.balance, 0.001);
		assertTrue(coupon.used);
		assertEquals(195, store.plans.get(0).stock);
		assertEquals(2, store.seedOrders.size());
		app.advance(3000);
		assertTrue(app.top() instanceof SeedSelect);
	}

	@Test
	public void j17CheckOutTheSeedCart() {
		AppDriver app = home(Store.SEED_PHONE);
		seedTab(app);
		app.click(R.id.shopcarButton);
		app.waitForPage(SeedShopcar.class);
		app.waitFor(() -> rows(app) == 1);
		row(app, 0).findViewById(R.id.selected).performClick();
		app.click(R.id.seedSettle);
		app.waitForPage(SeedSettle.class);
		app.waitFor(() -> text(app, R.id.payableText).equals("应付款:¥68"));

		paySuccessfully(app, Store.SEED_TRADE_PASSWORD);
		Store store = Store.get();
		assertEquals("购买成功，订单号" + store.seedOrders.get(1).bigorder, dialogText(app, R.id.message));
		assertEquals(432, store.user(Store.SEED_PHONE).balance, 0.001);
		assertEquals(190, store.plans.get(2).stock);
		assertTrue(store.seedCarts.isEmpty());
		app.advance(3000);
		assertTrue(app.top() instanceof SeedSelect);
		assertEquals("", text(app, R.id.shopcarNumber));
	}

	@Test
	public void j28SeedOrders() {
		AppDriver app = home(Store.SEED_PHONE);
		app.click(R.id.menu_wd);
		app.click(R.id.menu_order);
		app.click(R.id.seedorder);
		app.waitForPage(SeedOrder.class);
		app.waitFor(() -> rows(app) == 1);
		String code = "订单号" + Store.get().seedOrders.get(0).bigorder;
		assertEquals(code, text(row(app, 0), R.id.seedsOrderCode));
		assertEquals("¥220.00", text(row(app, 0), R.id.seedsAllAccount));

		pickRow(app, R.id.listview, 0);
		app.waitForPage(SeedOrderDetails.class);
		app.waitFor(() -> text(app, R.id.seedCode).equals(code));
		assertEquals("¥220", text(app, R.id.seedAccount));
		app.click(R.id.closeBttn);

		row(app, 0).findViewById(R.id.seedDelect).performClick();
		app.waitFor(() -> rows(app) == 0);
		assertTrue(Store.get().seedOrders.isEmpty());
	}

	// ---- steps the farm and seed tests share

	/** The app started, with the user of phone logged in (null: nobody). */
	static AppDriver home(String phone) {
		AppDriver app = AppDriver.startToHome();
		if (phone != null)
			app.loginAs(phone, Store.SEED_PASSWORD);
		return app;
	}

	/** Taps crop bubble i on the home tab and then the crop in the dialog that flies it out. */
	static void openBubble(AppDriver app, int i) {
		app.waitFor(() -> ((ViewGroup) app.view(R.id.homeLayout)).getChildCount() == 2);
		((ViewGroup) app.view(R.id.homeLayout)).getChildAt(i).performClick();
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

	/** Waits until ToolLoader has brought in every tool's frames. */
	static void waitForTools(AppDriver app) {
		app.waitFor(() -> {
			List<ToolAsset> assets = app.app().getToolAssets();
			return assets != null && assets.stream().allMatch(a -> new File(a.zippath).exists());
		});
	}

	/** The frames ToolPlayer showed since the log was reset. */
	static List<String> frames() {
		List<String> names = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("frame"))
			names.add(item.msg);
		return names;
	}

	/** Commit, then the trade password in SubmitDialog. */
	static void pay(AppDriver app, String password) {
		app.click(R.id.seedCommit);
		app.waitFor(() -> app.top().topDialog() instanceof SubmitDialog);
		app.type(R.id.password, password);
		app.click(R.id.positive);
	}

	/** Pays and waits for "购买成功" and the like. */
	static void paySuccessfully(AppDriver app, String password) {
		pay(app, password);
		app.waitFor(() -> app.top().topDialog() instanceof PaySuccessDialog);
	}

	static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	static String text(AppDriver app, int id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static View dialogView(AppDriver app, int id) {
		return app.top().topDialog().frame.findViewById(id);
	}

	static String dialogText(AppDriver app, int id) {
		return ((TextView) dialogView(app, id)).getText().toString();
	}

	static int rows(AppDriver app) {
		return rows(app, R.id.listview);
	}

	static int rows(AppDriver app, int listId) {
		ListView list = (ListView) app.view(listId);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static View row(AppDriver app, int i) {
		return ((ListView) app.view(R.id.listview)).getChildAt(i);
	}

	static void pickRow(AppDriver app, int listId, int i) {
		ListView list = (ListView) app.view(listId);
		list.performItemClick(list.getChildAt(i), i, 0);
		app.idle();
	}
}
