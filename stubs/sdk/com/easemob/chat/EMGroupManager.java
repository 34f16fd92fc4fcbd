package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat service's group manager: the service's groups are an in-memory list, and
 * nothing is stored on the device.
 */
public class EMGroupManager {
	private static EMGroupManager instance;

	private final List<String> groups = new ArrayList<String>();

	private EMGroupManager() {
		groups.add("田园交流群");
	}

	public static synchronized EMGroupManager getInstance() {
		if (instance == null) {
			instance = new EMGroupManager();
		}
		return instance;
	}

	/** No group is stored on this device, so there is nothing to load. */
	public void loadAllGroups() {
	}

	public synchronized List<String> getGroupsFromServer() {
		return new ArrayList<String>(groups);
	}
}
