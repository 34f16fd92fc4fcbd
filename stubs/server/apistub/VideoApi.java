package apistub;

import org.json.JSONObject;

/**
 * Stand-in for the controller videoit (watching the farm camera of a growing crop). Each plan is
 * filmed by a camera of the group "田园农场" in the camera cloud (com.qly.sdk.CmdDispose's tree), and a
 * camera has one viewer at a time: requireit grants it (canuseornot 1 with the cloud login, the group
 * and the camera) or refuses while someone else watches (canuseornot 0); quitnotify frees it.
 */
public class VideoApi {
	static final String GROUP = "田园农场";
	static final String[] CAMERAS = { "一号大棚", "二号大棚", "果园" };
	static final String CLOUD_USER = "tianyuan";
	static final String CLOUD_PASSWORD = "farmcam2015";

	final Store store;

	public VideoApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("videoit", "requireit", this::requireit);
		r.on("videoit", "notify", this::notify);
		r.on("videoit", "successnotify", this::successnotify);
		r.on("videoit", "quitnotify", this::quitnotify);
	}

	/** The camera that films a plan, null for no plan (VideoPage opened from the market sends 0). */
	static String camera(Store store, int planid) {
		Store.Plan plan = Store.byId(store.plans, planid);
		return plan == null ? null : CAMERAS[(plan.id - 1) % CAMERAS.length];
	}

	JSONObject requireit(Request q) throws Exception {
		Store.User u = q.user();
		int planid = q.integer("planid", 0);
		FarmApi.growing(store, u, planid);
		String camera = camera(store, planid);
		Integer viewer = store.cameraViewers.get(camera);
		JSONObject answer = Router.ok("");
		if (viewer != null && viewer != u.id)
			return answer.put("canuseornot", 0).put("returntext", camera + "正在被其他用户观看，请稍候")
					.put("avid", "").put("username", "").put("password", "").put("bigtitle", "");
		store.cameraViewers.put(camera, u.id);
		store.cameraWaiting.remove(u.id);
		return answer.put("canuseornot", 1).put("returntext", "").put("avid", camera).put("username", CLOUD_USER)
				.put("password", CLOUD_PASSWORD).put("bigtitle", GROUP);
	}

	/** After a refusal: typeid 1 keeps the user waiting for the camera, 0 gives up. */
	JSONObject notify(Request q) throws Exception {
		Store.User u = q.user();
		String camera = camera(store, q.integer("planid", 0));
		if (q.integer("typeid", 0) == 1)
			store.cameraWaiting.put(u.id, camera);
		else
			store.cameraWaiting.remove(u.id);
		boolean free = !store.cameraViewers.containsKey(camera);
		return Router.ok("").put("getit", free ? 1 : 0).put("returntext", free ? "摄像头已空闲" : "请继续等待");
	}

	/** The stream plays: the camera is the user's for the viewing time. */
	JSONObject successnotify(Request q) throws Exception {
		Store.User u = q.user();
		String camera = camera(store, q.integer("planid", 0));
		if (camera != null)
			store.cameraViewers.put(camera, u.id);
		return Router.ok("").put("getit", 1).put("returntext", "每次可观看2分钟");
	}

	/** VideoPage closed: its camera is free again, and the user waits no longer. */
	JSONObject quitnotify(Request q) throws Exception {
		Store.User u = q.user();
		store.cameraWaiting.remove(u.id);
		String camera = camera(store, q.integer("planid", 0));
		Integer viewer = store.cameraViewers.get(camera);
		if (viewer != null && viewer == u.id)
			store.cameraViewers.remove(camera);
		return Router.ok("").put("getit", 1).put("returntext", "");
	}
}
