package apistub;

import org.json.JSONObject;

/**
 * Stand-in for the controller Member (account, points, trade password).
 */
public class MemberApi {
	final Store store;

	public MemberApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Member", "my", this::my);
		r.on("Member", "isSetTraderPassword", this::isSetTraderPassword);
	}

	/** MainMember: balance, points and the red dots (unread messages, changed orders, new coupons). */
	JSONObject my(Request q) throws Exception {
		Store.User u = q.user();
		int unread = 0, orderread = 0, couponnew = 0;
		for (Store.Message m : store.messages)
			if (m.userid == u.id && !m.read)
				unread++;
		for (Store.Order o : store.orders)
			if (o.userid == u.id && !o.seen)
				orderread++;
		for (Store.Coupon c : store.coupons)
			if (c.userid == u.id && c.isNew)
				couponnew++;
		return Router.ok("").put("balance", Store.money(u.balance)).put("score", u.score)
				.put("unread_messages", unread).put("orderread", orderread).put("couponnew", couponnew);
	}

	/** is_set 1 when the user has a trade password. */
	JSONObject isSetTraderPassword(Request q) throws Exception {
		Store.User u = q.user();
		return Router.ok("").put("is_set", u.tradePassword == null ? 0 : 1);
	}
}
