package apistub;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controllers main (update check, home tab, tool archives, share texts), Share (the
 * shared web page) and AppErrorLog (crash reports).
 */
public class MainApi {
	final Store store;

	public MainApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("main", "versionid", this::versionid);
		r.on("main", "index", this::index);
		r.on("main", "maindata", this::maindata);
		r.on("main", "fortool", this::fortool);
		r.on("main", "shareit", this::shareit);
		r.on("Share", "index", this::sharePage);
		r.on("AppErrorLog", "AddErrorLog", this::addErrorLog);
	}

	/** MainGroup: version and downloadaddress (an update is offered when version > versionCode). */
	JSONObject versionid(Request q) throws Exception {
		return Router.ok("").put("version", store.version).put("downloadaddress", store.apkUrl());
	}

	/**
	 * MainDefault reads every top-level key strictly, even on failure, so all are always sent. Logged
	 * out: no farm name, an empty foodlist (the page then shows its "购买种子" item with tooladdress).
	 */
	JSONObject index(Request q) throws Exception {
		JSONArray foodlist = new JSONArray();
		JSONObject answer = Router.ok("").put("farmname", "").put("bigtext", "").put("smalltext", "")
				.put("tooladdress", Store.img("buyseed")).put("versionfortool", String.valueOf(store.toolVersion))
				.put("foodlist", foodlist);
		Store.User u;
		try {
			u = q.optUser();
		} catch (ApiError e) {
			return e.fill(answer);
		}
		if (u == null)
			return answer;
		List<Store.Planting> plantings = store.plantingsOf(u);
		int growing = 0;
		for (Store.Planting p : plantings) {
			Store.Plan plan = Store.byId(store.plans, p.planid);
			if (p.planted)
				growing++;
			foodlist.put(new JSONObject().put("spanid", plan.id).put("salename", plan.salename)
					.put("defalutpic", plan.pic).put("span", p.grownWeeks + "/" + plan.weeks)
					.put("havedone", p.planted ? 1 : 0).put("smalltitle", plan.salename)
					.put("smallcontent1", p.planted ? "已生长" + p.grownWeeks + "周" : "等待播种")
					.put("smallcontent2", "种植面积" + p.area + "㎡"));
		}
		answer.put("farmname", u.farmname).put("bigtext", u.nickname);
		if (!plantings.isEmpty())
			answer.put("smalltext", "您的农场有" + plantings.size() + "种作物，" + growing + "种正在生长");
		return answer;
	}

	/** MainDefault counts a tap on a home item (kindid = its spanid, 0 for the placeholder). */
	JSONObject maindata(Request q) throws Exception {
		q.optUser();
		store.clicks.merge(q.integer("kindid", 0), 1, Integer::sum);
		return Router.ok("");
	}

	/** ToolLoader: ziptools maps "t"+kindid to the zip of that tool's animation frames. */
	JSONObject fortool(Request q) throws Exception {
		JSONObject zips = new JSONObject();
		for (Store.ToolKind t : store.tools)
			zips.put("t" + t.id, store.toolZip(t));
		return Router.ok("").put("ziptools", zips);
	}

	/** Share texts for a type and id: 1 forum post, 3 seed plan, 7 market goods, others the app itself. */
	JSONObject shareit(Request q) throws Exception {
		Store.User u = q.optUser();
		int type = q.integer("type", 0);
		int id = q.integer("id", 0);
		String title = "田园说";
		String content = "在田园说认领一块地，种自己的菜。";
		Store.Plan plan = Store.byId(store.plans, id);
		Store.Goods goods = Store.byId(store.goods, id);
		ForumApi.Theme theme = Store.byId(store.themes, id);
		if (type == 1 && theme != null) {
			content = theme.content;
		} else if (type == 3 && plan != null) {
			title = plan.salename + "种植服务";
			content = "我在田园说种" + plan.salename + "，" + Store.money(plan.price) + "元/㎡，一起来种吧。";
		} else if (type == 7 && goods != null) {
			title = goods.name;
			content = goods.name + "，只要" + Store.money(goods.price) + "元。";
		}
		store.shares.add(new JSONObject().put("type", type).put("id", id).put("userid", u == null ? 0 : u.id));
		return Router.ok("").put("title", title).put("content", content)
				.put("url", "http://www.share.example/apisecond.php?c=Share&a=index&type=" + type + "&id=" + id);
	}

	/** The shared web page (also "关于田园说" in MainMember). */
	String sharePage(Request q) {
		return Assets.html("田园说", "认领一块地，种自己的菜。");
	}

	/** CrashReporter: appkey, type, version, error; the answer is not read. */
	JSONObject addErrorLog(Request q) throws Exception {
		store.errorLogs.add(q.params);
		return Router.ok("");
	}
}
