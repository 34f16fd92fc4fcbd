package apistub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller Message (the user's messages: list, read, delete, detail) and for the
 * feedback actions of Member (addFeedback, myFeedback).
 */
public class MessageApi {

	/** A user's feedback and the shop's reply ("" until someone answers). */
	public static class Feedback extends Store.Row {
		public int userid;
		public String content, reply = "";
		public LocalDateTime time = LocalDateTime.now(), replytime;
	}

	final Store store;

	public MessageApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Message", "messageList", this::messageList);
		r.on("Message", "changeStatus", this::changeStatus);
		r.on("Message", "messageDetail", this::messageDetail);
		r.on("Member", "addFeedback", this::addFeedback);
		r.on("Member", "myFeedback", this::myFeedback);
	}

	static JSONObject json(Store.Message m) throws Exception {
		return new JSONObject().put("id", m.id).put("messagetype", m.messagetype).put("title", m.title)
				.put("content", m.content).put("status", m.read ? 1 : 0)
				.put("createtime", m.createtime.format(AccountMoneyApi.TIME));
	}

	Store.Message own(Request q, Store.User u) {
		Store.Message m = Store.byId(store.messages, q.integer("id", 0));
		if (m == null || m.userid != u.id)
			throw new ApiError(1, "消息不存在");
		return m;
	}

	/** The user's messages, the newest first, in three groups: today, the last week, earlier. */
	JSONObject messageList(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray today = new JSONArray(), lastweek = new JSONArray(), early = new JSONArray();
		LocalDate now = LocalDate.now();
		List<Store.Message> list = new ArrayList<>();
		for (Store.Message m : store.messages)
			if (m.userid == u.id)
				list.add(m);
		list.sort(Comparator.comparing((Store.Message m) -> m.createtime).reversed());
		for (Store.Message m : list) {
			LocalDate day = m.createtime.toLocalDate();
			(day.equals(now) ? today : day.isAfter(now.minusDays(7)) ? lastweek : early).put(json(m));
		}
		return Router.ok("").put("message", new JSONObject().put("today", today).put("lastweek", lastweek).put("early", early));
	}

	/** flag "1001" deletes, "1002" marks read. The page reads its text from data, on failure too. */
	JSONObject changeStatus(Request q) throws Exception {
		try {
			Store.Message m = own(q, q.user());
			if (q.str("flag").equals("1001")) {
				store.messages.remove(m);
				return Router.ok("").put("data", "删除成功");
			}
			if (!q.str("flag").equals("1002"))
				throw new ApiError(1, "操作有误");
			m.read = true;
			return Router.ok("").put("data", "");
		} catch (ApiError e) {
			return e.fill(new JSONObject().put("data", e.getMessage()));
		}
	}

	JSONObject messageDetail(Request q) throws Exception {
		Store.Message m = own(q, q.user());
		return Router.ok("").put("message", json(m));
	}

	JSONObject addFeedback(Request q) throws Exception {
		Store.User u = q.user();
		String content = q.str("content").trim();
		if (content.isEmpty())
			throw new ApiError(1, "请输入反馈内容");
		Feedback f = new Feedback();
		f.id = Store.nextId(store.feedbacks);
		f.userid = u.id;
		f.content = content;
		store.feedbacks.add(f);
		return Router.ok("感谢您的反馈");
	}

	/** The user's feedback, the oldest first, with the replies. */
	JSONObject myFeedback(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray list = new JSONArray();
		for (Feedback f : store.feedbacks)
			if (f.userid == u.id)
				list.put(new JSONObject().put("id", f.id).put("content", f.content)
						.put("addtime", f.time.format(AccountMoneyApi.TIME)).put("isreply", f.reply.isEmpty() ? 0 : 1)
						.put("reply", f.reply)
						.put("replytime", f.replytime == null ? "" : f.replytime.format(AccountMoneyApi.TIME)));
		return Router.ok("").put("datalist", list);
	}

	/** Older messages for the seed user (a week's and a month's) and a feedback that was answered. */
	static void seed(Store store) {
		Store.User u = store.user(Store.SEED_PHONE);
		LocalDateTime now = LocalDateTime.now();
		store.addMessage(u, "提现已到账", "您申请提现的100.00元已转入支付宝账户。", true).createtime = now.minusDays(5);
		store.addMessage(u, "积分商城上新", "积分商城新增有机大米礼盒，快来兑换吧。", true).createtime = now.minusDays(20);
		Feedback f = new Feedback();
		f.id = Store.nextId(store.feedbacks);
		f.userid = u.id;
		f.content = "生菜什么时候可以收获？";
		f.time = now.minusDays(8);
		f.reply = "您好，生菜预计两周后成熟，成熟后会通知您。";
		f.replytime = now.minusDays(7);
		store.feedbacks.add(f);
	}
}
