package com.qly.sdk;

/**
 * Stand-in for the camera cloud SDK's playback info: the relay (transpond) address and the id of a
 * recording the cloud prepared for one camera and time span.
 */
public class PlaybackInfo {
	private String transpondIP;
	private int transpondPort;
	private String playbackId;

	PlaybackInfo(String transpondIP, int transpondPort, String playbackId) {
		this.transpondIP = transpondIP;
		this.transpondPort = transpondPort;
		this.playbackId = playbackId;
	}

	public String getTranspondIP() {
		return transpondIP;
	}

	public int getTranspondPort() {
		return transpondPort;
	}

	public String getPlaybackId() {
		return playbackId;
	}
}
