package apistub;

import org.json.JSONObject;

/**
 * Stand-in for Member/inviteFriend: an invitation sent by SMS to a contact's number (InviteFriend).
 */
public class InviteApi {
	final Store store;

	public InviteApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Member", "inviteFriend", this::inviteFriend);
	}

	/** Refuses a number that is no mobile number or that already has an account. */
	JSONObject inviteFriend(Request q) throws Exception {
		Store.User u = q.user();
		String phone = q.str("phonenumber");
		if (!phone.matches("1\\d{10}"))
			throw new ApiError(3, "手机号码不正确");
		if (store.user(phone) != null)
			throw new ApiError(3, "该好友已注册");
		store.invitations.add(new JSONObject().put("userid", u.id).put("phonenumber", phone));
		return Router.ok("邀请已发送");
	}
}
