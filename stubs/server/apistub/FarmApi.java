package apistub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller farm (the user's own farm: FarmDefault's crop pages and FruitDetails).
 */
public class FarmApi {
	final Store store;

	public FarmApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("farm", "index", this::index);
		r.on("farm", "detail", this::detail);
	}

	/**
	 * FarmDefault: the banner and one page per crop of the user (Userid). havedone 1 = growing, 0 =
	 * bought and waiting to be sown; span is "grown/total" weeks.
	 */
	JSONObject index(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray foodlist = new JSONArray();
		for (Store.Planting p : store.plantingsOf(u)) {
			Store.Plan plan = Store.byId(store.plans, p.planid);
			foodlist.put(new JSONObject().put("planid", plan.id).put("salename", plan.salename)
					.put("defalutpic", plan.pic).put("span", p.grownWeeks + "/" + plan.weeks)
					.put("plantdate", plan.plantdate.toString()).put("planexplain", Store.web("guide" + plan.id))
					.put("havedone", p.planted ? 1 : 0).put("title", plan.salename + "等待播种")
					.put("content", "将于" + plan.plantdate + "播种，种植面积" + p.area + "㎡")
					.put("eachimg", Store.img("farm" + plan.id)));
		}
		return Router.ok("").put("farmname", u.farmname).put("bannerid", 1).put("bannerimg", Store.img("farm-banner"))
				.put("bannerurl", Store.web("farm-banner")).put("tmpoutside", "26℃").put("tmpinside", "30℃")
				.put("backimg", Store.img("farm-empty")).put("nontitle", "农场还空着")
				.put("noncontent", "去种子页认领一块地吧").put("foodlist", foodlist);
	}

	/**
	 * FruitDetails: one growing crop (planid) of the user: area, yield, dates, a picture per week
	 * grown and the tools (kindid = the ToolKind whose animation main/fortool names t+kindid).
	 */
	JSONObject detail(Request q) throws Exception {
		Store.User u = q.user();
		Store.Planting p = growing(store, u, q.integer("planid", 0));
		Store.Plan plan = Store.byId(store.plans, p.planid);
		JSONArray imglist = new JSONArray();
		for (int week = 1; week <= Math.max(p.grownWeeks, 1); week++)
			imglist.put(new JSONObject().put("id", week).put("seedplanid", plan.id)
					.put("smallpicurl", Store.img("grow" + plan.id + "-" + week))
					.put("bigpicurl", Store.img("grow" + plan.id + "-" + week + "-big")).put("title", "第" + week + "周")
					.put("content", plan.salename + "生长第" + week + "周，长势良好"));
		JSONArray toollist = new JSONArray();
		for (int id : plan.tools) {
			Store.ToolKind t = Store.byId(store.tools, id);
			toollist.put(new JSONObject().put("kindid", t.id).put("thename", t.name).put("pic", t.pic));
		}
		return Router.ok("").put("plantarea", String.valueOf(p.area))
				.put("plantaccount", Math.round(p.area * plan.minoutput) + "~" + Math.round(p.area * plan.maxoutput))
				.put("buytime", p.buytime.toString()).put("getintime", plan.plantdate.plusWeeks(plan.weeks).toString())
				.put("howtowork", Store.web("howtowork" + plan.id)).put("toolexplain", "点击工具看农场怎么照料")
				.put("imglist", imglist).put("toollist", toollist);
	}

	/** The user's growing crop of a plan; none gives error 1. */
	static Store.Planting growing(Store store, Store.User u, int planid) {
		for (Store.Planting p : store.plantingsOf(u))
			if (p.planid == planid && p.planted)
				return p;
		throw new ApiError(1, "您还没有种植该作物");
	}
}
