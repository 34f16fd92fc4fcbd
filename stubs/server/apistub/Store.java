package apistub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The state of the stand-in for the shop's API server (see ApiServer), in memory: the rows the shop's database would hold. seed() fills it with
 * a few rows of each kind; the controller classes read and change it. Tests reach it through
 * Store.get() and may read or set any public field (a balance, the server's version, ...).
 * Requests are handled one at a time while holding this object's lock.
 */
public class Store {

	/** Seed user with money, points, plantings and a trade password. */
	public static final String SEED_PHONE = "13800138000";
	public static final String SEED_PASSWORD = "123456";
	public static final String SEED_TRADE_PASSWORD = "666666";
	/** Second user: 5.00 in the account, no trade password, nothing planted. */
	public static final String POOR_PHONE = "13900139000";
	public static final String POOR_PASSWORD = "123456";
	/** Rows a page of a list holds where the page sends no size. */
	public static final int PAGE_SIZE = 10;

	private static final Store instance = new Store();

	public static Store get() {
		return instance;
	}

	public static class Row {
		public int id;
	}

	public static class User extends Row {
		public String phone, password, token, nickname, farmname, picurl;
		public double balance;
		public int score;
		/** null: no trade password set yet */
		public String tradePassword;
		/** region picked at registration, and the referrer's phone ("" for none) */
		public String province, city, district, inviter;
	}

	/** A seed plan on sale in the seed tab; users plant it on their farm. */
	public static class Plan extends Row {
		public String salename, pic, matureperiod, tishi, zhouqiname;
		public LocalDate plantdate;
		public double price, minoutput, maxoutput;
		public int state = 1, buycount, weeks;
		public int[] units;
		/** ToolKind ids used while it grows */
		public int[] tools;
		/** area (㎡) still on sale; a purchase takes its area from here */
		public int stock;
	}

	/** A user's crop: a plan bought for some area, planted (growing) or waiting to be sown. */
	public static class Planting extends Row {
		public int userid, planid, area, grownWeeks;
		public boolean planted;
		public LocalDate buytime;
	}

	/** A paid seed order (seedorder/submitorder or buy2): each line a plan bought for an area. */
	public static class SeedOrder extends Row {
		public int userid, addressid;
		public String bigorder;
		public double allmoney;
		public final List<SeedLine> lines = new ArrayList<>();
	}

	public static class SeedLine {
		public int planid, area;
		public double money;
	}

	public static class ToolKind extends Row {
		public String name, pic;
	}

	public static class Goods extends Row {
		public String name, pic, intro, mark, business, maturetime, standard, listTitle;
		public double price;
		public int stock, coupon, maxNum;
		/** "" = sold everywhere; city "" = the whole province */
		public String province = "", city = "";
		/** kg per unit, for the freight */
		public double weight = 0.5;
		public int sales, views;
		/** the farm camera that films it (group and camera names); "" = none */
		public String camGroup = "", camName = "";
	}

	public static class CartItem extends Row {
		public int userid, goodsid, num;
	}

	public static class SeedCartItem extends Row {
		public int userid, planid;
	}

	public static class Banner extends Row {
		public String img, name, url;
	}

	public static class Message extends Row {
		public int userid;
		public String title, content, messagetype = "1";
		public boolean read;
		public LocalDateTime createtime = LocalDateTime.now();
	}

	public static class Order extends Row {
		public int userid;
		/** false: the order changed since the user last looked (red dot) */
		public boolean seen;
	}

	public static class Coupon extends Row {
		public int userid;
		public double price;
		public boolean isNew;
		/** 1 market orders, 2 seed orders; least: the goods amount it needs */
		public int kind = 1;
		public double least;
		public LocalDate expires = LocalDate.now().plusDays(30);
		public boolean used;
	}

	/** A market order (Myorder): paid from the balance; status 1 paid, 2 shipped, 3 received. */
	public static class ShopOrder extends Order {
		public String sn, consignee, mobile, province, city, district, address;
		public double goodsAmount, freight, couponPrice, amount;
		public int status, couponid;
		public boolean commented, deleted;
		public java.time.LocalDateTime created;
		public final List<OrderItem> items = new ArrayList<>();
	}

	/** One goods line of a market order; its id is the order's id * 100 + its number. */
	public static class OrderItem extends Row {
		public int goodsid, num;
		public String name, pic, standard;
		public double price;
	}

	public static class Review extends Row {
		public int userid, goodsid, star;
		public String content, time;
	}

	/** A delivery of the user's harvest (Distributorder): status 1 on the way, 2 received; its freight is paid apart. */
	public static class Delivery extends Order {
		public String sn, consignee, mobile, addressinfo, time, waybill;
		public int status;
		public double weight, fee;
		public boolean feePaid, deleted;
		/** crop name and weight in jin, per line */
		public final List<String[]> crops = new ArrayList<>();
	}

	public static class Area {
		public String province;
		public List<String> cities;
	}

	/** A receiving address (Consignee); one per user may be the default. */
	public static class Address extends Row {
		public int userid;
		public String consignee, mobile, province, city, district, address;
		public boolean isDefault;
	}

	public final List<User> users = new ArrayList<>();
	public final List<Plan> plans = new ArrayList<>();
	public final List<Planting> plantings = new ArrayList<>();
	public final List<ToolKind> tools = new ArrayList<>();
	public final List<Goods> goods = new ArrayList<>();
	public final List<CartItem> carts = new ArrayList<>();
	public final List<SeedCartItem> seedCarts = new ArrayList<>();
	public final List<Banner> marketBanners = new ArrayList<>();
	public final List<Banner> seedBanners = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<Order> orders = new ArrayList<>();
	public final List<Coupon> coupons = new ArrayList<>();
	public final List<Review> reviews = new ArrayList<>();
	public final List<Area> areas = new ArrayList<>();
	public final List<Address> addresses = new ArrayList<>();
	/** the balance (AccountMoneyApi): account lines, top-ups, withdrawals */
	public final List<AccountMoneyApi.Change> accountChanges = new ArrayList<>();
	public final List<AccountMoneyApi.Recharge> recharges = new ArrayList<>();
	public final List<AccountMoneyApi.Cash> cashes = new ArrayList<>();
	/** points (IntegralApi): history, the mall's goods, the wheel's prizes, wins, exchanges */
	public final List<IntegralApi.ScoreRecord> scoreRecords = new ArrayList<>();
	public final List<IntegralApi.Goods> integralGoods = new ArrayList<>();
	public final List<IntegralApi.Prize> prizes = new ArrayList<>();
	public final List<IntegralApi.Win> wins = new ArrayList<>();
	public final List<IntegralApi.Exchange> exchanges = new ArrayList<>();
	/** Member/addFeedback (MessageApi) */
	public final List<MessageApi.Feedback> feedbacks = new ArrayList<>();
	public final List<SeedOrder> seedOrders = new ArrayList<>();
	/** videoit: camera name -> the user watching it (one viewer at a time) */
	public final Map<String, Integer> cameraViewers = new HashMap<>();
	/** videoit/notify typeid 1: user id -> the camera the user waits for */
	public final Map<Integer, String> cameraWaiting = new HashMap<>();
	/** phone -> the last SMS code sent to it */
	public final Map<String, String> smsCodes = new HashMap<>();
	/** URL path -> an uploaded file (a new avatar), served by Assets */
	public final Map<String, byte[]> uploads = new HashMap<>();
	/** AppErrorLog/AddErrorLog reports: appkey, type, version, error */
	public final List<JSONObject> errorLogs = new ArrayList<>();
	/** main/maindata: clicks per kindid (0 = the "buy seeds" placeholder) */
	public final Map<Integer, Integer> clicks = new HashMap<>();
	/** main/shareit requests: type, id, userid */
	public final List<JSONObject> shares = new ArrayList<>();
	/** the forum (ForumApi): posts and their comments */
	public final List<ForumApi.Theme> themes = new ArrayList<>();
	public final List<ForumApi.Comment> comments = new ArrayList<>();
	/** Member/inviteFriend: userid, phonenumber */
	public final List<JSONObject> invitations = new ArrayList<>();
	/** main/versionid: an update is offered when this exceeds the app's versionCode */
	public int version;
	/** bumping it changes the tool zip URLs, so the app downloads them again */
	public int toolVersion;

	final Random random = new Random();

	private Store() {
		seed();
	}

	/** Empties the store and seeds it again. */
	public synchronized void reset() {
		for (List<?> list : Arrays.asList(users, plans, plantings, tools, goods, carts, seedCarts, marketBanners,
				seedBanners, messages, orders, coupons, areas, errorLogs, shares, accountChanges, recharges, cashes,
				scoreRecords, integralGoods, prizes, wins, exchanges, feedbacks, themes, comments, invitations, addresses, reviews,
				seedOrders))
			list.clear();
		smsCodes.clear();
		uploads.clear();
		clicks.clear();
		cameraViewers.clear();
		cameraWaiting.clear();
		seed();
	}

	/** Logs in as the app would: a fresh token replaces the old one. null on a wrong phone or password. */
	public synchronized User login(String phone, String password) {
		User u = user(phone);
		if (u == null || !u.password.equals(password))
			return null;
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u;
	}

	/** Makes and remembers a 4-digit code for phone (the pages take 4 digits), as if sent by SMS. */
	public synchronized String issueSmsCode(String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		smsCodes.put(phone, code);
		return code;
	}

	public synchronized User user(String phone) {
		for (User u : users)
			if (u.phone.equals(phone))
				return u;
		return null;
	}

	public synchronized User userById(String id) {
		for (User u : users)
			if (String.valueOf(u.id).equals(id))
				return u;
		return null;
	}

	public static <T extends Row> T byId(List<T> list, int id) {
		for (T row : list)
			if (row.id == id)
				return row;
		return null;
	}

	public static int nextId(List<? extends Row> list) {
		int max = 0;
		for (Row row : list)
			max = Math.max(max, row.id);
		return max + 1;
	}

	/** Page p (1-based) of rows rows; empty past the end. */
	public static <T> List<T> page(List<T> list, int p, int rows) {
		int from = Math.max(0, (p - 1) * rows);
		return list.subList(Math.min(from, list.size()), Math.min(from + rows, list.size()));
	}

	public synchronized List<Planting> plantingsOf(User u) {
		List<Planting> list = new ArrayList<>();
		for (Planting p : plantings)
			if (p.userid == u.id)
				list.add(p);
		return list;
	}

	/** Lines in the user's market cart (the basket badge). */
	public synchronized int cartCount(User u) {
		int n = 0;
		for (CartItem c : carts)
			if (c.userid == u.id)
				n++;
		return n;
	}

	public synchronized List<Integer> seedCartPlans(User u) {
		List<Integer> ids = new ArrayList<>();
		for (SeedCartItem c : seedCarts)
			if (c.userid == u.id)
				ids.add(c.planid);
		return ids;
	}

	public static String img(String name) {
		return "http://img.stub.example/" + name + ".png";
	}

	public static String web(String name) {
		return "http://web.stub.example/" + name + ".html";
	}

	public String toolZip(ToolKind t) {
		return "http://res.stub.example/tools/t" + t.id + "-v" + toolVersion + ".zip";
	}

	public String apkUrl() {
		return "http://res.stub.example/apk/tianyuan-" + version + ".apk";
	}

	public static String money(double value) {
		return String.format("%.2f", value);
	}

	void seed() {
		version = manifestVersionCode();
		toolVersion = 1;

		User u = addUser(SEED_PHONE, SEED_PASSWORD, "小田", "小田的农场", 500, 120);
		u.tradePassword = SEED_TRADE_PASSWORD;
		addUser(POOR_PHONE, POOR_PASSWORD, "阿禾", "阿禾的农场", 5, 0);

		addTool("浇水");
		addTool("施肥");
		addTool("除草");
		addTool("捉虫");

		LocalDate today = LocalDate.now();
		addPlan("有机生菜", "lettuce", today.minusDays(21), 8, "5.00", 2, 3.5, 36, "", "幼苗期", new int[] { 5, 10, 20 },
				new int[] { 1, 2, 3 });
		addPlan("樱桃番茄", "tomato", today.plusDays(6), 12, "8.50", 3, 5, 18, "限时优惠", "", new int[] { 10, 20, 30 },
				new int[] { 1, 2, 4 });
		addPlan("水果黄瓜", "cucumber", today.plusDays(12), 10, "6.80", 4, 6, 9, "", "", new int[] { 10, 20 },
				new int[] { 1, 3, 4 });
		addPlan("红颜草莓", "strawberry", today, 16, "15.00", 1, 2, 27, "新品", "", new int[] { 5, 10 },
				new int[] { 1, 2, 3, 4 });

		addPlanting(u, 1, 10, true, 3);
		addPlanting(u, 2, 20, false, 0);
		addSeedOrder(u, 1, 10, 2, 20);

		addBanner(marketBanners, "market-banner1", "当季鲜蔬");
		addBanner(marketBanners, "market-banner2", "新人专享");
		addBanner(seedBanners, "seed-banner1", "认领一块地");
		addBanner(seedBanners, "seed-banner2", "种植季开始");

		addGoods("农家土鸡蛋", 28, "30枚/盒", "热卖", 50, "", "");
		addGoods("有机菜心", 12.8, "500g/份", "", 120, "", "");
		addGoods("沙田柚", 19.9, "2个/份", "产地直发", 80, "广东省", "");
		addGoods("增城迟菜心", 16.5, "500g/份", "", 60, "广东省", "广州市");
		addGoods("从化荔枝", 39, "1kg/箱", "预售", 0, "广东省", "广州市");
		addGoods("密云板栗", 22, "500g/袋", "", 40, "北京市", "");
		addGoods("五常大米", 59, "5kg/袋", "", 30, "", "");
		addGoods("高山土豆", 9.9, "1kg/份", "", 200, "", "");

		addCart(u, 1, 2);
		addCart(u, 7, 1);
		addSeedCart(u, 3);

		addMessage(u, "欢迎来到田园", "您的农场已开通。", true);
		addMessage(u, "生菜已进入幼苗期", "您种植的有机生菜已生长3周。", false);
		Order o = new Order();
		o.id = nextId(orders);
		o.userid = u.id;
		o.seen = false;
		orders.add(o);

		addArea("广东省", "广州市", "深圳市", "佛山市", "东莞市");
		addArea("北京市", "北京市");
		addArea("上海市", "上海市");
		addArea("浙江省", "杭州市", "宁波市", "温州市");
		addArea("江苏省", "南京市", "苏州市", "无锡市");
		addArea("四川省", "成都市", "绵阳市");
		ForumApi.seed(this);

		AccountMoneyApi.seed(this);
		IntegralApi.seed(this);
		MessageApi.seed(this);
		addAddress(u, "小田", "13800138000", "广东省", "广州市", "天河区", "田园路1号", true);
		ShopApi.seed(this);
		CouponApi.seed(this, u);
		OrderApi.seed(this, u);
	}

	User addUser(String phone, String password, String nickname, String farmname, double balance, int score) {
		User u = new User();
		u.id = nextId(users);
		u.phone = phone;
		u.password = password;
		u.token = "seed" + u.id;
		u.nickname = nickname;
		u.farmname = farmname;
		u.picurl = img("avatar" + u.id);
		u.balance = balance;
		u.score = score;
		users.add(u);
		return u;
	}

	void addTool(String name) {
		ToolKind t = new ToolKind();
		t.id = nextId(tools);
		t.name = name;
		t.pic = img("tool" + t.id);
		tools.add(t);
	}

	void addPlan(String salename, String pic, LocalDate plantdate, int weeks, String price, double minoutput,
			double maxoutput, int buycount, String tishi, String zhouqiname, int[] units, int[] tools) {
		Plan p = new Plan();
		p.id = nextId(plans);
		p.salename = salename;
		p.pic = img(pic);
		p.plantdate = plantdate;
		p.weeks = weeks;
		p.matureperiod = weeks * 7 + "天";
		p.price = Double.parseDouble(price);
		p.minoutput = minoutput;
		p.maxoutput = maxoutput;
		p.buycount = buycount;
		p.tishi = tishi;
		p.zhouqiname = zhouqiname;
		p.units = units;
		p.tools = tools;
		p.stock = 200;
		plans.add(p);
	}

	void addPlanting(User u, int planid, int area, boolean planted, int grownWeeks) {
		Planting p = new Planting();
		p.id = nextId(plantings);
		p.userid = u.id;
		p.planid = planid;
		p.area = area;
		p.planted = planted;
		p.grownWeeks = grownWeeks;
		p.buytime = LocalDate.now().minusDays(grownWeeks * 7 + 3);
		plantings.add(p);
	}

	/** A paid order for the plans and areas given in pairs (planid, area, ...), as the seeded plantings came from. */
	SeedOrder addSeedOrder(User u, int... planAreas) {
		SeedOrder o = new SeedOrder();
		o.id = nextId(seedOrders);
		o.userid = u.id;
		o.bigorder = "S" + LocalDate.now().toString().replace("-", "") + String.format("%04d", o.id);
		for (int i = 0; i < planAreas.length; i += 2) {
			SeedLine line = new SeedLine();
			line.planid = planAreas[i];
			line.area = planAreas[i + 1];
			line.money = byId(plans, line.planid).price * line.area;
			o.lines.add(line);
			o.allmoney += line.money;
		}
		seedOrders.add(o);
		return o;
	}

	void addBanner(List<Banner> list, String name, String title) {
		Banner b = new Banner();
		b.id = nextId(list);
		b.img = img(name);
		b.name = title;
		b.url = web(name);
		list.add(b);
	}

	void addGoods(String name, double price, String standard, String mark, int stock, String province, String city) {
		Goods g = new Goods();
		g.id = nextId(goods);
		g.name = name;
		g.pic = img("goods" + g.id);
		g.intro = name + "，产地直供";
		g.mark = mark;
		g.business = "田园自营";
		g.maturetime = "每日采摘";
		g.standard = standard;
		g.listTitle = stock > 0 ? "现货" : "已售罄";
		g.price = price;
		g.stock = stock;
		g.coupon = 1;
		g.maxNum = Math.min(stock, 10);
		g.province = province;
		g.city = city;
		goods.add(g);
	}

	void addCart(User u, int goodsid, int num) {
		CartItem c = new CartItem();
		c.id = nextId(carts);
		c.userid = u.id;
		c.goodsid = goodsid;
		c.num = num;
		carts.add(c);
	}

	void addSeedCart(User u, int planid) {
		SeedCartItem c = new SeedCartItem();
		c.id = nextId(seedCarts);
		c.userid = u.id;
		c.planid = planid;
		seedCarts.add(c);
	}

	Message addMessage(User u, String title, String content, boolean read) {
		Message m = new Message();
		m.id = nextId(messages);
		m.userid = u.id;
		m.title = title;
		m.content = content;
		m.read = read;
		messages.add(m);
		return m;
	}

	public Address addAddress(User u, String consignee, String mobile, String province, String city, String district,
			String address, boolean isDefault) {
		Address a = new Address();
		a.id = nextId(addresses);
		a.userid = u.id;
		a.consignee = consignee;
		a.mobile = mobile;
		a.province = province;
		a.city = city;
		a.district = district;
		a.address = address;
		a.isDefault = isDefault;
		addresses.add(a);
		return a;
	}

	/** The user's addresses, the default first. */
	public synchronized List<Address> addressesOf(User u) {
		List<Address> list = new ArrayList<>();
		for (Address a : addresses)
			if (a.userid == u.id)
				list.add(a.isDefault ? 0 : list.size(), a);
		return list;
	}

	void addArea(String province, String... cities) {
		Area a = new Area();
		a.province = province;
		a.cities = Arrays.asList(cities);
		areas.add(a);
	}

	/** The app's versionCode from src/main/AndroidManifest.xml, so the update check finds nothing new. */
	static int manifestVersionCode() {
		try {
			File manifest = ApiServer.projectFile("src/main/AndroidManifest.xml");
			String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(text);
			return m.find() ? Integer.parseInt(m.group(1)) : 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
