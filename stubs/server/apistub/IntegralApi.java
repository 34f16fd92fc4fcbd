package apistub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller Integral (points): the mall's list, the lottery wheel, exchanges, the
 * points history and the addresses for prizes and exchanged things. It answers a stale login on the
 * lottery and the exchange with error 1 (its own code; 2 and 3 are refusals there, 4 too few points
 * to spin).
 */
public class IntegralApi {
	/** Points one spin of the wheel costs. */
	public static final int LOTTERY_COST = 10;

	/** A change of a user's points: score > 0 earned, < 0 spent. */
	public static class ScoreRecord extends Store.Row {
		public int userid, score;
		public String content;
		public LocalDateTime time = LocalDateTime.now();
	}

	/** A thing in the mall: type 1 sent by post (asks for an address), 2 virtual. */
	public static class Goods extends Store.Row {
		public String title, icon;
		public int type, score, stock;
	}

	/**
	 * A sector of the wheel, degrees first to end; isreal 1 a thing sent by post, otherwise score
	 * points. weight: its odds against the others' (tests may set them).
	 */
	public static class Prize extends Store.Row {
		public String name;
		public int first, end, isreal, score, weight;
	}

	/** A prize won; a real one waits for an address (addressid 0). */
	public static class Win extends Store.Row {
		public int userid, prizeid, addressid;
	}

	/** An exchange of points for goods; a type 1 one waits for an address. */
	public static class Exchange extends Store.Row {
		public int userid, goodsid, addressid;
	}

	final Store store;

