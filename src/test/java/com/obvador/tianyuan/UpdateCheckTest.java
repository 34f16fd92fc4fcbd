package com.obvador.tianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.ProgressDialog;
import com.obvador.tianyuan.pages.MainGroup;

import org.junit.Test;

import java.io.File;

import apistub.Store;

/** The update check on start, the download and the package check (an equal version: StartJobsTest). */
public class UpdateCheckTest extends AppTestCase {

	@Test
	public void aNewerVersionIsDownloadedWithProgressAndChecked() {
		AppDriver app = startWithNewerVersion();
		app.click(R.id.positive);
		app.waitFor(() -> app.stackTop().topDialog() instanceof ProgressDialog);
		ProgressBar bar = (ProgressBar) app.stackTop().topDialog().findViewById(R.id.progress);
		app.waitFor(() -> bar.getProgress() > 0);
		// the stand-in's bytes are not this app's signed package
		app.waitFor(() -> "安装包校验失败".equals(app.toast()));
		assertNull(app.stackTop().topDialog());
	}

	@Test
	public void cancelClosesTheOffer() {
		AppDriver app = startWithNewerVersion();
		app.click(R.id.negative);
		assertNull(app.stackTop().topDialog());
		app.settle();
		assertNull(app.toast());
	}

	@Test
	public void cancelDownloadStopsTheDownload() {
		AppDriver app = startWithNewerVersion();
		app.click(R.id.positive);
		app.waitFor(() -> app.stackTop().topDialog() instanceof ProgressDialog);
		TextView button = (TextView) app.stackTop().topDialog().findViewById(R.id.button);
		assertEquals("取消下载", button.getText().toString());
		button.performClick();
		assertNull(app.stackTop().topDialog());
		// longer than the whole download takes: it neither completes nor reaches the package check
		app.settle();
		app.settle();
		app.settle();
		assertNull(app.toast());
		File zips = new File(Environment.getExternalStorageDirectory(), "tianyuan/zip");
		assertEquals(0, zips.exists() ? zips.list((dir, name) -> name.endsWith(".apk")).length : 0);
	}

	/** Starts with the server one version ahead and waits for the offer. */
	private static AppDriver startWithNewerVersion() {
		AppDriver app = AppDriver.start(false);
		Store.get().version++;
		app.advance(2500);
		app.waitFor(() -> app.stackTop() instanceof MainGroup && app.stackTop().topDialog() instanceof ConfirmDialog);
		PageDialog offer = app.stackTop().topDialog();
		assertEquals("检测到新版本，是否更新?", ((TextView) offer.findViewById(R.id.message)).getText().toString());
		assertEquals("确定", ((TextView) offer.findViewById(R.id.positive)).getText().toString());
		assertTrue(offer.isShowing());
		return app;
	}
}
