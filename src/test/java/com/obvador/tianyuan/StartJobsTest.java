package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvador.tianyuan.object.Constants;
import com.obvador.tianyuan.pages.MainDefault;
import com.obvador.tianyuan.pages.MainMarket;
import com.obvador.tianyuan.pages.MainMember;
import com.obvador.tianyuan.pages.SeedSelect;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import apistub.Store;

/** Opening the app (the four tabs fill from the server) and the crash report's capture and upload. */
public class StartJobsTest extends AppTestCase {

	@Test
	public void theTabsFillFromTheServerAndTheMenuSwitchesThem() {
		AppDriver app = AppDriver.startAs(Store.SEED_PHONE);

		// home: the farm's name, the owner and one item per crop
		app.waitFor(() -> text(app, R.id.homeTitle).equals("小田的农场"));
		ViewGroup crops = (ViewGroup) in(app, R.id.homeLayout);
		app.waitFor(() -> crops.getChildCount() == 2);
		assertEquals("有机生菜", AppDriver.text(crops.getChildAt(0), R.id.title));
		assertEquals("小田", text(app, R.id.master));

		// market: five goods of the located province, in rows of 2, 2 and 1 after the banner header
		app.click(R.id.menu_sc);
		assertTrue(app.top() instanceof MainMarket);
		ListView goods = (ListView) in(app, R.id.listView);
		app.waitFor(() -> goods.getCount() == 4);

		// seed: one page per plan on sale
		app.click(R.id.menu_sq);
		assertTrue(app.top() instanceof SeedSelect);
		ViewGroup plans = (ViewGroup) in(app, R.id.seedpage);
		app.waitFor(() -> plans.getChildCount() == 4);

		// me: balance, points, the red dot of unread messages
		app.click(R.id.menu_wd);
		assertTrue(app.top() instanceof MainMember);
		app.waitFor(() -> text(app, R.id.accountText).equals("500.00"));
		assertEquals("120", text(app, R.id.scoreText));
		assertEquals(View.VISIBLE, in(app, R.id.messageRead).getVisibility());

		app.click(R.id.menu_sy);
		assertTrue(app.top() instanceof MainDefault);
		// the server's version equals the app's: no update is offered
		assertNull(app.stackTop().topDialog());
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
		return AppDriver.text(in(app, id));
	}
}
