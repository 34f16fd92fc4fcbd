package apistub;

import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the balance's actions of the controllers Member (recharge, dorecharge, rechargeList,
 * accountChange, applyCash, cashList) and Alipay (getPaysetting, and notify: the payment service's
 * notice that a recharge was paid, which the PayTask stand-in sends as the real service would).
 */
public class AccountMoneyApi {
	/** Where the payment service reports a paid recharge. */
	public static final String NOTIFY_URL = "http://www.app-server.example/apisecond.php?c=Alipay&a=notify";
	static final String[] PAY_TYPES = { "田园", "支付宝", "银行卡", "微信" };
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static String privateKey;

	/** A line of the account: amount > 0 in, < 0 out; balance is the balance after it. */
	public static class Change extends Store.Row {
		public int userid, paytype;
		public double amount, balance;
		public String content;
		public LocalDateTime time = LocalDateTime.now();
	}

	/** A top-up: status 1 unpaid, 2 paid. */
	public static class Recharge extends Store.Row {
		public int userid, payType, status = 1;
		public double amount;
		public String payNo;
		public LocalDateTime time = LocalDateTime.now();
	}

	/** A withdrawal: status 1 pending (its amount shows as frozen), 2 paid out. */
	public static class Cash extends Store.Row {
		public int userid, payType, status = 1;
		public double amount;
		public String cashto;
		public LocalDateTime time = LocalDateTime.now();
	}

	final Store store;

