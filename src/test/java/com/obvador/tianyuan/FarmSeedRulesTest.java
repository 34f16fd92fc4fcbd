/*
 * Checks the refusals the farm and seed jobs rest on, from both the app's own checks and the
 * server's. Each test starts the app through AppDriver, changes Store records or a tool's file to
 * provoke one rule, then asserts the toast, dialog or page that follows. Where a payment is
 * refused, it also checks that Store's balance, carts and orders stay unchanged. Steps are shared
 * with FarmSeedJobsTest and MarketJobsTest, and openDirectSeeding is the common start for the
 * direct-buy checks.
 */
package com.obvador.tianyuan;

import static com.obvador.tianyuan.AppDriver.text;
import static com.obvador.tianyuan.FarmSeedJobsTest.openBubble;
import static com.obvador.tianyuan.FarmSeedJobsTest.pickAddress;
import static com.obvador.tianyuan.FarmSeedJobsTest.seedCart;
import static com.obvador.tianyuan.FarmSeedJobsTest.seedTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.RechargeDialog;
import com.obvador.tianyuan.dialog.SubmitDialog;
import com.obvador.tianyuan.dialog.VideoDialog;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.pages.DirectSeeding;
import com.obvador.tianyuan.pages.FarmDefault;
import com.obvador.tianyuan.pages.FruitDetails;
import com.obvador.tianyuan.pages.InputAccount;
import com.obvador.tianyuan.pages.ModifyAddress;
import com.obvador.tianyuan.pages.ReceiveAddress;
import com.obvador.tianyuan.pages.SeedSettle;
import com.obvador.tianyuan.pages.SetPassword;
import com.obvador.tianyuan.pages.UsrLogin;
import com.obvador.tianyuan.pages.VideoPage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import apistub.Store;

/** The checks and refusals the farm and seed jobs rest on: the app's own messages and the server's. */
public class FarmSeedRulesTest extends AppTestCase {

