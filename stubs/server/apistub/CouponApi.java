package apistub;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the coupon calls of the controller Member: the coupons to pick from at a checkout
 * (selectCoupon), the user's own coupons (myCoupon) and their deletion. A coupon serves market orders
 * (kind 1) or seed orders (kind 2), once, until it expires, and only for goods worth at least its least.
 */
public class CouponApi {
	final Store store;

	public CouponApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Member", "selectCoupon", this::selectCoupon);
		r.on("Member", "myCoupon", this::myCoupon);
		r.on("Member", "deleteCoupon", this::deleteCoupon);
	}

	/** A new 10.00 one, a market coupon from 100.00 on, a seed coupon, an expired one. */
	static void seed(Store s, Store.User u) {
		addCoupon(s, u, 1, 10, 0, 30).isNew = true;
		addCoupon(s, u, 1, 20, 100, 30);
		addCoupon(s, u, 2, 5, 0, 30);
		addCoupon(s, u, 1, 8, 0, -2);
	}

	static Store.Coupon addCoupon(Store s, Store.User u, int kind, double price, double least, int days) {
		Store.Coupon c = new Store.Coupon();
		c.id = Store.nextId(s.coupons);
		c.userid = u.id;
		c.kind = kind;
		c.price = price;
		c.least = least;
		c.expires = LocalDate.now().plusDays(days);
		s.coupons.add(c);
		return c;
	}

	static boolean live(Store.Coupon c) {
		return !c.used && !c.expires.isBefore(LocalDate.now());
	}

	/** How many live coupons of this kind the user has. */
	static int liveCount(Store store, Store.User u, int kind) {
		int n = 0;
		for (Store.Coupon c : store.coupons)
			if (c.userid == u.id && c.kind == kind && live(c))
				n++;
		return n;
	}

	/**
	 * The user's coupon that may take amount off an order of this kind worth goodsAmount; ApiError
	 * "此优惠券不可使用" otherwise.
	 */
	static Store.Coupon usable(Store store, Store.User u, int id, int kind, double goodsAmount) {
		Store.Coupon c = Store.byId(store.coupons, id);
		if (c == null || c.userid != u.id || c.kind != kind || !live(c) || goodsAmount < c.least)
			throw new ApiError(1, "此优惠券不可使用");
		return c;
	}

	/** One coupon as CouponModel reads it. */
	JSONObject json(Store.Coupon c, boolean select) throws Exception {
		long days = ChronoUnit.DAYS.between(LocalDate.now(), c.expires);
		String remain = c.used ? "已使用" : days < 0 ? "已过期" : "剩余" + days + "天";
		String usable = (c.least > 0 ? "满" + Store.money(c.least) + "元可用，" : "") + "有效期至" + c.expires;
		return new JSONObject().put("couponid", c.id).put("price", Store.money(c.price))
				.put("icon", Store.img("coupon" + (int) c.price)).put("remaindays", remain).put("usabletime", usable)
				.put("isselect", select ? 1 : 0).put("isdelete", live(c) ? 0 : 1);
	}

	/**
	 * The user's live coupons of both kinds; isselect 1 for those that fit this order: its fromtype (1
	 * market, 2 seed) and, for the market, the goods_ids in the user's cart.
	 */
	JSONObject selectCoupon(Request q) throws Exception {
		Store.User u = q.user();
		int fromtype = q.integer("fromtype", 0);
		double amount = 0;
		for (String id : q.str("goods_ids").split(","))
			for (Store.CartItem c : store.carts)
				if (c.userid == u.id && String.valueOf(c.goodsid).equals(id.trim()))
					amount += Store.byId(store.goods, c.goodsid).price * c.num;
		JSONArray shop = new JSONArray(), seed = new JSONArray();
		for (Store.Coupon c : store.coupons)
			if (c.userid == u.id && live(c)) {
				boolean fits = c.kind == fromtype && (fromtype != 1 || amount >= c.least);
				(c.kind == 1 ? shop : seed).put(json(c, fits));
			}
		return Router.ok("").put("shopcoupons", shop).put("seedcoupons", seed);
	}

	/** All the user's coupons (the used and expired ones may be deleted); looking at them clears "new". */
	JSONObject myCoupon(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray shop = new JSONArray(), seed = new JSONArray();
		for (Store.Coupon c : store.coupons)
			if (c.userid == u.id) {
				(c.kind == 1 ? shop : seed).put(json(c, false));
				c.isNew = false;
			}
		return Router.ok("").put("shopcoupons", shop).put("seedcoupons", seed);
	}

	JSONObject deleteCoupon(Request q) throws Exception {
		Store.User u = q.user();
		Store.Coupon c = Store.byId(store.coupons, q.integer("couponid", 0));
		if (c == null || c.userid != u.id)
			throw new ApiError(1, "优惠券不存在");
		if (live(c))
			throw new ApiError(1, "该优惠券仍可使用，不能删除");
		store.coupons.remove(c);
		return Router.ok("删除成功");
	}
}
