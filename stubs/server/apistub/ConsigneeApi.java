package apistub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the controller Consignee (the user's receiving addresses). Other controllers read the
 * addresses through Store.addressesOf and Store.byId(store.addresses, id).
 */
public class ConsigneeApi {
	final Store store;

	public ConsigneeApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.on("Consignee", "consigneeList", this::consigneeList);
		r.on("Consignee", "addConsignee", this::addConsignee);
		r.on("Consignee", "updateConsignee", this::updateConsignee);
		r.on("Consignee", "removeConsignee", this::removeConsignee);
	}

	/** One address as ReceiveAddress, UsrCenter and InsertAddress read it. */
	public static JSONObject json(Store.Address a) throws Exception {
		return new JSONObject().put("id", a.id).put("consignee", a.consignee).put("mobile", a.mobile)
				.put("province", a.province).put("city", a.city).put("district", a.district)
				.put("address", a.address).put("is_default", a.isDefault ? 1 : 0);
	}

	/** address[]: the user's addresses, the default first. */
	JSONObject consigneeList(Request q) throws Exception {
		Store.User u = q.user();
		JSONArray list = new JSONArray();
		for (Store.Address a : store.addressesOf(u))
			list.put(json(a));
		return Router.ok("").put("address", list);
	}

	JSONObject addConsignee(Request q) throws Exception {
		Store.User u = q.user();
		Store.Address a = new Store.Address();
		a.id = Store.nextId(store.addresses);
		a.userid = u.id;
		fill(q, u, a);
		store.addresses.add(a);
		return Router.ok("添加成功").put("address", json(a));
	}

	JSONObject updateConsignee(Request q) throws Exception {
		Store.User u = q.user();
		Store.Address a = own(q, u);
		fill(q, u, a);
		return Router.ok("修改成功");
	}

	JSONObject removeConsignee(Request q) throws Exception {
		Store.User u = q.user();
		store.addresses.remove(own(q, u));
		return Router.ok("删除成功");
	}

	Store.Address own(Request q, Store.User u) {
		Store.Address a = Store.byId(store.addresses, q.integer("id", 0));
		if (a == null || a.userid != u.id)
			throw new ApiError(1, "地址不存在");
		return a;
	}

	/** The form's fields; a new default clears the user's other default. */
	void fill(Request q, Store.User u, Store.Address a) {
		if (q.str("consignee").isEmpty() || q.str("mobile").isEmpty() || q.str("address").isEmpty())
			throw new ApiError(1, "请填写完整的收货信息");
		a.consignee = q.str("consignee");
		a.mobile = q.str("mobile");
		a.province = q.str("province");
		a.city = q.str("city");
		a.district = q.str("district");
		a.address = q.str("address");
		a.isDefault = q.integer("is_default", 0) == 1;
		if (a.isDefault)
			for (Store.Address other : store.addresses)
				if (other.userid == u.id && other != a)
					other.isDefault = false;
	}
}
