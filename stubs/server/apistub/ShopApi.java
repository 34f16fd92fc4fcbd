/*
 * Answers the market endpoints from the in-memory Store. The goods list is filtered by province
 * and city, optionally sorted by price and then paged. A detail request increments the goods'
 * views, and the reviews come in pages with their mean star rounded (5 when there are none). Cart
 * lines are added one unit at a time, or set to a quantity between 1 and the stock. Failures are
 * thrown as ApiError, which Router.dispatch turns into the answer.
 */
package apistub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controllers Shop (market goods, their reviews, the province/city list) and Shoporder
 * (the market cart and banners; checkout is in OrderApi).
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
		r.on("Shop", "goods_detail", this::goodsDetail);
		r.on("Shop", "goods_review", this::goodsReview);
		r.on("Shoporder", "addCart", this::addCart);
		r.on("Shoporder", "myCart", this::myCart);
		r.on("Shoporder", "changeNumbers", this::changeNumbers);
		r.on("Shoporder", "removeCart", this::removeCart);
	}

	/** The seeded goods' weights and camera, and two reviews of the eggs by the second user. */
	static void seed(Store s) {
		Store.byId(s.goods, 1).weight = 1.5;
		Store.byId(s.goods, 3).weight = 2;
		Store.byId(s.goods, 7).weight = 5;
		Store.Goods veg = Store.byId(s.goods, 2);
		veg.camGroup = "田园农场";
		veg.camName = "一号大棚";
		Store.User other = s.user(Store.POOR_PHONE);
		addReview(s, other, 1, 5, "鸡蛋很新鲜，包装也好", "2024-05-02 10:12");
		addReview(s, other, 1, 4, "个头小了点", "2024-05-20 18:40");
	}

	static void addReview(Store s, Store.User u, int goodsid, int star, String content, String time) {
		Store.Review r = new Store.Review();
		r.id = Store.nextId(s.reviews);
		r.userid = u.id;
		r.goodsid = goodsid;
		r.star = star;
		r.content = content;
		r.time = time;
		s.reviews.add(r);
	}

	Store.Goods goods(int id) {
		Store.Goods g = Store.byId(store.goods, id);
		if (g == null)
			throw new ApiError(1, "商品不存在");
		return g;
	}

	/** The goods' reviews, the newest first. */
	List<Store.Review> reviewsOf(Store.Goods g) {
		List<Store.Review> list = new ArrayList<>();
		for (Store.Review r : store.reviews)
			if (r.goodsid == g.id)
				list.add(0, r);
		return list;
	}

	static int stars(List<Store.Review> reviews) {
		int sum = 0;
		for (Store.Review r : reviews)
			sum += r.star;
		return reviews.isEmpty() ? 5 : Math.round((float) sum / reviews.size());
	}

	/** VegetableDetails' header: one goods, its pictures and where it is delivered (delivery_app). */
	JSONObject goodsDetail(Request q) throws Exception {
		Store.Goods g = goods(q.integer("goods_id", 0));
		g.views++;
		List<Store.Review> reviews = reviewsOf(g);
		JSONArray imgs = new JSONArray();
		for (int i = 1; i <= 3; i++)
			imgs.put(Store.img("goods" + g.id + "-" + i));
		JSONArray delivery = new JSONArray();
		for (Store.Area a : store.areas)
			if (g.province.isEmpty() || g.province.equals(a.province))
				delivery.put(new JSONObject().put("provinces", a.province)
						.put("city", g.city.isEmpty() ? new JSONArray() : new JSONArray().put(g.city)));
		boolean cam = !g.camName.isEmpty();
		JSONObject data = new JSONObject().put("id", g.id).put("goods_name", g.name)
				.put("goods_weight", g.weight).put("goods_bulk", 1).put("goods_mark", g.mark)
				.put("goods_price", Store.money(g.price)).put("goods_img_path", g.pic).put("goods_intro", g.intro)
				.put("goods_detail", "<p>" + g.intro + "，" + g.standard + "。</p>").put("logistics_plan", "冷链配送")
				.put("stock", g.stock).put("business", g.business).put("sales", g.sales).put("views", g.views)
				.put("review", reviews.size()).put("create_time", "2024-04-01").put("service_note", "由田园发货并提供售后服务")
				.put("max_num", g.maxNum).put("star", stars(reviews)).put("shipment", Store.money(OrderApi.FREIGHT))
				.put("is_cam", cam ? 1 : 0).put("business_name", g.business).put("business_title", g.business)
				.put("business_logo", Store.img("business")).put("business_url", Store.web("business"))
				.put("cam_avid", g.camName).put("cam_bigtitle", g.camGroup)
				.put("cam_username", cam ? "tianyuan" : "").put("cam_password", cam ? "farm2024" : "")
				.put("goods_img_list", imgs).put("delivery_app", delivery);
		return Router.ok("").put("data", data);
	}

	/** Page p of the goods' reviews (list_row a page), with their count and the mean of their stars. */
	JSONObject goodsReview(Request q) throws Exception {
		Store.Goods g = goods(q.integer("goods_id", 0));
		List<Store.Review> reviews = reviewsOf(g);
		int rows = Math.max(q.integer("list_row", 10), 1);
		JSONArray list = new JSONArray();
		for (Store.Review r : Store.page(reviews, q.integer("p", 1), rows)) {
			Store.User u = Store.byId(store.users, r.userid);
			list.put(new JSONObject().put("id", r.id).put("uid", u.id).put("goods_id", String.valueOf(g.id))
					.put("phone", u.phone.substring(0, 3) + "****" + u.phone.substring(7)).put("start", r.star)
					.put("review_content", r.content).put("reply_content", "").put("retime", r.time)
					.put("nickname", u.nickname).put("user_icon", u.picurl));
		}
		JSONObject data = new JSONObject().put("review_num", String.valueOf(reviews.size()))
				.put("review_star", stars(reviews)).put("review_list", list);
		return Router.ok("").put("data", data);
	}

	/** One more of the goods in the user's cart (a new line holds one); cartnums is the badge. */
	JSONObject addCart(Request q) throws Exception {
		Store.User u = q.user();
		Store.Goods g = goods(q.integer("goods_id", 0));
		if (g.stock <= 0)
			throw new ApiError(1, "商品已售罄");
		Store.CartItem line = null;
		for (Store.CartItem c : store.carts)
			if (c.userid == u.id && c.goodsid == g.id)
				line = c;
		if (line != null && line.num >= g.stock)
			throw new ApiError(1, "库存不足");
		if (line != null)
			line.num++;
		else
			store.addCart(u, g.id, 1);
		return Router.ok("已加入菜篮子").put("cartnums", store.cartCount(u));
	}

	/** One cart line as VegetableBasket and ConfirmOrder read it. */
	static JSONObject cartJson(Store.CartItem c, Store.Goods g) throws Exception {
		return new JSONObject().put("id", c.id).put("goods_id", g.id).put("goods_number", c.num)
				.put("goods_name", g.name).put("goods_price", Store.money(g.price)).put("goods_img_path", g.pic)
				.put("stock", g.stock).put("goods_mark", g.mark).put("goods_price_format", g.standard)
				.put("goods_weight", g.weight).put("subtotal", Store.money(g.price * c.num));
	}

	/** VegetableBasket: the user's cart lines and balance. */
	JSONObject myCart(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray carts = new JSONArray();
		double total = 0;
		for (Store.CartItem c : store.carts)
			if (c.userid == u.id) {
				Store.Goods g = Store.byId(store.goods, c.goodsid);
				carts.put(cartJson(c, g));
				total += g.price * c.num;
			}
		return Router.ok("").put("total", Store.money(total)).put("cart_nums", store.cartCount(u))
				.put("balance", Store.money(u.balance)).put("carts", carts);
	}

	/** A cart line's quantity (the app sends no token here): at least 1, at most the stock. */
	JSONObject changeNumbers(Request q) throws Exception {
		Store.CartItem c = Store.byId(store.carts, q.integer("cart_id", 0));
		if (c == null)
			throw new ApiError(1, "商品已不在菜篮子中");
		int num = q.integer("num", 0);
		if (num < 1)
			throw new ApiError(1, "数量不能少于1");
		if (num > Store.byId(store.goods, c.goodsid).stock)
			throw new ApiError(1, "库存不足，请稍后");
		c.num = num;
		return Router.ok("");
	}

	JSONObject removeCart(Request q) throws Exception {
		Store.User u = q.user();
		Store.CartItem c = Store.byId(store.carts, q.integer("cart_id", 0));
		if (c == null || c.userid != u.id)
			throw new ApiError(1, "商品已不在菜篮子中");
		store.carts.remove(c);
		return Router.ok("删除成功").put("cart_nums", store.cartCount(u));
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
		JSONArray data = new JSONArray();
		for (Store.Goods g : Store.page(list, q.integer("p", 1), rows))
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
		return Router.ok("").put("cart_nums", u == null ? 0 : store.cartCount(u)).put("banner", banners(store.marketBanners));
	}

	/** Banners as MainMarket and SeedSelect read them. */
	static JSONArray banners(List<Store.Banner> list) throws Exception {
		JSONArray banners = new JSONArray();
		for (Store.Banner b : list)
			banners.put(new JSONObject().put("id", b.id).put("img", b.img).put("name", b.name).put("url", b.url));
		return banners;
	}
}