	public IntegralApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Integral", "integralList", this::integralList);
		r.on("Integral", "lottery", this::lottery);
		r.on("Integral", "exchange", this::exchange);
		r.on("Integral", "myAllIntergral", this::myAllIntergral);
		r.on("Integral", "myintergral", this::myintergral);
		r.on("Integral", "lotteryaddress", this::lotteryaddress);
		r.on("Integral", "exchangeaddress", this::exchangeaddress);
	}

	/** Adds score (negative: takes) to the user's points with a line of history. */
	public static ScoreRecord score(Store store, Store.User u, int score, String content) {
		u.score += score;
		ScoreRecord r = new ScoreRecord();
		r.id = Store.nextId(store.scoreRecords);
		r.userid = u.id;
		r.score = score;
		r.content = content;
		store.scoreRecords.add(r);
		return r;
	}

	/** The user, where a stale login is this controller's error 1. */
	static Store.User user(Request q) {
		try {
			return q.user();
		} catch (ApiError e) {
			throw new ApiError(1, e.getMessage());
		}
	}

	/** The mall: wheel, rules, goods and banners; the user's points when logged in. */
	JSONObject integralList(Request q) throws Exception {
		Store.User u = q.optUser();
		JSONArray goods = new JSONArray();
		for (Goods g : store.integralGoods)
			goods.put(new JSONObject().put("id", g.id).put("title", g.title).put("type", g.type).put("score", g.score)
					.put("icon", g.icon).put("status", g.stock > 0 ? 1 : 0));
		JSONArray banners = new JSONArray().put(new JSONObject().put("id", 1).put("img", Store.img("integral-banner1"))
				.put("name", "积分好礼").put("url", Store.web("integral-banner1")));
		return Router.ok("").put("integralgoods", new JSONObject()
				.put("sweepsrules", "每次抽奖消耗" + LOTTERY_COST + "积分，实物奖品请填写收货地址。")
				.put("sweepsicon", Store.img("lottery-wheel")).put("totalscore", u == null ? 0 : u.score)
				.put("integralgoods", goods).put("bannerList", banners));
	}

	/** One spin: takes LOTTERY_COST points, draws a prize by weight, adds won points at once. */
	JSONObject lottery(Request q) throws Exception {
		Store.User u = user(q);
		if (u.score < LOTTERY_COST)
			throw new ApiError(4, "积分不足，无法抽奖");
		int total = 0;
		for (Prize p : store.prizes)
			total += p.weight;
		int draw = store.random.nextInt(total);
		Prize prize = null;
		for (Prize p : store.prizes)
			if (prize == null && (draw -= p.weight) < 0)
				prize = p;
		score(store, u, -LOTTERY_COST, "积分抽奖");
		if (prize.isreal == 0)
			score(store, u, prize.score, "抽奖获得" + prize.name);
		Win w = new Win();
		w.id = Store.nextId(store.wins);
		w.userid = u.id;
		w.prizeid = prize.id;
		store.wins.add(w);
		return Router.ok("").put("remainscore", u.score).put("lotterygoods", new JSONObject().put("prize", prize.name)
				.put("firstangle", prize.first).put("endangle", prize.end).put("isreal", prize.isreal).put("lotteyid", w.id));
	}

	JSONObject exchange(Request q) throws Exception {
		Store.User u = user(q);
		Goods g = Store.byId(store.integralGoods, q.integer("id", 0));
		if (g == null || g.stock <= 0)
			throw new ApiError(3, "该商品已兑完");
		if (u.score < g.score)
			throw new ApiError(2, "积分不足，无法兑换");
		g.stock--;
		score(store, u, -g.score, "兑换" + g.title);
		Exchange e = new Exchange();
		e.id = Store.nextId(store.exchanges);
		e.userid = u.id;
		e.goodsid = g.id;
		store.exchanges.add(e);
		return Router.ok("兑换成功").put("remainscore", u.score);
	}

	/** Earned (totalscore), left (remainscore) and spent points of the user. */
	JSONObject totals(Store.User u) throws Exception {
		int earned = 0, spent = 0;
		for (ScoreRecord r : store.scoreRecords)
			if (r.userid == u.id) {
				if (r.score > 0)
					earned += r.score;
				else
					spent -= r.score;
			}
		return new JSONObject().put("totalscore", earned).put("remainscore", u.score).put("usedscore", spent);
	}

	/** The user's history, the newest first, rows at a time. */
	JSONArray history(Store.User u, int p, int rows) throws Exception {
		List<ScoreRecord> list = new ArrayList<>();
		for (ScoreRecord r : store.scoreRecords)
			if (r.userid == u.id)
				list.add(0, r);
		JSONArray data = new JSONArray();
		for (ScoreRecord r : Store.page(list, p, rows))
			data.put(new JSONObject().put("id", r.id).put("countent", r.content + (r.score > 0 ? " +" : " ") + r.score)
					.put("createtime", r.time.format(AccountMoneyApi.TIME)));
		return data;
	}

	/** IntegralRecord: totals and page p of list_row lines. */
	JSONObject myAllIntergral(Request q) throws Exception {
		Store.User u = q.user();
		return Router.ok("").put("myAllIntergral",
				totals(u).put("intergral", history(u, q.integer("p", 1), Math.max(q.integer("list_row", 5), 1))));
	}

	/** MyIntegral: totals, the farm and the latest three lines. */
	JSONObject myintergral(Request q) throws Exception {
		Store.User u = q.user();
		return Router.ok("").put("myAllIntergral", totals(u).put("farmname", u.farmname).put("picurl", u.picurl)
				.put("myintergral", history(u, 1, 3)));
	}

	/** Where a real prize goes: the address (id) must be the winner's. No login is sent. */
	JSONObject lotteryaddress(Request q) throws Exception {
		Store.Address a = Store.byId(store.addresses, q.integer("id", 0));
		Win w = Store.byId(store.wins, q.integer("lotteyid", 0));
		if (a == null || w == null || a.userid != w.userid || Store.byId(store.prizes, w.prizeid).isreal != 1)
			throw new ApiError(1, "领奖信息有误");
		w.addressid = a.id;
		return Router.ok("收货地址已提交，奖品将尽快寄出");
	}

	/** Where exchanged goods (jifenexid: the goods' id) go: the address owner's latest exchange still without one. */
	JSONObject exchangeaddress(Request q) throws Exception {
		Store.Address a = Store.byId(store.addresses, q.integer("id", 0));
		Exchange e = null;
		for (Exchange each : store.exchanges)
			if (a != null && each.userid == a.userid && each.goodsid == q.integer("jifenexid", 0) && each.addressid == 0)
				e = each;
		if (e == null)
			throw new ApiError(1, "没有待填写地址的兑换");
		e.addressid = a.id;
		return Router.ok("收货地址已提交，商品将尽快寄出");
	}

	static void seed(Store store) {
		addGoods(store, "田园帆布袋", 1, 100, 20);
		addGoods(store, "5元话费", 2, 50, 100);
		addGoods(store, "有机大米礼盒", 1, 500, 10);
		addGoods(store, "10元话费", 2, 300, 100);

		addPrize(store, "有机蔬菜礼盒", 1, 0, 1);
		addPrize(store, "50积分", 0, 50, 2);
		addPrize(store, "5积分", 0, 5, 10);
		addPrize(store, "田园帆布袋", 1, 0, 1);
		addPrize(store, "20积分", 0, 20, 5);
		addPrize(store, "10积分", 0, 10, 8);

		// the seed user's points (120) as earned and spent
		Store.User u = store.user(Store.SEED_PHONE);
		int points = u.score;
		u.score = 0;
		LocalDateTime now = LocalDateTime.now();
		String[] contents = { "注册赠送", "首次种植奖励", "每日签到", "每日签到", "分享有礼", "积分抽奖", "购物返积分" };
		int[] scores = { 50, 30, 5, 5, 10, -10, 30 };
		int[] daysAgo = { 30, 25, 20, 19, 15, 10, 3 };
		for (int i = 0; i < scores.length; i++)
			score(store, u, scores[i], contents[i]).time = now.minusDays(daysAgo[i]);
		u.score = points;
	}

	static void addGoods(Store store, String title, int type, int score, int stock) {
		Goods g = new Goods();
		g.id = Store.nextId(store.integralGoods);
		g.title = title;
		g.type = type;
		g.score = score;
		g.stock = stock;
		g.icon = Store.img("integral" + g.id);
		store.integralGoods.add(g);
	}

	/** The wheel has six sectors of 60 degrees, in the order they are added. */
	static void addPrize(Store store, String name, int isreal, int score, int weight) {
		Prize p = new Prize();
		p.id = Store.nextId(store.prizes);
		p.name = name;
		p.isreal = isreal;
		p.score = score;
		p.weight = weight;
		p.first = (p.id - 1) * 60;
		p.end = p.first + 60;
		store.prizes.add(p);
	}
}
