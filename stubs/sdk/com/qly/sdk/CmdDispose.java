package com.qly.sdk;

import a.b.Result;

import android.os.Handler;
import android.os.Looper;

import com.dongsys.chat.domain.User;

import d.c.RegistRet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the camera cloud SDK's command channel: an in-memory camera cloud. It holds one tree of
 * groups and cameras, served behind one relay address, and answers each command through the
 * CmdHandleListener set at the time the answer arrives, posted to the main thread as a network reply
 * would be.
 *
 * Any non-empty user/password pair logs in (the app gets them from its own server and the cloud has no
 * account list of its own to check them against); an empty one is refused. Tree, for every account:
 *   g01 "田园农场": c0101 "一号大棚", c0102 "二号大棚" (online), c0103 "果园" (offline), c0104 "鱼塘" (online, service expired)
 *   g02 "备用基地": c0201 "仓库" (offline)
 * Offline or expired cameras give no camera info and cannot be played live.
 */
public class CmdDispose {
	private static final String RELAY_IP = "127.0.0.1";
	private static final int RELAY_PORT = 9100;

	private static CmdDispose instance;

	private final LinkedHashMap<String, NodeInfo> groups = new LinkedHashMap<String, NodeInfo>();
	private final LinkedHashMap<String, LinkedList<NodeInfo>> cameras = new LinkedHashMap<String, LinkedList<NodeInfo>>();
	private final Set<String> playbackIds = new HashSet<String>();
	private final List<String> ptzLog = new ArrayList<String>();
	private CmdHandleListener listener;
	private String loginUser;
	private int nextCmdId = 1;

	private CmdDispose() {
		addGroup("g01", "田园农场");
		addCamera("g01", "c0101", "一号大棚", true, false);
		addCamera("g01", "c0102", "二号大棚", true, false);
		addCamera("g01", "c0103", "果园", false, false);
		addCamera("g01", "c0104", "鱼塘", true, true);
		addGroup("g02", "备用基地");
		addCamera("g02", "c0201", "仓库", false, false);
	}

	public static synchronized CmdDispose getInstance() {
		if (instance == null) {
			instance = new CmdDispose();
		}
		return instance;
	}

	/** Test hook: drops the session, the listener and the command log. */
	public static synchronized void reset() {
		instance = null;
	}

	/** Test hook: whether a user is logged in. */
	public static boolean isLoggedIn() {
		return getInstance().loginUser != null;
	}

	/** Test hook: the PTZ commands the cameras received, each "nodeId:cmd". */
	public static List<String> getPtzLog() {
		return new ArrayList<String>(getInstance().ptzLog);
	}

	public void setCmdHandleListener(CmdHandleListener listener) {
		this.listener = listener;
	}

	public void userLogin(String user, String psw) {
		if (user == null || user.length() == 0 || psw == null || psw.length() == 0) {
			loginUser = null;
			replyLogin(0, new LinkedList<NodeInfo>(), "用户名或密码错误");
			return;
		}
		loginUser = user;
		LinkedList<NodeInfo> nodes = new LinkedList<NodeInfo>();
		for (NodeInfo group : groups.values()) {
			nodes.add(group.copy());
		}
		replyLogin(1, nodes, "");
	}

	public void userLogout() {
		loginUser = null;
		playbackIds.clear();
	}

