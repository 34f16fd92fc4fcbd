package com.qly.sdk;

/**
 * Stand-in for the camera cloud SDK's camera info: the relay (transpond) address a live stream of
 * the camera is fetched from.
 */
public class CameraInfo {
	private String transpondIP;
	private int transpondPort;

	CameraInfo(String transpondIP, int transpondPort) {
		this.transpondIP = transpondIP;
		this.transpondPort = transpondPort;
	}

	public String getTranspondIP() {
		return transpondIP;
	}

	public int getTranspondPort() {
		return transpondPort;
	}
}