	public AccountMoneyApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Member", "recharge", this::recharge);
		r.on("Member", "dorecharge", this::dorecharge);
		r.on("Member", "rechargeList", this::rechargeList);
		r.on("Member", "accountChange", this::accountChange);
		r.on("Member", "applyCash", this::applyCash);
		r.on("Member", "cashList", this::cashList);
		r.on("Alipay", "getPaysetting", this::getPaysetting);
		r.on("Alipay", "notify", this::payNotify);
	}

	/** Moves the user's balance and writes the line UsrAccount lists (other controllers may use it too). */
	public static Change change(Store store, Store.User u, double amount, int paytype, String content) {
		u.balance = Math.round((u.balance + amount) * 100) / 100.0;
		Change c = new Change();
		c.id = Store.nextId(store.accountChanges);
		c.userid = u.id;
		c.paytype = paytype;
		c.amount = amount;
		c.balance = u.balance;
		c.content = content;
		store.accountChanges.add(c);
		return c;
	}

	/** Pays amount from the user's balance with a line of the account; error 8 when the balance is too low. */
	public static void pay(Store store, Store.User u, double amount, String content) {
		if (u.balance < amount)
			throw new ApiError(8, "余额不足，请先充值");
		change(store, u, -amount, 0, content);
	}

	/** The account shown before a top-up or a withdrawal. */
	JSONObject recharge(Request q) throws Exception {
		Store.User u = q.user();
		return Router.ok("").put("username", u.phone).put("balance", Store.money(u.balance)).put("buyer_email", "");
	}

	/** Opens an unpaid top-up; the app pays it through the payment service, which then calls notify. */
	JSONObject dorecharge(Request q) throws Exception {
		Store.User u = q.user();
		double amount = Math.round(q.params.optDouble("amount", 0) * 100) / 100.0;
		int payType = q.integer("pay_type", 0);
		if (!(amount > 0))
			throw new ApiError(1, "充值金额必须大于0");
		if (payType < 1 || payType > 3)
			throw new ApiError(1, "请选择充值方式");
		Recharge r = new Recharge();
		r.id = Store.nextId(store.recharges);
		r.userid = u.id;
		r.payType = payType;
		r.amount = amount;
		r.payNo = "TY" + r.time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + r.id;
		store.recharges.add(r);
		return Router.ok("").put("payinfo", new JSONObject().put("pay_id", r.id).put("pay_no", r.payNo)
				.put("amount", Store.money(amount)).put("title", "田园账户充值").put("notify_url", NOTIFY_URL));
	}

	/** The merchant's settings the app signs its payment order with (no parameters). */
	JSONObject getPaysetting(Request q) throws Exception {
		return Router.ok("").put("setting", new JSONObject().put("partner", "2088000000000001")
				.put("seller", "pay@tianyuan.example").put("private_key", privateKey()));
	}

	/** The payment service's notice: a paid top-up goes onto the balance once. Answers as the service expects. */
	Object payNotify(Request q) throws Exception {
		Recharge r = null;
		for (Recharge each : store.recharges)
			if (each.payNo.equals(q.str("out_trade_no")))
				r = each;
		if (r == null)
			return "fail";
		if (r.status == 1 && q.str("trade_status").equals("TRADE_SUCCESS")) {
			r.status = 2;
			change(store, Store.byId(store.users, r.userid), r.amount, r.payType, PAY_TYPES[r.payType] + "充值");
		}
		return "success";
	}

	JSONObject rechargeList(Request q) throws Exception {
		Store.User u = q.user();
		List<Recharge> list = new ArrayList<>();
		for (Recharge r : store.recharges)
			if (r.userid == u.id)
				list.add(0, r);
		JSONArray data = new JSONArray();
		for (Recharge r : Store.page(list, q.integer("p", 1), Store.PAGE_SIZE))
			data.put(new JSONObject().put("id", r.id).put("pay_type", r.payType).put("pay_type_format", PAY_TYPES[r.payType])
					.put("amount", Store.money(r.amount)).put("add_time", r.time.format(TIME)).put("pay_status", r.status)
					.put("pay_status_format", r.status == 2 ? "已支付" : "未支付"));
		return Router.ok("").put("datainfo", data);
	}

	/** The balance, the amount frozen by pending withdrawals and a page of the account's lines. */
	JSONObject accountChange(Request q) throws Exception {
		Store.User u = q.user();
		double frozen = 0;
		for (Cash c : store.cashes)
			if (c.userid == u.id && c.status == 1)
				frozen += c.amount;
		List<Change> list = new ArrayList<>();
		for (Change c : store.accountChanges)
			if (c.userid == u.id)
				list.add(0, c);
		JSONArray data = new JSONArray();
		for (Change c : Store.page(list, q.integer("p", 1), Store.PAGE_SIZE))
			data.put(new JSONObject().put("id", c.id).put("paytype", c.paytype).put("amount", Store.money(c.amount))
					.put("balance", Store.money(c.balance)).put("content", c.content).put("is_read", 1)
					.put("changetime", c.time.format(TIME)));
		return Router.ok("").put("balance", Store.money(u.balance)).put("dongjiejine", Store.money(frozen))
				.put("datainfo", data);
	}

	/**
	 * A withdrawal checks the trade password where it carries one (the WeChat page sends none); its amount
	 * leaves the balance and stays frozen until paid out.
	 */
	JSONObject applyCash(Request q) throws Exception {
		Store.User u = q.user();
		double amount = q.params.optDouble("amount", 0);
		int payType = q.integer("pay_type", 0);
		if (!(amount > 0))
			throw new ApiError(1, "请输入提现金额");
		if (payType < 1 || payType > 3)
			throw new ApiError(1, "请选择提现方式");
		String password = q.str("paypassword");
		if (!password.isEmpty())
			OrderApi.checkTradePassword(u, password);
		if (amount > u.balance)
			throw new ApiError(8, "账户金额不足");
		Cash c = new Cash();
		c.id = Store.nextId(store.cashes);
		c.userid = u.id;
		c.payType = payType;
		c.amount = amount;
		c.cashto = q.str("cashto");
		store.cashes.add(c);
		change(store, u, -amount, payType, "提现到" + PAY_TYPES[payType]);
		return Router.ok("提现申请已提交");
	}

	JSONObject cashList(Request q) throws Exception {
		Store.User u = q.user();
		List<Cash> list = new ArrayList<>();
		for (Cash c : store.cashes)
			if (c.userid == u.id)
				list.add(0, c);
		JSONArray data = new JSONArray();
		for (Cash c : Store.page(list, q.integer("p", 1), Store.PAGE_SIZE))
			data.put(new JSONObject().put("id", c.id).put("pay_type", c.payType).put("pay_type_format", PAY_TYPES[c.payType])
					.put("amount", Store.money(c.amount)).put("add_time", c.time.format(TIME)).put("status", c.status)
					.put("status_format", c.status == 2 ? "已到账" : "处理中"));
		return Router.ok("").put("datainfo", data);
	}

	/** A PKCS#8 RSA key, made once, for the app to sign its payment orders with. */
	static synchronized String privateKey() throws Exception {
		if (privateKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			privateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
		}
		return privateKey;
	}

	/** The seed users' past: the lines that led to their balances, a paid and an unpaid top-up, a withdrawal. */
	static void seed(Store store) {
		LocalDateTime now = LocalDateTime.now();
		Store.User u = store.user(Store.SEED_PHONE);
		double balance = u.balance;
		u.balance = 0;
		Recharge r = new Recharge();
		r.id = Store.nextId(store.recharges);
		r.userid = u.id;
		r.payType = 1;
		r.amount = 700;
		r.status = 2;
		r.payNo = "TY" + r.id;
		r.time = now.minusDays(20);
		store.recharges.add(r);
		change(store, u, 700, 1, "支付宝充值").time = r.time;
		change(store, u, -100, 0, "购买种子").time = now.minusDays(12);
		Cash c = new Cash();
		c.id = Store.nextId(store.cashes);
		c.userid = u.id;
		c.payType = 1;
		c.amount = 100;
		c.status = 2;
		c.cashto = u.phone;
		c.time = now.minusDays(6);
		store.cashes.add(c);
		change(store, u, -100, 1, "提现到支付宝").time = c.time;
		u.balance = balance;
		Recharge unpaid = new Recharge();
		unpaid.id = Store.nextId(store.recharges);
		unpaid.userid = u.id;
		unpaid.payType = 1;
		unpaid.amount = 50;
		unpaid.payNo = "TY" + unpaid.id;
		unpaid.time = now.minusDays(2);
		store.recharges.add(unpaid);

		Store.User poor = store.user(Store.POOR_PHONE);
		balance = poor.balance;
		poor.balance = 0;
		change(store, poor, balance, 0, "新用户红包").time = now.minusDays(3);
	}
}
