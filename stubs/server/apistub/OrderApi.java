package apistub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the market checkout (Shoporder confirmOrder, judgeAddress, addOrder), the market orders
 * (Myorder) and the deliveries of the user's harvest with their freight (Distributorder). An order is
 * paid from the balance and takes its goods from stock. Market orders and deliveries are both rows of
 * Store.orders, so their ids never meet: Myorder/removeShopOrder, which SendOrder also calls with a
 * delivery's id, finds either.
 */
public class OrderApi {
	/** Freight: FREIGHT up to FREE_WEIGHT kg, then MORE_COST a kg. */
	static final double FREIGHT = 10;
	static final int FREE_WEIGHT = 10, MORE_COST = 2;

	final Store store;

	public OrderApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Shoporder", "confirmOrder", this::confirmOrder);
		r.on("Shoporder", "judgeAddress", this::judgeAddress);
		r.on("Shoporder", "addOrder", this::addOrder);
		r.on("Myorder", "myShopOrder", this::myShopOrder);
		r.on("Myorder", "myShopOrderView", this::myShopOrderView);
		r.on("Myorder", "confirmReceive", this::confirmReceive);
		r.on("Myorder", "removeShopOrder", this::removeShopOrder);
		r.on("Myorder", "seeDistribut", this::seeDistribut);
		r.on("Myorder", "reviewView", this::reviewView);
		r.on("Myorder", "addReview", this::addReview);
		r.on("Distributorder", "myDistributOrder", this::myDistributOrder);
		r.on("Distributorder", "myDistributOrderInfo", this::myDistributOrderInfo);
		r.on("Distributorder", "confirmReceive", this::confirmDelivery);
		r.on("Distributorder", "sfseeInfo", this::sfseeInfo);
		r.on("Distributorder", "paycosts", this::paycosts);
		r.on("Distributorder", "recordpayMoney", this::recordpayMoney);
	}

	/**
	 * The seed user's market orders (one received, one shipped) and deliveries (one on the way with
	 * its freight unpaid, one received).
	 */
	static void seed(Store s, Store.User u) {
		Store.Address a = s.addressesOf(u).get(0);
		s.orders.add(newOrder(s, u, a, 3, 6, new int[] { 2, 2 }));
		s.orders.add(newOrder(s, u, a, 2, 2, new int[] { 3, 1, 8, 2 }));
		addDelivery(s, u, a, 1, false, 6.5, "有机生菜", "5", "樱桃番茄", "8");
		addDelivery(s, u, a, 2, true, 3, "水果黄瓜", "6");
	}

	/** An order (not yet in the store) of goodsAndNums: goods id, number, goods id, number, ... */
	static Store.ShopOrder newOrder(Store s, Store.User u, Store.Address a, int status, int daysAgo, int[] goodsAndNums) {
		Store.ShopOrder o = new Store.ShopOrder();
		o.id = Store.nextId(s.orders);
		o.userid = u.id;
		o.seen = status != 1;
		o.sn = "SO" + (20240000 + o.id * 101);
		o.status = status;
		o.created = LocalDateTime.now().minusDays(daysAgo).withSecond(0).withNano(0);
		o.consignee = a.consignee;
		o.mobile = a.mobile;
		o.province = a.province;
		o.city = a.city;
		o.district = a.district;
		o.address = a.address;
		double weight = 0;
		for (int i = 0; i < goodsAndNums.length; i += 2) {
			Store.Goods g = Store.byId(s.goods, goodsAndNums[i]);
			Store.OrderItem item = new Store.OrderItem();
			item.id = o.id * 100 + o.items.size() + 1;
			item.goodsid = g.id;
			item.num = goodsAndNums[i + 1];
			item.name = g.name;
			item.pic = g.pic;
			item.standard = g.standard;
			item.price = g.price;
			o.items.add(item);
			o.goodsAmount += g.price * item.num;
			weight += g.weight * item.num;
		}
		o.freight = freight(weight);
		o.amount = o.goodsAmount + o.freight;
		return o;
	}

	/** cropsAndJin: crop name, weight in jin, ... */
	static void addDelivery(Store s, Store.User u, Store.Address a, int status, boolean feePaid, double weight, String... cropsAndJin) {
		Store.Delivery d = new Store.Delivery();
		d.id = Store.nextId(s.orders);
		d.userid = u.id;
		d.seen = true;
		d.sn = "PS" + (20240000 + d.id * 101);
		d.consignee = a.consignee;
		d.mobile = a.mobile;
		d.addressinfo = a.province + a.city + a.district + a.address;
		d.time = LocalDateTime.now().minusDays(3 - status).toLocalDate().toString();
		d.waybill = "SF" + (1000000000L + d.id);
		d.status = status;
		d.weight = weight;
		d.fee = freight(weight);
		d.feePaid = feePaid;
		for (int i = 0; i < cropsAndJin.length; i += 2)
			d.crops.add(new String[] { cropsAndJin[i], cropsAndJin[i + 1] });
		s.orders.add(d);
	}

	static double freight(double weight) {
		return FREIGHT + Math.max(0, weight - FREE_WEIGHT) * MORE_COST;
	}

	static boolean delivers(Store.Goods g, Store.Address a) {
		return g.province.isEmpty() || g.province.equals(a.province) && (g.city.isEmpty() || g.city.equals(a.city));
	}

	static void checkTradePassword(Store.User u, String password) {
		if (u.tradePassword == null)
			throw new ApiError(1, "请先设置交易密码");
		if (!u.tradePassword.equals(password))
			throw new ApiError(1, "交易密码错误");
	}

	/** The user's cart lines named in cart_ids ("3,5"); error when there are none. */
	List<Store.CartItem> cartLines(Store.User u, String ids) {
		List<Store.CartItem> lines = new ArrayList<>();
		for (String id : ids.split(","))
			for (Store.CartItem c : store.carts)
				if (c.userid == u.id && String.valueOf(c.id).equals(id.trim()))
					lines.add(c);
		if (lines.isEmpty())
			throw new ApiError(1, "请选择商品");
		return lines;
	}

	/** The user's address of this id, to send an order to (market or seeds). */
	static Store.Address address(Store store, Store.User u, int id) {
		Store.Address a = Store.byId(store.addresses, id);
		if (a == null || a.userid != u.id)
			throw new ApiError(1, "请填写收货地址");
		return a;
	}

	void checkDelivery(List<Store.CartItem> lines, Store.Address a) {
		for (Store.CartItem c : lines) {
			Store.Goods g = Store.byId(store.goods, c.goodsid);
			if (!delivers(g, a))
				throw new ApiError(1, g.name + "不配送至该地区");
		}
	}

	/** ConfirmOrder: the lines, their amounts, the default address, the coupon count and the freight rule. */
	JSONObject confirmOrder(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray carts = new JSONArray();
		double goodsTotal = 0;
		for (Store.CartItem c : cartLines(u, q.str("cart_ids"))) {
			Store.Goods g = Store.byId(store.goods, c.goodsid);
			carts.put(ShopApi.cartJson(c, g));
			goodsTotal += g.price * c.num;
		}
		int coupons = CouponApi.liveCount(store, u, 1);
		JSONObject out = Router.ok("").put("total", Store.money(goodsTotal + FREIGHT))
				.put("balance", Store.money(u.balance)).put("goods_total", Store.money(goodsTotal))
				.put("transport_price", Store.money(FREIGHT)).put("carts", carts)
				.put("coupons", new JSONObject().put("usecoupon", coupons > 0 ? 1 : 0).put("couponnums", coupons))
				.put("logistics", new JSONObject().put("free_weight", FREE_WEIGHT).put("more_cost", MORE_COST));
		List<Store.Address> addresses = store.addressesOf(u);
		if (!addresses.isEmpty())
			out.put("address", ConsigneeApi.json(addresses.get(0)));
		return out;
	}

	/** ReceiveAddress (style 0): whether every line of the cart is delivered to this address. */
	JSONObject judgeAddress(Request q) throws Exception {
		Store.User u = q.user();
		checkDelivery(cartLines(u, q.str("cart_ids")), address(store, u, q.integer("address_id", 0)));
		return Router.ok("该地址可以配送");
	}

	/**
	 * Pays the lines from the balance (error 8 when it is too low) after the trade password: their
	 * amount and freight less the coupon. The goods leave stock and cart; the order starts paid.
	 */
	JSONObject addOrder(Request q) throws Exception {
		Store.User u = q.user();
		List<Store.CartItem> lines = cartLines(u, q.str("cart_ids"));
		Store.Address a = address(store, u, q.integer("address_id", 0));
		checkDelivery(lines, a);
		checkTradePassword(u, q.str("paypassword"));
		int[] goodsAndNums = new int[lines.size() * 2];
		double goodsAmount = 0;
		for (int i = 0; i < lines.size(); i++) {
			Store.CartItem c = lines.get(i);
			Store.Goods g = Store.byId(store.goods, c.goodsid);
			if (c.num > g.stock)
				throw new ApiError(1, g.name + "库存不足");
			goodsAndNums[i * 2] = g.id;
			goodsAndNums[i * 2 + 1] = c.num;
			goodsAmount += g.price * c.num;
		}
		Store.Coupon coupon = q.integer("couponid", 0) == 0 ? null
				: CouponApi.usable(store, u, q.integer("couponid", 0), 1, goodsAmount);
		Store.ShopOrder o = newOrder(store, u, a, 1, 0, goodsAndNums);
		o.couponid = coupon == null ? 0 : coupon.id;
		o.couponPrice = coupon == null ? 0 : Math.min(coupon.price, o.amount);
		o.amount -= o.couponPrice;
		AccountMoneyApi.pay(store, u, o.amount, "购买商品，订单号" + o.sn);
		for (Store.CartItem c : lines) {
			Store.Goods g = Store.byId(store.goods, c.goodsid);
			g.stock -= c.num;
			g.sales += c.num;
			if (g.stock == 0)
				g.listTitle = "已售罄";
			store.carts.remove(c);
		}
		if (coupon != null)
			coupon.used = true;
		store.orders.add(o);
		return Router.ok("购买成功").put("order_id", o.id);
	}

	Store.ShopOrder order(Store.User u, int id) {
		Store.Order o = Store.byId(store.orders, id);
		if (!(o instanceof Store.ShopOrder) || o.userid != u.id || ((Store.ShopOrder) o).deleted)
			throw new ApiError(1, "订单不存在");
		return (Store.ShopOrder) o;
	}

	Store.Delivery delivery(Store.User u, int id) {
		Store.Order o = Store.byId(store.orders, id);
		if (!(o instanceof Store.Delivery) || o.userid != u.id || ((Store.Delivery) o).deleted)
			throw new ApiError(1, "配送单不存在");
		return (Store.Delivery) o;
	}

	/** The amounts and goods of an order, as the list, the details and the logistics page read them. */
	static JSONObject orderJson(Store.ShopOrder o, String goodsKey) throws Exception {
		JSONArray goods = new JSONArray();
		int count = 0;
		for (Store.OrderItem i : o.items) {
			goods.put(new JSONObject().put("goods_id", i.goodsid).put("goods_name", i.name)
					.put("goods_img_path", i.pic).put("pay_amount", Store.money(i.price * i.num)));
			count += i.num;
		}
		return new JSONObject().put("id", o.id).put("order_sn", o.sn).put("order_amount", Store.money(o.amount))
				.put("goods_amount", Store.money(o.goodsAmount)).put("transport_price", Store.money(o.freight))
				.put("order_status", o.status).put("goodscount", count).put("is_comment", o.commented ? 1 : 0)
				.put(goodsKey, goods);
	}

	/** Page p of the user's market orders, the newest first; looking at them clears their red dot. */
	JSONObject myShopOrder(Request q) throws Exception {
		Store.User u = q.user();
		List<Store.ShopOrder> list = new ArrayList<>();
		for (Store.Order o : store.orders)
			if (o instanceof Store.ShopOrder && o.userid == u.id && !((Store.ShopOrder) o).deleted)
				list.add(0, (Store.ShopOrder) o);
		JSONArray data = new JSONArray();
		for (Store.ShopOrder o : Store.page(list, q.integer("p", 1), Store.PAGE_SIZE)) {
			data.put(orderJson(o, "goodsdata"));
			o.seen = true;
		}
		return Router.ok("").put("orderdata", data);
	}

	JSONObject myShopOrderView(Request q) throws Exception {
		Store.ShopOrder o = order(q.user(), q.integer("order_id", 0));
		JSONObject data = orderJson(o, "goodsdata").put("consignee", o.consignee).put("province", o.province)
				.put("city", o.city).put("district", o.district).put("address", o.address).put("mobile", o.mobile);
		return Router.ok("").put("orderdata", data);
	}

	/** A paid or shipped order becomes received (3), which opens it to review and deletion. */
	JSONObject confirmReceive(Request q) throws Exception {
		Store.ShopOrder o = order(q.user(), q.integer("order_id", 0));
		if (o.status == 3)
			throw new ApiError(1, "该订单已确认收货");
		o.status = 3;
		return Router.ok("已确认收货");
	}

	/** A received market order, or a received delivery (SendOrder sends its id under the same key). */
	JSONObject removeShopOrder(Request q) throws Exception {
		Store.User u = q.user();
		Store.Order o = Store.byId(store.orders, q.integer("order_id", 0));
		if (o instanceof Store.Delivery) {
			Store.Delivery d = delivery(u, o.id);
			if (d.status != 2)
				throw new ApiError(1, "收货后才能删除");
			d.deleted = true;
		} else {
			Store.ShopOrder s = order(u, q.integer("order_id", 0));
			if (s.status != 3)
				throw new ApiError(1, "收货后才能删除");
			s.deleted = true;
		}
		return Router.ok("删除成功");
	}

	/** The parcel's trace, the newest first: paid, shipped, received, as far as the order got. */
	static JSONArray trace(int status, LocalDateTime paid, String city) throws Exception {
		JSONArray sfinfo = new JSONArray();
		if (status >= 3)
			sfinfo.put(step("已签收，感谢使用顺丰速运", paid.plusDays(2), city));
		if (status >= 2)
			sfinfo.put(step("快件已发出", paid.plusDays(1), "广州转运中心"));
		sfinfo.put(step("订单已付款，等待发货", paid, "田园仓库"));
		return sfinfo;
	}

	static JSONObject step(String remark, LocalDateTime time, String where) throws Exception {
		return new JSONObject().put("remark", remark).put("accept_time", AccountMoneyApi.TIME.format(time))
				.put("accept_address", where);
	}

	/** ShopLogistics: the order, its carrier and its trace. */
	JSONObject seeDistribut(Request q) throws Exception {
		Store.ShopOrder o = order(q.user(), q.integer("order_id", 0));
		JSONObject info = orderJson(o, "goods").put("consignee", o.consignee).put("province", o.province)
				.put("city", o.city).put("district", o.district).put("address", o.address).put("mobile", o.mobile)
				.put("is_delete", 0)
				.put("shipping_no", o.status >= 2 ? "SF" + (1000000000L + o.id) : "").put("company", "顺丰速运")
				.put("companyimg", Store.img("sf")).put("sfinfo", trace(o.status, o.created, o.city));
		return Router.ok("").put("orderinfo", info);
	}

	/** Evaluation: the goods of a received order not reviewed yet. */
	JSONObject reviewView(Request q) throws Exception {
		Store.ShopOrder o = order(q.user(), q.integer("order_id", 0));
		if (o.status != 3)
			throw new ApiError(1, "确认收货后才能评价");
		if (o.commented)
			throw new ApiError(1, "该订单已评价");
		JSONArray data = new JSONArray();
		for (Store.OrderItem i : o.items)
			data.put(new JSONObject().put("id", i.id).put("goods_name", i.name).put("goods_img_path", i.pic)
					.put("pay_amount", Store.money(i.price * i.num)).put("goods_price_format", i.standard));
		return Router.ok("").put("orderdata", data);
	}

	/** content: [{id (an order line), start (1-5 stars), comment}]; at least one comment with text. */
	JSONObject addReview(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray content = q.params.optJSONArray("content");
		if (content == null)
			content = new JSONArray(q.str("content"));
		boolean text = false;
		Store.ShopOrder o = null;
		for (int k = 0; k < content.length(); k++) {
			JSONObject r = content.getJSONObject(k);
			o = order(u, r.getInt("id") / 100);
			if (o.status != 3 || o.commented)
				throw new ApiError(1, "该订单不能评价");
			if (r.optInt("start", 0) < 1 || r.optInt("start", 0) > 5)
				throw new ApiError(1, "请选择评分");
			text |= !r.optString("comment", "").trim().isEmpty();
		}
		if (!text)
			throw new ApiError(1, "请输入评论内容");
		String now = AccountMoneyApi.TIME.format(LocalDateTime.now());
		for (int k = 0; k < content.length(); k++) {
			JSONObject r = content.getJSONObject(k);
			o = order(u, r.getInt("id") / 100);
			for (Store.OrderItem i : o.items)
				if (i.id == r.getInt("id"))
					ShopApi.addReview(store, u, i.goodsid, r.getInt("start"), r.optString("comment", "").trim(), now);
		}
		o.commented = true;
		return Router.ok("评价成功");
	}

	JSONArray cropsJson(Store.Delivery d, boolean source) throws Exception {
		JSONArray crops = new JSONArray();
		for (int i = 0; i < d.crops.size(); i++) {
			JSONObject c = new JSONObject().put("cropid", i + 1).put("cropname", d.crops.get(i)[0])
					.put("allocateweight", d.crops.get(i)[1]).put("imgurl", Store.img("crop-" + d.id + "-" + (i + 1)));
			crops.put(source ? c.put("source", 1) : c);
		}
		return crops;
	}

	JSONObject deliveryJson(Store.Delivery d) throws Exception {
		return new JSONObject().put("distributid", d.id).put("deliverysn", d.sn).put("addressinfo", d.addressinfo)
				.put("status", d.status).put("distributtime", d.time).put("waybillnumber", d.waybill)
				.put("memberid", d.userid).put("Logisticscosts", Store.money(d.fee)).put("paystatus", d.feePaid ? 1 : 0);
	}

	/** Page p of the user's deliveries, the newest first. */
	JSONObject myDistributOrder(Request q) throws Exception {
		Store.User u = q.user();
		List<Store.Delivery> list = new ArrayList<>();
		for (Store.Order o : store.orders)
			if (o instanceof Store.Delivery && o.userid == u.id && !((Store.Delivery) o).deleted)
				list.add(0, (Store.Delivery) o);
		JSONArray data = new JSONArray();
		for (Store.Delivery d : Store.page(list, q.integer("p", 1), Store.PAGE_SIZE)) {
			data.put(deliveryJson(d).put("goodscount", d.crops.size()).put("distributinfo", cropsJson(d, true)));
			d.seen = true;
		}
		return Router.ok("").put("orderdata", data).put("redirect", new JSONObject().put("balance", Store.money(u.balance)));
	}

	JSONObject myDistributOrderInfo(Request q) throws Exception {
		Store.User u = q.user();
		Store.Delivery d = delivery(u, q.integer("distributid", 0));
		JSONObject data = deliveryJson(d).put("consignee", d.consignee).put("mobile", d.mobile).put("balance", Store.money(u.balance))
				.put("orderinfo", cropsJson(d, false));
		return Router.ok("").put("orderdata", data);
	}

	JSONObject confirmDelivery(Request q) throws Exception {
		Store.Delivery d = delivery(q.user(), q.integer("distributid", 0));
		if (d.status == 2)
			throw new ApiError(1, "该配送单已确认收货");
		d.status = 2;
		return Router.ok("已确认收货");
	}

	/** SendLogistics: the delivery, its carrier and its trace. */
	JSONObject sfseeInfo(Request q) throws Exception {
		Store.Delivery d = delivery(q.user(), q.integer("distributid", 0));
		LocalDateTime sent = LocalDateTime.parse(d.time + "T09:00");
		JSONObject info = deliveryJson(d).put("company", "顺丰速运").put("companyimg", Store.img("sf"))
				.put("orderinfo", cropsJson(d, false)).put("sfinfo", trace(d.status == 2 ? 3 : 2, sent, "广州市"));
		return Router.ok("").put("orderinfo", info);
	}

	/** LogisticsPayment: the freight still to pay (0 once paid) and the balance. */
	JSONObject paycosts(Request q) throws Exception {
		Store.User u = q.user();
		Store.Delivery d = delivery(u, q.integer("distributid", 0));
		JSONObject data = new JSONObject().put("Logisticscosts", Store.money(d.fee)).put("lastweight", d.weight)
				.put("paycosts", Store.money(d.feePaid ? 0 : d.fee))
				.put("fee_description", "首重" + FREE_WEIGHT + "kg以内" + Store.money(FREIGHT) + "元，超出部分每kg" + MORE_COST + "元")
				.put("balance", Store.money(u.balance));
		return Router.ok("").put("paydata", data);
	}

	/** Pays the freight from the balance after the trade password (error 8 when the balance is too low). */
	JSONObject recordpayMoney(Request q) throws Exception {
		Store.User u = q.user();
		Store.Delivery d = delivery(u, q.integer("distributid", 0));
		if (d.feePaid)
			throw new ApiError(1, "运费已支付");
		checkTradePassword(u, q.str("paypassword"));
		AccountMoneyApi.pay(store, u, d.fee, "支付运费，配送单号" + d.sn);
		d.feePaid = true;
		return Router.ok("支付成功").put("data", "支付成功");
	}
}
