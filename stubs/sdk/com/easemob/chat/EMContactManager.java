package com.easemob.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the chat service's contact manager: a fixed in-memory roster (one Latin, one digit and
 * one Chinese name, so every index-letter rule of a contact list is met).
 */
public class EMContactManager {
	private static EMContactManager instance;

	private final List<String> contacts = new ArrayList<String>(Arrays.asList("tianyuan", "8888", "张三"));

	public static synchronized EMContactManager getInstance() {
		if (instance == null) {
			instance = new EMContactManager();
		}
		return instance;
	}

	public List<String> getContactUserNames() {
		return new ArrayList<String>(contacts);
	}
}
