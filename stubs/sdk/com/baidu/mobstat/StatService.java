package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: it sends nothing, it only records the calls in memory so tests
 * can read them.
 */
public class StatService {
	private static final List<String> events = new ArrayList<String>();
	private static final List<String> pageCalls = new ArrayList<String>();

	public static void onEvent(Context context, String eventId, String label, int acc) {
		synchronized (events) {
			events.add(eventId);
		}
	}

	public static void onResume(Context context) {
		synchronized (pageCalls) {
			pageCalls.add("onResume");
		}
	}

	public static void onPause(Context context) {
		synchronized (pageCalls) {
			pageCalls.add("onPause");
		}
	}

	/** Test hook: the event ids sent, oldest first. */
	public static List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/** Test hook: "onResume"/"onPause" for each page call, oldest first. */
	public static List<String> getPageCalls() {
		synchronized (pageCalls) {
			return new ArrayList<String>(pageCalls);
		}
	}

	/** Test hook: forgets the recorded calls. */
	public static void clear() {
		synchronized (events) {
			events.clear();
		}
		synchronized (pageCalls) {
			pageCalls.clear();
		}
	}
}
