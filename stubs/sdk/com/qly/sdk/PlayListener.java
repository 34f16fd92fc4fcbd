package com.qly.sdk;

/**
 * Stand-in for the camera player's listener. MyPlayView reports on the main thread whether a play
 * request started; onPlayMalv would carry the stream's bit rate.
 */
public interface PlayListener {
	void OnPlaySuccess();

	void OnPlayFailed();

	void onPlayMalv(long malv);
}
