package apistub;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller seed (the seed plans on sale). A plan offers only the areas (unit, ㎡)
 * its stock still covers: none left means sold out.
 */
public class SeedApi {
	final Store store;

	public SeedApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("seed", "index", this::index);
		r.on("seed", "detail", this::detail);
	}

	/**
	 * SeedSelect: data = banners, the plans on sale, and the user's seed cart (count, ids). days counts
	 * to the sowing date: positive still to come, negative already sown.
	 */
	JSONObject index(Request q) throws Exception {
		Store.User u = q.optUser();
		List<Integer> cart = u == null ? List.of() : store.seedCartPlans(u);
		JSONArray list = new JSONArray();
		for (Store.Plan p : store.plans)
			list.put(new JSONObject().put("state", p.state).put("id", p.id)
					.put("days", ChronoUnit.DAYS.between(LocalDate.now(), p.plantdate)).put("salename", p.salename)
					.put("plantdate", p.plantdate.toString()).put("matureperiod", p.matureperiod)
					.put("plantprice", Store.money(p.price)).put("minoutput", Store.money(p.minoutput))
					.put("maxouput", Store.money(p.maxoutput)).put("defalutpic", p.pic).put("buycount", p.buycount)
					.put("tishi", p.tishi).put("zhouqiname", p.zhouqiname).put("unit", units(p)));
		JSONObject data = new JSONObject().put("count", cart.size()).put("banners", ShopApi.banners(store.seedBanners))
				.put("ids", new JSONArray(cart)).put("list", list);
		return Router.ok("").put("data", data);
	}

	/**
	 * SeedDetails: one plan (id), read whether or not the call succeeds; count and ids are the
	 * user's seed cart. qi are the growth stages, state the stage the plan is in.
	 */
	JSONObject detail(Request q) throws Exception {
		Store.User u = q.optUser();
		Store.Plan p = plan(store, q.integer("id", 0));
		List<Integer> cart = u == null ? List.of() : store.seedCartPlans(u);
		int days = p.weeks * 7;
		JSONArray tools = new JSONArray();
		for (int id : p.tools) {
			Store.ToolKind t = Store.byId(store.tools, id);
			tools.put(new JSONObject().put("toolname", t.name).put("pic", t.pic));
		}
		JSONArray qi = new JSONArray();
		String[] stages = { "播种期", "幼苗期", "生长期", "收获期" };
		int[] stageDays = { 1, 8, days / 2, days };
		for (int i = 0; i < stages.length; i++)
			qi.put(new JSONObject().put("momentname", stages[i]).put("momentday", "第" + stageDays[i] + "天"));
		JSONObject data = new JSONObject().put("salename", p.salename).put("matureperiod", String.valueOf(days))
				.put("plantdate", p.plantdate.toString()).put("unitmin", p.units[0])
				.put("minoutput", (int) p.minoutput).put("maxouput", (int) p.maxoutput)
				.put("plantprice", Store.money(p.price)).put("marketprice", Store.money(p.price * 2))
				.put("extraexplain", p.salename + "由田园农场代种，全程有机种植，成熟后配送到家。")
				.put("state", p.zhouqiname.isEmpty() ? "播种期" : p.zhouqiname).put("count", cart.size())
				.put("days", ChronoUnit.DAYS.between(LocalDate.now(), p.plantdate))
				.put("planexplain", Store.web("plan" + p.id)).put("seeddetailexplain", "工具由农场提供")
				.put("bottom", "种植期间可随时查看农场视频").put("fee_description", "土地费已含在种植价格中")
				.put("unit", units(p)).put("ids", new JSONArray(cart)).put("tool", tools).put("qi", qi);
		return Router.ok("").put("data", data);
	}

	static Store.Plan plan(Store store, int id) {
		Store.Plan p = Store.byId(store.plans, id);
		if (p == null)
			throw new ApiError(1, "该种植计划不存在");
		return p;
	}

	/** The areas (㎡) of a plan that its stock still covers. */
	static JSONArray units(Store.Plan p) {
		JSONArray list = new JSONArray();
		for (int unit : p.units)
			if (unit <= p.stock)
				list.put(unit);
		return list;
	}
}
