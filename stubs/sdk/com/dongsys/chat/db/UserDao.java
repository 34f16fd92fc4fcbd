package com.dongsys.chat.db;

import android.content.Context;

import com.dongsys.chat.domain.User;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the camera vendor's chat contact table. The contacts are kept in memory for the
 * process, keyed by user name; saving a list replaces the stored one.
 */
public class UserDao {
	private static final Map<String, User> contacts = new LinkedHashMap<String, User>();

	public UserDao(Context context) {
	}

	public void saveContactList(List<User> contactList) {
		synchronized (contacts) {
			contacts.clear();
			for (User user : contactList) {
				contacts.put(user.getUsername(), user);
			}
		}
	}

	public Map<String, User> getContactList() {
		synchronized (contacts) {
			return new LinkedHashMap<String, User>(contacts);
		}
	}
}
