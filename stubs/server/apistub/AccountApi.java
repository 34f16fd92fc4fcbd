package apistub;

import org.json.JSONObject;

/**
 * Stand-in for the account calls of the controller Member: log in, register and reset the password
 * with an SMS code, change the login password, set and change the trade password, nickname and
 * avatar. SMS codes are kept in Store.smsCodes per phone, where a test reads them as the phone
 * would show them.
 */
public class AccountApi {
	final Store store;

	public AccountApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Member", "login", this::login);
		r.on("Member", "sendRegisterCode", this::sendRegisterCode);
		r.on("Member", "verifyMessageCode", this::verifyMessageCode);
		r.on("Member", "register", this::registerUser);
		r.on("Member", "sendResetpasswordCode", this::sendResetpasswordCode);
		r.on("Member", "resetPassword", this::resetPassword);
		r.on("Member", "changePassword", this::changePassword);
		r.on("Member", "sendMessageCode", this::sendMessageCode);
		r.on("Member", "SetTraderPassword", this::setTraderPassword);
		r.on("Member", "changeTraderPassword", this::changeTraderPassword);
		r.on("Member", "changeNickname", this::changeNickname);
		r.on("Member", "changeAvatar", this::changeAvatar);
	}

	/** A fresh token each time: the one handed out before is refused from now on (error 2). */
	JSONObject login(Request q) throws Exception {
		Store.User u = store.login(q.str("phonenumber"), q.str("password"));
		if (u == null)
			throw new ApiError(1, "手机号或密码错误");
		return account(Router.ok("登录成功"), u);
	}

	/** The fields UsrLogin and RegistInfo make their UserToken of. */
	JSONObject account(JSONObject answer, Store.User u) throws Exception {
		return answer.put("userid", String.valueOf(u.id)).put("username", u.phone).put("farmname", u.farmname)
				.put("nickname", u.nickname).put("token", u.token).put("picurl", u.picurl);
	}

	JSONObject sendRegisterCode(Request q) throws Exception {
		String phone = q.str("phonenumber");
		if (store.user(phone) != null)
			throw new ApiError(1, "该手机号已注册");
		store.issueSmsCode(phone);
		return Router.ok("验证码已发送");
	}

	/** Both the registration and the reset check their code here; the code stays valid for the next step. */
	JSONObject verifyMessageCode(Request q) throws Exception {
		checkCode(q.str("phonenumber"), q.str("messagecode"));
		return Router.ok("验证成功");
	}

	void checkCode(String phone, String code) {
		if (code.isEmpty() || !code.equals(store.smsCodes.get(phone)))
			throw new ApiError(1, "验证码错误");
	}

	void checkPasswords(Request q, String key) {
		if (q.str(key).length() < 6 || !q.str(key).equals(q.str("repssword")))
			throw new ApiError(1, "两次密码不一致");
	}

	/** With a referrer the page shows the message in its "注册成功" dialog (error_code 5). */
	JSONObject registerUser(Request q) throws Exception {
		String phone = q.str("phonenumber");
		checkCode(phone, q.str("messagecode"));
		checkPasswords(q, "password");
		if (store.user(phone) != null)
			throw new ApiError(1, "该手机号已注册");
		if (q.str("farmname").isEmpty() || q.str("province").isEmpty())
			throw new ApiError(1, "请填写农场名称和所在地区");
		Store.User u = store.addUser(phone, q.str("password"), q.str("farmname"), q.str("farmname"), 0, 0);
		u.picurl = "";
		u.province = q.str("province");
		u.city = q.str("city");
		u.district = q.str("district");
		u.inviter = q.str("inviter_phone");
		store.smsCodes.remove(phone);
		store.login(phone, u.password);
		if (u.inviter.isEmpty())
			return account(Router.ok("注册成功"), u);
		return account(Router.ok("注册成功，推荐人" + u.inviter + "已记录"), u).put("error_code", 5);
	}

	JSONObject sendResetpasswordCode(Request q) throws Exception {
		String phone = q.str("phonenumber");
		if (store.user(phone) == null)
			throw new ApiError(1, "该手机号未注册");
		store.issueSmsCode(phone);
		return Router.ok("验证码已发送");
	}

	JSONObject resetPassword(Request q) throws Exception {
		String phone = q.str("phonenumber");
		checkCode(phone, q.str("messagecode"));
		checkPasswords(q, "password");
		Store.User u = store.user(phone);
		if (u == null)
			throw new ApiError(1, "该手机号未注册");
		u.password = q.str("password");
		store.smsCodes.remove(phone);
		return Router.ok("密码已重置，请重新登录");
	}

	JSONObject changePassword(Request q) throws Exception {
		Store.User u = q.user();
		if (!u.password.equals(q.str("password")))
			throw new ApiError(1, "原密码错误");
		checkPasswords(q, "newpassword");
		u.password = q.str("newpassword");
		return Router.ok("登录密码修改成功");
	}

	/** The code goes to the logged-in user's own phone. */
	JSONObject sendMessageCode(Request q) throws Exception {
		Store.User u = q.user();
		store.issueSmsCode(u.phone);
		return Router.ok("验证码已发送");
	}

	JSONObject setTraderPassword(Request q) throws Exception {
		Store.User u = q.user();
		checkCode(u.phone, q.str("messagecode"));
		checkPasswords(q, "password");
		u.tradePassword = q.str("password");
		store.smsCodes.remove(u.phone);
		return Router.ok("交易密码设置成功");
	}

	JSONObject changeTraderPassword(Request q) throws Exception {
		Store.User u = q.user();
		if (u.tradePassword == null || !u.tradePassword.equals(q.str("password")))
			throw new ApiError(1, "原交易密码错误");
		checkPasswords(q, "newpassword");
		u.tradePassword = q.str("newpassword");
		return Router.ok("交易密码修改成功");
	}

	/** The app keeps the nickname as the farm name too (App.updateNickName); so does the server. */
	JSONObject changeNickname(Request q) throws Exception {
		Store.User u = q.user();
		if (q.str("nickname").isEmpty())
			throw new ApiError(1, "昵称不能为空");
		u.nickname = q.str("nickname");
		u.farmname = u.nickname;
		return Router.ok("昵称修改成功");
	}

	/**
	 * Multipart upload of the file part uploadedfile. Answered as the PHP page echoes it: plain JSON
	 * text (a String, so the Router sends it as it is), picurl present on every answer. The picture
	 * is served at picurl, and at picurl + "1" for the blurred header.
	 */
	String changeAvatar(Request q) throws Exception {
		JSONObject answer = new JSONObject().put("picurl", "");
		try {
			Store.User u = q.user();
			Request.Part file = q.files.get("uploadedfile");
			if (file == null || file.data.length == 0)
				throw new ApiError(1, "请选择图片");
			String path = "/upload/avatar" + u.id + "-" + (store.uploads.size() / 2 + 1) + ".jpg";
			store.uploads.put(path, file.data);
			store.uploads.put(path + "1", file.data);
			u.picurl = "http://img.stub.example" + path;
			return Router.ok("头像已更新").put("picurl", u.picurl).toString();
		} catch (ApiError e) {
			return e.fill(answer).toString();
		}
	}
}
