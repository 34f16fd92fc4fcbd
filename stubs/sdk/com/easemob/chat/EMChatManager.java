package com.easemob.chat;

import com.easemob.EMCallBack;

/**
 * Stand-in for the chat service's session manager: an in-memory chat service. Any non-empty
 * user/password pair logs in; the answer comes on a background thread.
 */
public class EMChatManager {
	private static final int ERROR_INVALID_USER = 1;

	private static EMChatManager instance;

	public static synchronized EMChatManager getInstance() {
		if (instance == null) {
			instance = new EMChatManager();
		}
		return instance;
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (username == null || username.length() == 0 || password == null || password.length() == 0) {
					callback.onError(ERROR_INVALID_USER, "用户名或密码不能为空");
					return;
				}
				callback.onSuccess();
			}
		}).start();
	}

	/** No conversation is stored on this device, so there is nothing to load. */
	public void loadAllConversations() {
	}
}
