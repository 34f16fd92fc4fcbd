package apistub;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller seedorder: the seed cart (purchase*), buying plans (buy1/buy2 for one
 * plan, addorder/submitorder for the cart) and the seed orders. A purchase checks the trade password,
 * the address and each plan's stock, takes the amount (less a coupon) from the balance and the areas
 * from the plans' stock, and plants the user's crops: sown plans start growing at once, the others
 * wait for their sowing date.
 */
public class SeedOrderApi {
	final Store store;

	public SeedOrderApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("seedorder", "judgeAddress", this::judgeAddress);
		r.on("seedorder", "addpurchase", this::addpurchase);
		r.on("seedorder", "purchaseindex", this::purchaseindex);
		r.on("seedorder", "delpurchase", this::delpurchase);
		r.on("seedorder", "buy1", this::buy1);
		r.on("seedorder", "buy2", this::buy2);
		r.on("seedorder", "addorder", this::addorder);
		r.on("seedorder", "submitorder", this::submitorder);
		r.on("seedorder", "orderindex", this::orderindex);
		r.on("seedorder", "orderdetail", this::orderdetail);
		r.on("seedorder", "delorder", this::delorder);
	}

	/** ReceiveAddress (style 1): the chosen address must be the user's. */
	JSONObject judgeAddress(Request q) throws Exception {
		OrderApi.address(store, q.user(), q.integer("address_id", 0));
		return Router.ok("已选择该收货地址");
	}

	JSONObject addpurchase(Request q) throws Exception {
		Store.User u = q.user();
		Store.Plan p = SeedApi.plan(store, q.integer("planid", 0));
		if (SeedApi.units(p).length() == 0)
			throw new ApiError(1, p.salename + "已售罄");
		if (store.seedCartPlans(u).contains(p.id))
			return Router.ok(p.salename + "已在种子篮中");
		store.addSeedCart(u, p.id);
		return Router.ok("已加入种子篮");
	}

	/** SeedShopcar: the cart rows; unit holds the areas still on sale ([] = sold out). */
	JSONObject purchaseindex(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray list = new JSONArray();
		for (Store.SeedCartItem c : store.seedCarts) {
			if (c.userid != u.id)
				continue;
			Store.Plan p = Store.byId(store.plans, c.planid);
			JSONArray units = SeedApi.units(p);
			list.put(new JSONObject().put("id", c.id).put("planid", p.id).put("seedname", p.salename)
					.put("price", Store.money(p.price)).put("minoutput", (int) p.minoutput)
					.put("maxouput", (int) p.maxoutput).put("defalutpic", p.pic)
					.put("salebegindate", p.plantdate.toString())
					.put("shouhuotime", p.plantdate.plusWeeks(p.weeks).toString())
					.put("biaoshi", p.plantdate.isAfter(LocalDate.now()) ? 0 : 1)
					.put("minnumber", units.length() > 0 ? units.getInt(0) : p.units[0]).put("unit", units));
		}
		return Router.ok("").put("data", new JSONObject().put("list", list));
	}

	JSONObject delpurchase(Request q) throws Exception {
		Store.User u = q.user();
		Store.SeedCartItem c = Store.byId(store.seedCarts, q.integer("id", 0));
		if (c == null || c.userid != u.id)
			throw new ApiError(1, "种子篮中没有该种子");
		store.seedCarts.remove(c);
		return Router.ok("已从种子篮删除");
	}

	/** DirectSeeding: the order summary for one plan (planid) and area (number). */
	JSONObject buy1(Request q) throws Exception {
		Store.User u = q.user();
		Store.Plan p = SeedApi.plan(store, q.integer("planid", 0));
		int number = q.integer("number", 0);
		area(p, number);
		JSONObject data = summary(u).put("seedname", p.salename).put("price", Store.money(p.price))
				.put("minoutput", Store.money(p.minoutput * number)).put("maxouput", Store.money(p.maxoutput * number))
				.put("defalutpic", p.pic).put("allmoney", Store.money(p.price * number)).put("planid", p.id)
				.put("number", number).put("youhuimoney", "0");
		return Router.ok("").put("data", data);
	}

	/** DirectSeeding pays: the amount is the server's own (price x area, less the coupon). */
	JSONObject buy2(Request q) throws Exception {
		Store.User u = q.user();
		List<int[]> lines = new ArrayList<>();
		lines.add(new int[] { 0, q.integer("planid", 0), q.integer("number", 0) });
		purchase(u, q, lines);
		return Router.ok("购买成功");
	}

	/** SeedSettle: the summary of the chosen cart rows, data = [{id, planid, number}]. */
	JSONObject addorder(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray list = new JSONArray();
		double all = 0;
		for (int[] line : cartLines(u, q)) {
			Store.Plan p = SeedApi.plan(store, line[1]);
			double money = p.price * line[2];
			all += money;
			list.put(new JSONObject().put("id", line[0]).put("planid", p.id).put("number", String.valueOf(line[2]))
					.put("seedname", p.salename).put("price", Store.money(p.price))
					.put("minoutput", Store.money(p.minoutput * line[2]))
					.put("maxouput", Store.money(p.maxoutput * line[2])).put("defalutpic", p.pic)
					.put("money", Store.money(money)));
		}
		JSONObject data = summary(u).put("allmoney", Store.money(all)).put("youhuimoney", 0).put("list", list);
		return Router.ok("").put("data", data);
	}

	JSONObject submitorder(Request q) throws Exception {
		Store.User u = q.user();
		Store.SeedOrder o = purchase(u, q, cartLines(u, q));
		return Router.ok("购买成功，订单号" + o.bigorder);
	}

	/** SeedOrder: page pageno of countperpage orders, the newest first; data is sent even on failure. */
	JSONObject orderindex(Request q) throws Exception {
		Store.User u;
		try {
			u = q.user();
		} catch (ApiError e) {
			return e.fill(new JSONObject().put("data", new JSONArray()));
		}
		List<Store.SeedOrder> mine = new ArrayList<>();
		for (Store.SeedOrder o : store.seedOrders)
			if (o.userid == u.id)
				mine.add(0, o);
		int rows = Math.max(q.integer("countperpage", 10), 1);
		JSONArray data = new JSONArray();
		for (Store.SeedOrder o : Store.page(mine, q.integer("pageno", 1), rows))
			data.put(order(o).put("count", String.valueOf(o.lines.size())).put("seeds", seeds(o, "plantway")));
		return Router.ok("").put("data", data);
	}

	JSONObject orderdetail(Request q) throws Exception {
		Store.User u = q.user();
		Store.SeedOrder o = own(u, q.integer("pid", 0));
		JSONObject data = order(o).put("pid", String.valueOf(o.id)).put("username", u.phone)
				.put("seeds", seeds(o, "planway"));
		return Router.ok("").put("data", data);
	}

	JSONObject delorder(Request q) throws Exception {
		Store.User u = q.user();
		store.seedOrders.remove(own(u, q.integer("id", 0)));
		return Router.ok("订单已删除");
	}

	/** What buy1 and addorder share: balance, agreement, default address and the user's seed coupons. */
	JSONObject summary(Store.User u) throws Exception {
		JSONObject data = new JSONObject().put("balance", Store.money(u.balance)).put("youhuitishi1", "")
				.put("youhuitishi2", "").put("url", Store.web("agreement"));
		List<Store.Address> addresses = store.addressesOf(u);
		Store.Address a = addresses.isEmpty() ? null : addresses.get(0);
		data.put("addressid", a == null ? "" : String.valueOf(a.id)).put("consignee", a == null ? "" : a.consignee)
				.put("mobile", a == null ? "" : a.mobile).put("province", a == null ? "" : a.province)
				.put("city", a == null ? "" : a.city).put("district", a == null ? "" : a.district)
				.put("address", a == null ? "" : a.address);
		int coupons = CouponApi.liveCount(store, u, 2);
		if (coupons > 0)
			data.put("coupons", new JSONObject().put("usecoupon", 1).put("couponnums", coupons));
		return data;
	}

	/** The cart rows the request names in data: {cart row id, planid, area}. */
	List<int[]> cartLines(Store.User u, Request q) throws Exception {
		JSONArray data = q.params.optJSONArray("data");
		if (data == null || data.length() == 0)
			throw new ApiError(1, "请选择种子");
		List<int[]> lines = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject row = data.getJSONObject(i);
			Store.SeedCartItem c = Store.byId(store.seedCarts, row.optInt("id"));
			if (c == null || c.userid != u.id || c.planid != row.optInt("planid"))
				throw new ApiError(1, "种子篮已变化，请刷新");
			lines.add(new int[] { c.id, c.planid, row.optInt("number") });
		}
		return lines;
	}

	/** Checks and pays lines of {cart row id or 0, planid, area}; the paid cart rows leave the cart. */
	Store.SeedOrder purchase(Store.User u, Request q, List<int[]> lines) throws Exception {
		OrderApi.checkTradePassword(u, q.str("paypassword"));
		Store.Address a = OrderApi.address(store, u, q.integer("addressid", 0));
		int[] planAreas = new int[lines.size() * 2];
		double total = 0;
		for (int i = 0; i < lines.size(); i++) {
			int[] line = lines.get(i);
			Store.Plan p = SeedApi.plan(store, line[1]);
			area(p, line[2]);
			planAreas[i * 2] = p.id;
			planAreas[i * 2 + 1] = line[2];
			total += p.price * line[2];
		}
		int couponid = q.integer("couponid", 0);
		Store.Coupon coupon = couponid == 0 ? null : CouponApi.usable(store, u, couponid, 2, total);
		double pay = Math.max(total - (coupon == null ? 0 : coupon.price), 0);
		AccountMoneyApi.pay(store, u, pay, "购买种子");
		if (coupon != null)
			coupon.used = true;
		Store.SeedOrder o = store.addSeedOrder(u, planAreas);
		o.addressid = a.id;
		o.allmoney = pay;
		for (int[] line : lines) {
			Store.Plan p = Store.byId(store.plans, line[1]);
			p.stock -= line[2];
			if (store.plantingsOf(u).stream().noneMatch(x -> x.planid == p.id))
				p.buycount++;
			Store.Planting crop = new Store.Planting();
			crop.id = Store.nextId(store.plantings);
			crop.userid = u.id;
			crop.planid = p.id;
			crop.area = line[2];
			crop.planted = !p.plantdate.isAfter(LocalDate.now());
			crop.grownWeeks = crop.planted ? (int) (ChronoUnit.DAYS.between(p.plantdate, LocalDate.now()) / 7) : 0;
			crop.buytime = LocalDate.now();
			store.plantings.add(crop);
			store.seedCarts.remove(Store.byId(store.seedCarts, line[0]));
		}
		return o;
	}

	/** The area must be one of the plan's units that its stock still covers. */
	static void area(Store.Plan p, int number) {
		boolean unit = false;
		for (int u : p.units)
			unit |= u == number;
		if (!unit)
			throw new ApiError(1, "种植面积有误");
		if (number > p.stock)
			throw new ApiError(1, p.salename + "库存不足");
	}

	Store.SeedOrder own(Store.User u, int id) {
		Store.SeedOrder o = Store.byId(store.seedOrders, id);
		if (o == null || o.userid != u.id)
			throw new ApiError(1, "订单不存在");
		return o;
	}

	JSONObject order(Store.SeedOrder o) throws Exception {
		return new JSONObject().put("statusname", "已付款").put("pid", o.id).put("bigorder", o.bigorder)
				.put("allmoney", Store.money(o.allmoney));
	}

	/** The order's lines; the list spells the way of planting plantway, the detail planway. */
	JSONArray seeds(Store.SeedOrder o, String wayKey) throws Exception {
		JSONArray seeds = new JSONArray();
		for (Store.SeedLine line : o.lines) {
			Store.Plan p = Store.byId(store.plans, line.planid);
			seeds.put(new JSONObject().put("money", Store.money(line.money)).put("cropsname", p.salename)
					.put("defalutpic", p.pic).put("minoutput", (int) Math.round(p.minoutput * line.area))
					.put("maxouput", (int) Math.round(p.maxoutput * line.area))
					.put("salebegindate", p.plantdate.toString()).put(wayKey, "托管种植" + line.area + "㎡"));
		}
		return seeds;
	}
}