	public int getCameraList(String nodeId) {
		final int nCmdId = nextCmdId++;
		final LinkedList<NodeInfo> nodes = new LinkedList<NodeInfo>();
		final int nRet;
		final String sError;
		if (loginUser == null) {
			nRet = 0;
			sError = "未登录";
		} else if (!cameras.containsKey(nodeId)) {
			nRet = 0;
			sError = "节点不存在";
		} else {
			for (NodeInfo camera : cameras.get(nodeId)) {
				NodeInfo node = camera.copy();
				node.setnCmdId(nCmdId);
				nodes.add(node);
			}
			nRet = 1;
			sError = "";
		}
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.onGetCameraListRet(nRet, nodes, sError);
			}
		});
		return nCmdId;
	}

	public void getAllCameraList() {
		final HashMap<String, LinkedList<NodeInfo>> map = new HashMap<String, LinkedList<NodeInfo>>();
		final int nRet;
		final String sError;
		if (loginUser == null) {
			nRet = 0;
			sError = "未登录";
		} else {
			for (String groupId : cameras.keySet()) {
				LinkedList<NodeInfo> nodes = new LinkedList<NodeInfo>();
				for (NodeInfo camera : cameras.get(groupId)) {
					nodes.add(camera.copy());
				}
				map.put(groupId, nodes);
			}
			nRet = 1;
			sError = "";
		}
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.onGetAllCameraListRet(nRet, map, sError);
			}
		});
	}

	public void getCameraInfo(String cameraId) {
		NodeInfo camera = findCamera(cameraId);
		String why = refusal(camera);
		if (why == null && !camera.bIsAlive)
			why = "摄像头不在线";
		final int nRet = why == null ? 1 : 0;
		final CameraInfo info = why == null ? new CameraInfo(RELAY_IP, RELAY_PORT) : null;
		final String sError = why == null ? "" : why;
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.onCameraInfoRet(nRet, info, sError);
			}
		});
	}

	/** Why a camera's stream can't be had (not logged in, no such camera, service expired), or null. */
	private String refusal(NodeInfo camera) {
		if (loginUser == null)
			return "未登录";
		if (camera == null)
			return "摄像头不存在";
		if (camera.bExpired)
			return "服务已到期";
		return null;
	}

	/** Recordings are kept in the cloud, so an offline camera can be played back too. */
	public void playback(String nodeId, String start, String end) {
		String why = refusal(findCamera(nodeId));
		if (why == null && (start == null || start.trim().length() == 0 || end == null || end.trim().length() == 0))
			why = "回放时间段无效";
		PlaybackInfo playback = null;
		if (why == null) {
			String playbackId = "pb" + nextCmdId++ + "-" + nodeId;
			playbackIds.add(playbackId);
			playback = new PlaybackInfo(RELAY_IP, RELAY_PORT, playbackId);
		}
		final int nRet = why == null ? 1 : 0;
		final PlaybackInfo info = playback;
		final String sError = why == null ? "" : why;
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.onPlaybackRet(nRet, info, sError);
			}
		});
	}

	/** Registers the logged-in user with the chat service; answers a what == 400 Result. */
	public void regist() {
		final Result result;
		if (loginUser == null) {
			result = new Result(0, 400, null);
		} else {
			result = new Result(1, 400, new RegistRet());
		}
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.handleResult(result);
			}
		});
	}

	/** Answers a what == 402 Result with one User per name; the cloud keeps no profiles, so nick is the name. */
	public void getUserNickAndHead(List<String> userNames) {
		final Result result;
		if (loginUser == null) {
			result = new Result(0, 402, null);
		} else {
			List<User> users = new ArrayList<User>();
			for (String name : userNames) {
				User user = new User();
				user.setUsername(name);
				user.setNick(name);
				user.setHead("");
				users.add(user);
			}
			result = new Result(1, 402, users);
		}
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.handleResult(result);
			}
		});
	}

	// the relay serves live streams of online, paid-up cameras and the recordings it prepared
	boolean canPlay(String ip, int port, String id, boolean isPlayback) {
		if (!RELAY_IP.equals(ip) || port != RELAY_PORT) {
			return false;
		}
		if (isPlayback) {
			return playbackIds.contains(id);
		}
		NodeInfo camera = findCamera(id);
		return camera != null && camera.bIsAlive && !camera.bExpired;
	}

	void ptzControl(String nodeId, int cmd) {
		ptzLog.add(nodeId + ":" + cmd);
	}

	private NodeInfo findCamera(String cameraId) {
		for (LinkedList<NodeInfo> list : cameras.values()) {
			for (NodeInfo camera : list) {
				if (camera.sNodeId.equals(cameraId)) {
					return camera;
				}
			}
		}
		return null;
	}

	private void addGroup(String id, String name) {
		NodeInfo group = new NodeInfo();
		group.sNodeId = id;
		group.sNodeName = name;
		group.bHasChild = true;
		groups.put(id, group);
		cameras.put(id, new LinkedList<NodeInfo>());
	}

	private void addCamera(String groupId, String id, String name, boolean alive, boolean expired) {
		NodeInfo camera = new NodeInfo();
		camera.sNodeId = id;
		camera.sNodeName = name;
		camera.sParentId = groupId;
		camera.bHasParent = true;
		camera.nLevel = 1;
		camera.sMediaIP = RELAY_IP;
		camera.nMediaPort = RELAY_PORT;
		camera.bIsAlive = alive;
		camera.bExpired = expired;
		cameras.get(groupId).add(camera);
		NodeInfo group = groups.get(groupId);
		group.nSxtCount++;
		if (alive) {
			group.nAliveCount++;
			group.bIsAlive = true;
		}
	}

	private void replyLogin(final int nRet, final LinkedList<NodeInfo> nodes, final String sError) {
		post(new Reply() {
			public void to(CmdHandleListener l) {
				l.onLoginRet(nRet, nodes, sError);
			}
		});
	}

	private interface Reply {
		void to(CmdHandleListener l);
	}

	private void post(final Reply reply) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CmdHandleListener l = listener;
				if (l != null) {
					reply.to(l);
				}
			}
		});
	}
}
