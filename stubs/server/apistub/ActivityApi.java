package apistub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller Activity (the activities and games page): banners that open web
 * pages and game rows, whose URLs the app extends with the user's id and token.
 */
public class ActivityApi {
	final Store store;

	public ActivityApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Activity", "index", this::index);
	}

	JSONObject index(Request q) throws Exception {
		JSONArray banners = new JSONArray();
		banners.put(new JSONObject().put("id", 1).put("img", Store.img("activity-banner1")).put("name", "春季种植节")
				.put("url", Store.web("activity1")));
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("title", "开心摘菜").put("describe", "摘得越多，积分越多")
				.put("img", Store.img("game1")).put("url", Store.web("game1") + "?game=1"));
		list.put(new JSONObject().put("title", "幸运转盘").put("describe", "每天三次机会")
				.put("img", Store.img("game2")).put("url", Store.web("game2") + "?game=2"));
		return Router.ok("").put("data", new JSONObject().put("banners", banners).put("list", list));
	}
}
