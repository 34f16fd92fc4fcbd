package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the location service's client. start() delivers one fix to the registered listener on
 * the main thread, unless stop() comes first. The fix is a network fix in 广东省 广州市 unless a test
 * has called setFix.
 */
public class LocationClient {
	private static volatile BDLocation fix;

	private BDLocationListener listener;
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	/** Test hook: the fix start() delivers from now on; null restores the default one. */
	public static void setFix(BDLocation location) {
		fix = location;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		final BDLocation location = fix != null ? fix : new BDLocation();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (started && listener != null) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	public String getVersion() {
		return "stand-in";
	}
}
