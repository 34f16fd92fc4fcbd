package apistub;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller seed (the seed plans on sale).
 */
public class SeedApi {
	final Store store;

	public SeedApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("seed", "index", this::index);
	}

	/**
	 * SeedSelect: data = banners, the plans on sale, and the user's seed cart (count, ids). days counts
	 * to the sowing date: positive still to come, negative already sown.
	 */
	JSONObject index(Request q) throws Exception {
		Store.User u = q.optUser();
		List<Integer> cart = u == null ? List.of() : store.seedCartPlans(u);
		JSONArray banners = new JSONArray();
		for (Store.Banner b : store.seedBanners)
			banners.put(new JSONObject().put("id", b.id).put("img", b.img).put("name", b.name).put("url", b.url));
		JSONArray list = new JSONArray();
		for (Store.Plan p : store.plans)
			list.put(new JSONObject().put("state", p.state).put("id", p.id)
					.put("days", ChronoUnit.DAYS.between(LocalDate.now(), p.plantdate)).put("salename", p.salename)
					.put("plantdate", p.plantdate.toString()).put("matureperiod", p.matureperiod)
					.put("plantprice", Store.money(p.price)).put("minoutput", Store.money(p.minoutput))
					.put("maxouput", Store.money(p.maxoutput)).put("defalutpic", p.pic).put("buycount", p.buycount)
					.put("tishi", p.tishi).put("zhouqiname", p.zhouqiname).put("unit", new JSONArray(p.units)));
		JSONObject data = new JSONObject().put("count", cart.size()).put("banners", banners)
				.put("ids", new JSONArray(cart)).put("list", list);
		return Router.ok("").put("data", data);
	}
}