	@Test
	public void aCropNotYetSownHasNoGuideAndNoDetails() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// Bubble 1 is the crop not yet sown; its farm shows two cards, the second one unsown.
		openBubble(app, 1);
		app.waitForPage(FarmDefault.class);
		app.waitFor(() -> ((ViewGroup) app.view(R.id.pagerView)).getChildCount() == 2);
		app.click(R.id.sow_help);
		assertEquals("未种植，无种植指南", app.toast());
		((ViewGroup) app.view(R.id.pagerView)).getChildAt(1).performClick();
		assertEquals("还未种植，请等待", app.toast());
		// The refused card leaves the user on FarmSeedJobsTest's farm page.
		assertTrue(app.top() instanceof FarmDefault);
	}

	@Test
	public void aToolPlaysOnlyFramesThatArrivedWhole() throws Exception {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		openBubble(app, 0);
		app.waitForPage(FruitDetails.class);
		// Three tool buttons; the test treats child 0 as the tool whose kindid is t1.
		app.waitFor(() -> ((ViewGroup) app.view(R.id.toolGroup)).getChildCount() == 3);
		FarmSeedJobsTest.waitForTools(app);
		File zip = null;
		for (ToolAsset asset : app.app().getToolAssets())
			if (asset.kindid.equals("t1"))
				zip = new File(asset.zippath);
		View tool = ((ViewGroup) app.view(R.id.toolGroup)).getChildAt(0);

		// Overwriting the zip with bytes that are not a zip makes playback fail with the
		// resource-error toast and no dialog.
		Files.write(zip.toPath(), "no zip".getBytes());
		tool.performClick();
		app.idle();
		assertEquals("动画资源错误", app.toast());
		assertNull(app.top().topDialog());
		// With the file gone, the tool counts as not yet downloaded.
		assertTrue(zip.delete());
		tool.performClick();
		assertEquals("动画资源还没下载完", app.toast());
	}

	@Test
	public void aCameraSomeoneWatchesIsRefusedAndAnOfflineOneFailsToPlay() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// Two viewers already on the camera make the server refuse this one.
		Store.get().cameraViewers.put("一号大棚", 2);
		openBubble(app, 0);
		app.waitForPage(FruitDetails.class);
		app.click(R.id.watchBttn);
		app.waitFor(() -> app.top().topDialog() instanceof VideoDialog);
		assertEquals("一号大棚正在被其他用户观看，请稍候", app.text(R.id.message));
		// positive puts the user on the waiting list, stored under key 1, and closes the dialog;
		// leaving the page clears the waiting list.
		app.click(R.id.positive);
		app.waitFor(() -> "一号大棚".equals(Store.get().cameraWaiting.get(1)));
		assertNull(app.top().topDialog());
		app.click(R.id.closeBttn);
		app.waitFor(() -> Store.get().cameraWaiting.isEmpty());

		app.click(R.id.watchBttn);
		app.waitFor(() -> app.top().topDialog() instanceof VideoDialog);
		// negative only closes the dialog; settle lets any pending requests finish before the
		// viewer count is checked unchanged at 2.
		app.click(R.id.negative);
		assertTrue(app.top() instanceof FruitDetails);
		app.settle();
		assertEquals(Integer.valueOf(2), Store.get().cameraViewers.get("一号大棚"));

		// a product filmed by the orchard camera, which is offline in the camera cloud
		Store.byId(Store.get().goods, 2).camName = "果园";
		app.click(R.id.closeBttn);
		ListView grid = MarketJobsTest.market(app);
		app.row(grid, 1).findViewById(R.id.itemLayoutR).performClick();
		MarketJobsTest.details(app, "有机菜心").findViewById(R.id.applySee).performClick();
		app.waitFor(() -> "播放失败".equals(app.toast()));
		assertTrue(app.top() instanceof VideoPage);
	}

	@Test
	public void aSoldOutRowCannotBeChosenAndNothingChosenCannotSettle() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		// Plan 2's stock of 5 is less than the cart's 10㎡, so its row is marked sold out.
		Store.get().plans.get(2).stock = 5;
		seedTab(app);
		ListView cart = seedCart(app, 1);
		assertEquals("水果黄瓜(已售罄)", text(app.row(cart, 0), R.id.title));
		app.row(cart, 0).findViewById(R.id.selected).performClick();
		// Selecting a sold-out row is refused, so nothing is chosen and settling gives the
		// choose-seeds toast.
		assertFalse(app.row(cart, 0).findViewById(R.id.selected).isSelected());
		app.click(R.id.seedSettle);
		assertEquals("请选择种子", app.toast());
	}

	@Test
	public void buyingNeedsAnAddressTheAgreementAndATradePassword() {
		// The poor user has neither an address nor a trade password.
		AppDriver app = AppDriver.startAs(Store.POOR_PHONE);
		openDirectSeeding(app);
		app.click(R.id.seedCommit);
		assertEquals("请填写收货地址", app.toast());

		// the user without a trade password gets the seed user's address
		Store.get().addresses.get(0).userid = Store.get().user(Store.POOR_PHONE).id;
		app.click(R.id.clickAddress);
		pickAddress(app);
		app.waitForPage(DirectSeeding.class);

		// The agreement starts ticked; the first click unticks it for the refusal, the second
		// ticks it again.
		app.click(R.id.agreeImag);
		app.click(R.id.seedCommit);
		assertEquals("请同意种植协议", app.toast());
		app.click(R.id.agreeImag);
		app.click(R.id.seedCommit);
		// With no trade password set, the commit offers to set one instead of asking for it.
		app.waitFor(() -> app.top().topDialog() instanceof ConfirmDialog);
		assertEquals("设置交易密码", app.text(R.id.message));
		app.click(R.id.positive);
		assertTrue(app.top() instanceof SetPassword);
	}

	@Test
	public void thePaymentChecksTheTradePasswordAndTheBalance() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		openDirectSeeding(app);
		// SubmitDialog's own checks, which every payment and withdrawal shares
		app.click(R.id.seedCommit);
		app.waitFor(() -> app.top().topDialog() instanceof SubmitDialog);
		app.click(R.id.positive);
		// The dialog checks in order: empty password, then length ("12345" has five digits), then
		// the server's check of "111111".
		assertEquals("填写交易密码", app.toast());
		app.type(R.id.password, "12345");
		app.click(R.id.positive);
		assertEquals("填写六位交易密码", app.toast());
		app.type(R.id.password, "111111");
		app.click(R.id.positive);
		app.waitFor(() -> "交易密码错误".equals(app.toast()));

		FarmSeedJobsTest.pickSeedCoupon(app);
		Store.User u = Store.get().user(Store.SEED_PHONE);
		// A balance of 10 is below the 20 due with the coupon, so the payment is refused with a
		// top-up offer and nothing is charged or ordered.
		u.balance = 10;
		app.pay(R.id.seedCommit, Store.SEED_TRADE_PASSWORD);
		app.waitFor(() -> app.top().topDialog() instanceof RechargeDialog);
		assertEquals("余额不足，是否充值?", app.text(R.id.message));
		assertEquals(10, u.balance, 0.001);
		assertEquals(1, Store.get().seedOrders.size());
		app.click(R.id.positive);
		assertTrue(app.top() instanceof InputAccount);

		// after the top-up the page loads again without the coupon, and the order goes without it
		PayTask.setNextResult("9000");
		app.type(R.id.inputAccount, "100");
		app.click(R.id.inputCommit);
		app.waitFor(() -> app.view(R.id.message) != null);
		app.advance(2000);
		app.waitFor(() -> app.top() instanceof DirectSeeding && app.text(R.id.payable).equals("应付款:¥25"));
		FarmSeedJobsTest.paySuccessfully(app);
		// 10 + 100 topped up − 25 paid = 85, and the coupon stays unused.
		assertEquals(85, u.balance, 0.001);
		assertFalse(Store.get().coupons.stream().anyMatch(c -> c.kind == 2 && c.used));
	}

	@Test
	public void theCartCheckoutNeedsTheAgreementAndEnoughBalance() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		seedTab(app);
		ListView cart = seedCart(app, 1);
		app.row(cart, 0).findViewById(R.id.selected).performClick();
		app.click(R.id.seedSettle);
		app.waitForPage(SeedSettle.class);
		// The commit button is enabled only after the page has loaded, so the test waits for it.
		app.waitFor(() -> app.view(R.id.seedCommit).isEnabled());
		app.click(R.id.agreeImag);
		app.click(R.id.seedCommit);
		assertEquals("请同意种植协议", app.toast());
		app.click(R.id.agreeImag);

		// A balance of 10 is below the 68 due, so the cart and orders stay as they were.
		Store.get().user(Store.SEED_PHONE).balance = 10;
		app.pay(R.id.seedCommit, Store.SEED_TRADE_PASSWORD);
		app.waitFor(() -> app.top().topDialog() instanceof RechargeDialog);
		assertEquals(1, Store.get().seedCarts.size());
		assertEquals(1, Store.get().seedOrders.size());
		app.click(R.id.positive);
		assertTrue(app.top() instanceof InputAccount);
	}

	@Test
	public void anExpiredLoginSendsTheCartToLogin() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		seedTab(app);
		// A second server-side login for the same user leaves the app's token expired, so the next
		// request sends the app to login and clears its token.
		Store.get().login(Store.SEED_PHONE, Store.SEED_PASSWORD);
		app.click(R.id.shopcarButton);
		app.waitForPage(UsrLogin.class);
		assertNull(app.app().getUserToken());
	}

	@Test
	public void anAddressEditedInThePickerDoesNotReplaceThePickedOne() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);
		Store store = Store.get();
		// A second, non-default address for the seed user, so the picker lists two.
		store.addAddress(store.user(Store.SEED_PHONE), "李四", "13700137000", "广东省", "广州市", "天河区", "科技园2号", false);
		openDirectSeeding(app);
		assertEquals("姓名:小田", app.text(R.id.nameText));
		app.click(R.id.clickAddress);
		app.waitForPage(ReceiveAddress.class);
		ListView list = (ListView) app.view(R.id.addrlist);
		app.waitFor(() -> list.getCount() == 2);
		// The two rows may come in either order, so the edited row is found by its name.
		int other = text(app.row(list, 0), R.id.ra_name).equals("姓名：李四") ? 0 : 1;
		app.row(list, other).findViewById(R.id.edit).performClick();
		app.waitForPage(ModifyAddress.class);
		app.type(R.id.details, "科技园3号");
		app.click(R.id.commit);
		app.waitFor(() -> app.top() instanceof ReceiveAddress);
		// Backing out of the picker without a pick keeps the address DirectSeeding already showed.
		app.back();
		app.waitForPage(DirectSeeding.class);
		assertEquals("姓名:小田", app.text(R.id.nameText));
	}

	/** Buy now on the seed tab's first plan, its smallest area (5㎡ of lettuce, 25 元). */
	static void openDirectSeeding(AppDriver app) {
		seedTab(app);
		app.click(R.id.growmenu);
		app.click(R.id.okeyButton);
		app.waitForPage(DirectSeeding.class);
		// The page's payable text is the sign that the plan and price have loaded.
		app.waitFor(() -> app.text(R.id.payable).equals("应付款:¥25"));
	}
}
