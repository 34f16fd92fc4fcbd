package com.easemob;

/**
 * Stand-in for the chat service's callback. The stand-in service calls it on a background thread,
 * as the real service answers from its network thread.
 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
