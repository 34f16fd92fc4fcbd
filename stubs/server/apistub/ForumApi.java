package apistub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller community (the forum): posts with up to three pictures, comments,
 * the forum team's replies to comments, and likes on each of them (one per user).
 */
public class ForumApi {
	final Store store;

	public ForumApi(Store store) {
		this.store = store;
	}

	/** A post; userid 0 is the forum team (is_admin 1). */
	public static class Theme extends Store.Row {
		public int userid, fine, viewcount;
		public String content, fabutime;
		public final List<String> imgs = new ArrayList<>();
		/** the uploaded pictures, in the order of imgs */
		public final List<Request.Part> pictures = new ArrayList<>();
		public final Set<Integer> praisers = new HashSet<>();
	}

	/** A comment on a post, with the forum team's reply ("" none) and the likes of both. */
	public static class Comment extends Store.Row {
		public int themeid, userid;
		public String content, fabutime, reply = "", replytime = "";
		public final Set<Integer> praisers = new HashSet<>();
		public final Set<Integer> replyPraisers = new HashSet<>();
	}

	public void register(Router r) {
		r.on("community", "index", this::index);
		r.on("community", "detail", this::detail);
		r.on("community", "add", this::add);
		r.on("community", "comment", this::comment);
		r.on("community", "themepraise", this::themepraise);
		r.on("community", "commentpraise", this::commentpraise);
		r.on("community", "replypraise", this::replypraise);
	}

	/** A page of posts, the newest first. */
	JSONObject index(Request q) throws Exception {
		List<Theme> all = new ArrayList<>(store.themes);
		all.sort((a, b) -> b.id - a.id);
		JSONArray list = new JSONArray();
		for (Theme t : Store.page(all, q.integer("pageno", 1), q.integer("countperpage", 5)))
			list.put(header(t).put("uname", t.userid == 0 ? "田园说" : author(t.userid).nickname));
		return Router.ok("").put("data", new JSONObject().put("list", list));
	}

	/** A post (its header on every page) and a page of its comments, the oldest first. */
	JSONObject detail(Request q) throws Exception {
		Theme t = theme(q.integer("id", 0));
		int pageno = q.integer("pageno", 1);
		if (pageno == 1)
			t.viewcount++;
		JSONArray comments = new JSONArray();
		for (Comment c : Store.page(commentsOf(t), pageno, q.integer("countperpage", 5))) {
			Store.User u = author(c.userid);
			comments.put(new JSONObject().put("id", String.valueOf(c.id)).put("communitythemeid", String.valueOf(t.id))
					.put("content", c.content).put("score", "0").put("fabutime", c.fabutime)
					.put("memberid", String.valueOf(c.userid)).put("huifu", c.reply.isEmpty() ? "0" : "1")
					.put("username", u.nickname).put("farmname", u.farmname).put("picurl", u.picurl)
					.put("commentpraisecount", c.praisers.size()).put("replyid", c.reply.isEmpty() ? "" : "r" + c.id)
					.put("reply", c.reply).put("replytime", c.replytime).put("replypraisecount", c.replyPraisers.size()));
		}
		JSONObject data = header(t).put("name", t.userid == 0 ? "田园说" : author(t.userid).nickname).put("comment", comments);
		return Router.ok("").put("data", data);
	}

	/** A new post (multipart): content and the pictures uploadedfile0..2, served as they came. */
	JSONObject add(Request q) throws Exception {
		Store.User u = q.user();
		String content = q.str("content").trim();
		if (content.isEmpty())
			throw new ApiError(3, "内容不能为空");
		if (content.length() < 15)
			throw new ApiError(3, "内容不能少于十五字");
		Theme t = new Theme();
		t.id = Store.nextId(store.themes);
		t.userid = u.id;
		t.content = content;
		t.fabutime = now();
		for (int i = 0; i < 3; i++) {
			Request.Part p = q.files.get("uploadedfile" + i);
			if (p == null)
				continue;
			t.pictures.add(p);
			String path = "/upload/forum/t" + t.id + "-" + i + ".jpg";
			store.uploads.put(path, p.data);
			t.imgs.add("http://img.stub.example" + path);
		}
		store.themes.add(t);
		return Router.ok("发布成功");
	}

