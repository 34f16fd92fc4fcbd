package com.qly.sdk;

import a.b.Result;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Stand-in for the camera cloud SDK's reply interface. CmdDispose calls the one listener that is set
 * when a reply arrives, on the main thread. nRet 1 means success; otherwise sError says why.
 */
public interface CmdHandleListener {
	void onLoginRet(int nRet, LinkedList lNodeInfos, String sError);

	void onGetCameraListRet(int nRet, LinkedList lNodeInfos, String sError);

	void onGetAllCameraListRet(int nRet, HashMap hashMapNode, String sError);

	void onPlaybackRet(int nRet, PlaybackInfo playbackInfo, String sError);

	void onCameraInfoRet(int nRet, CameraInfo cameraInfo, String sError);

	void handleResult(Result result);
}
