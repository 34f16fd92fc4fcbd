package apistub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controllers Shop (market goods, the province/city list) and Shoporder (the market
 * cart and banners).
 */
public class ShopApi {
	final Store store;

	public ShopApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Shop", "goods_list", this::goodsList);
		r.on("Shop", "get_areas", this::getAreas);
		r.on("Shoporder", "cartsAndBanner", this::cartsAndBanner);
	}

	/**
	 * Page p of list_row goods on sale in the located provinces/city ("" = anywhere); MarketModel
	 * (api.php) also sends sort and sort_type.
	 */
	JSONObject goodsList(Request q) throws Exception {
		String province = q.str("provinces");
		String city = q.str("city");
		List<Store.Goods> list = new ArrayList<>();
		for (Store.Goods g : store.goods)
			if (province.isEmpty() || g.province.isEmpty()
					|| g.province.equals(province) && (g.city.isEmpty() || city.isEmpty() || g.city.equals(city)))
				list.add(g);
		if (q.str("sort").equals("goods_price")) {
			Comparator<Store.Goods> byPrice = Comparator.comparingDouble(g -> g.price);
			list.sort(q.str("sort_type").equals("DESC") ? byPrice.reversed() : byPrice);
		}
		int rows = Math.max(q.integer("list_row", 10), 1);
		int from = (Math.max(q.integer("p", 1), 1) - 1) * rows;
		JSONArray data = new JSONArray();
		for (Store.Goods g : list.subList(Math.min(from, list.size()), Math.min(from + rows, list.size())))
			data.put(new JSONObject().put("id", g.id).put("goods_name", g.name).put("goods_price", Store.money(g.price))
					.put("goods_img_path", g.pic).put("goods_intro", g.intro).put("stock", g.stock)
					.put("coupon", g.coupon).put("goods_mark", g.mark).put("business", g.business)
					.put("maturetime", g.maturetime).put("max_num", g.maxNum).put("is_have", g.standard)
					.put("goods_list_title", g.listTitle));
		return Router.ok("").put("data", data);
	}

	/** AddrLoader: areas = [{name: province, values: [city, ...]}]. */
	JSONObject getAreas(Request q) throws Exception {
		JSONArray areas = new JSONArray();
		for (Store.Area a : store.areas)
			areas.put(new JSONObject().put("name", a.province).put("values", new JSONArray(a.cities)));
		return Router.ok("").put("areas", areas);
	}

	/** MainMarket: the market banners and the user's cart count (0 when logged out). */
	JSONObject cartsAndBanner(Request q) throws Exception {
		Store.User u = q.optUser();
		JSONArray banner = new JSONArray();
		for (Store.Banner b : store.marketBanners)
			banner.put(new JSONObject().put("id", b.id).put("img", b.img).put("name", b.name).put("url", b.url));
		return Router.ok("").put("cart_nums", u == null ? 0 : store.cartCount(u)).put("banner", banner);
	}
}