	JSONObject comment(Request q) throws Exception {
		Store.User u = q.user();
		Theme t = theme(q.integer("id", 0));
		String content = q.str("content").trim();
		if (content.isEmpty())
			throw new ApiError(3, "评论内容不能为空");
		Comment c = new Comment();
		c.id = Store.nextId(store.comments);
		c.themeid = t.id;
		c.userid = u.id;
		c.content = content;
		c.fabutime = now();
		store.comments.add(c);
		return Router.ok("评论成功");
	}

	/** Likes answer the new count as data; a second like by the same user is refused. */
	JSONObject themepraise(Request q) throws Exception {
		Store.User u = q.user();
		return praise(theme(q.integer("themeid", 0)).praisers, u);
	}

	JSONObject commentpraise(Request q) throws Exception {
		Store.User u = q.user();
		return praise(comment(q.str("commentid")).praisers, u);
	}

	JSONObject replypraise(Request q) throws Exception {
		Store.User u = q.user();
		String id = q.str("replyid");
		Comment c = id.startsWith("r") ? comment(id.substring(1)) : null;
		if (c == null || c.reply.isEmpty())
			throw new ApiError(3, "回复不存在");
		return praise(c.replyPraisers, u);
	}

	JSONObject praise(Set<Integer> praisers, Store.User u) throws Exception {
		if (!praisers.add(u.id))
			throw new ApiError(3, "您已经赞过了");
		return Router.ok("点赞成功").put("data", praisers.size());
	}

	JSONObject header(Theme t) throws Exception {
		Store.User u = t.userid == 0 ? null : author(t.userid);
		return new JSONObject().put("id", t.id).put("title", "").put("yinyan", "").put("content", t.content)
				.put("shows", "1").put("top", "0").put("viewcount", String.valueOf(t.viewcount))
				.put("adminid", t.userid == 0 ? "1" : "0").put("fabutime", t.fabutime).put("dingshi", "")
				.put("fine", t.fine).put("logo", u == null ? "" : u.picurl).put("is_admin", t.userid == 0 ? 1 : 0)
				.put("praisecount", t.praisers.size()).put("commentcount", commentsOf(t).size())
				.put("imgs", new JSONArray(t.imgs));
	}

	Theme theme(int id) {
		Theme t = Store.byId(store.themes, id);
		if (t == null)
			throw new ApiError(3, "帖子不存在");
		return t;
	}

	Comment comment(String id) {
		for (Comment c : store.comments)
			if (String.valueOf(c.id).equals(id))
				return c;
		throw new ApiError(3, "评论不存在");
	}

	Store.User author(int userid) {
		return Store.byId(store.users, userid);
	}

	List<Comment> commentsOf(Theme t) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : store.comments)
			if (c.themeid == t.id)
				list.add(c);
		return list;
	}

	static String now() {
		return LocalDateTime.now().format(AccountMoneyApi.TIME);
	}

	/** Two posts: one by the forum team with a picture, one by the seed user with a comment and a reply. */
	static void seed(Store store) {
		Theme t = new Theme();
		t.id = 1;
		t.content = "春播季开始了，认领一块地，把生菜、番茄和黄瓜种起来吧。";
		t.fabutime = "2024-03-01 09:00";
		t.fine = 1;
		t.imgs.add(Store.img("forum/spring"));
		store.themes.add(t);
		t = new Theme();
		t.id = 2;
		t.userid = 1;
		t.content = "我的生菜已经长了三周，叶子很嫩，下周就能收第一茬了。";
		t.fabutime = "2024-03-05 18:30";
		store.themes.add(t);
		Comment c = new Comment();
		c.id = 1;
		c.themeid = 2;
		c.userid = 2;
		c.content = "看着真不错！";
		c.fabutime = "2024-03-05 20:00";
		c.reply = "谢谢支持，祝您种植愉快。";
		c.replytime = "2024-03-06 09:00";
		store.comments.add(c);
	}
}
