package com.dongsys;

import android.content.Context;
import android.content.SharedPreferences;

import com.dongsys.chat.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the camera vendor library's global state: the application context, the chat user
 * (kept in the library's preferences once init has given it a context) and the chat contact list.
 */
public class GlobalValues {
	private static final String PREFS = "com.dongsys.GlobalValues";

	private static GlobalValues instance;

	private Context context;
	private User user = new User();
	private Map<String, User> contactList = new HashMap<String, User>();

	public static synchronized GlobalValues getInstance() {
		if (instance == null) {
			instance = new GlobalValues();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		SharedPreferences sp = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (user.getUsername() == null) {
			user.setUsername(sp.getString("username", null));
			user.setPassword(sp.getString("password", null));
		}
	}

	public User getUser() {
		return user;
	}

	public void saveUser() {
		if (context == null) {
			return;
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("username", user.getUsername())
				.putString("password", user.getPassword())
				.apply();
	}

	public Map<String, User> getContactList() {
		return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList == null ? new HashMap<String, User>() : contactList;
	}
}
