package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.object.Constants;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.pages.MainDefault;
import com.obvador.tianyuan.pages.MainMarket;
import com.obvador.tianyuan.pages.MainMember;
import com.obvador.tianyuan.pages.SeedSelect;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import apistub.Store;

/** J1 (open the app: the four tabs fill from the server) and the crash report's capture and upload. */
public class StartJobsTest extends AppTestCase {

	@Test
	public void theTabsFillFromTheServerAndTheMenuSwitchesThem() {
		AppDriver app = AppDriver.startToHome();
		app.loginAs(Store.SEED_PHONE, Store.SEED_PASSWORD);

		// home: the farm's name, the owner and one item per crop
		app.waitFor(() -> text(app, R.id.homeTitle).equals("小田的农场"));
		ViewGroup crops = (ViewGroup) in(app, R.id.homeLayout);
		app.waitFor(() -> crops.getChildCount() == 2);
		assertEquals("有机生菜", ((TextView) crops.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("樱桃番茄", ((TextView) crops.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("小田", text(app, R.id.master));

		// market: goods two to a row under the banners, the cart count
		app.click(R.id.menu_sc);
		assertTrue(app.top() instanceof MainMarket);
		ListView goods = (ListView) in(app, R.id.listView);
		app.waitFor(() -> goods.getAdapter() != null && goods.getHeaderViewsCount() == 1
				&& goods.getChildCount() > 0);
		// five goods of the located province on the first page: rows of 2, 2 and 1, after the header
		assertEquals(4, goods.getAdapter().getCount());
		View header = goods.getChildAt(0);
		app.waitFor(() -> header.getVisibility() == View.VISIBLE);
		assertEquals(2, ((ViewGroup) header.findViewById(R.id.pagerView)).getChildCount());
		View row = goods.getAdapter().getView(1, null, goods);
		assertEquals("农家土鸡蛋", ((TextView) row.findViewById(R.id.nameTitleL)).getText().toString());
		assertEquals("有机菜心", ((TextView) row.findViewById(R.id.nameTitleR)).getText().toString());
		assertEquals("2", text(app, R.id.basketNumber));

		// seed: one page per plan on sale, the seed cart count
		app.click(R.id.menu_sq);
		assertTrue(app.top() instanceof SeedSelect);
		ViewGroup plans = (ViewGroup) in(app, R.id.seedpage);
		app.waitFor(() -> plans.getChildCount() == 4);
		assertEquals("有机生菜", ((TextView) plans.getChildAt(0).findViewById(R.id.seedName)).getText().toString());
		assertEquals("1", text(app, R.id.shopcarNumber));

		// me: name, balance, points, the red dot of unread messages
		app.click(R.id.menu_wd);
		assertTrue(app.top() instanceof MainMember);
		app.waitFor(() -> text(app, R.id.accountText).equals("500.00"));
		assertEquals("120", text(app, R.id.scoreText));
		assertEquals("小田", text(app, R.id.userName));
		assertEquals(View.VISIBLE, in(app, R.id.messageRead).getVisibility());

		app.click(R.id.menu_sy);
		assertTrue(app.top() instanceof MainDefault);
		// the server's version equals the app's: no update is offered
		assertNull(app.stackTop().topDialog());

		// the start also fetched the province/city list and the tool animations, one archive per tool kind
		app.waitFor(() -> app.app().getAddrArea() != null);
		assertEquals(Store.get().areas.size(), app.app().getAddrArea().size());
		app.waitFor(() -> app.app().getToolAssets() != null);
		List<ToolAsset> tools = app.app().getToolAssets();
		assertEquals(Store.get().tools.size(), tools.size());
		app.waitFor(() -> tools.stream().allMatch(t -> new File(t.zippath).exists()));
		assertTrue(tools.stream().anyMatch(t -> t.kindid.equals("t1")));
	}

	@Test
	public void aCrashIsWrittenAndUploadedOnTheNextStart() throws Exception {
		AppDriver app = AppDriver.startToHome();
		// each test has fresh storage, but Constants made its crash dir once, in the storage of the first test
		Constants.CRASH_DIR = Environment.getExternalStorageDirectory() + "/tianyuan/crash1.0/";
		new File(Constants.CRASH_DIR).mkdirs();

		Thread worker = new Thread(() -> {
			throw new IllegalStateException("stand-in crash");
		});
		worker.start();
		worker.join();
		File[] saved = new File(Constants.CRASH_DIR).listFiles();
		assertEquals(1, saved.length);
		String key = saved[0].getName().replace(".txt", "");
		assertTrue(new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").contains("stand-in crash"));

		// the next start sends it and keeps it as ...upload.txt
		app.app().onCreate();
		app.waitFor(() -> new File(Constants.CRASH_DIR, key + "upload.txt").exists());
		assertFalse(saved[0].exists());
		assertEquals(1, Store.get().errorLogs.size());
		JSONObject report = Store.get().errorLogs.get(0);
		assertEquals(key, report.getString("appkey"));
		assertEquals("android", report.getString("type"));
		assertTrue(report.getString("error").contains("IllegalStateException: stand-in crash"));
	}

	/** A view of the page the group shows (the tabs share ids). */
	private static View in(AppDriver app, int id) {
		return app.top().pageRoot.findViewById(id);
	}

	private static String text(AppDriver app, int id) {
		return ((TextView) in(app, id)).getText().toString();
	}
}
