package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the push service's client. init() registers the device once per process under a
 * generated registration id; no message is ever pushed.
 */
public class JPushInterface {
	private static boolean debugMode;
	private static String registrationId;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static synchronized void init(Context context) {
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
		}
	}

	/** The id init() registered, "" before it (as the service answers before registration). */
	public static synchronized String getRegistrationID(Context context) {
		return registrationId == null ? "" : registrationId;
	}
}
