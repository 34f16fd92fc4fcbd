/*
 * Shows one shop order fetched from the server and lets the user track it, review it or confirm
 * receipt of it. onBuild wires the views and buttons, reads the order id from the page extras,
 * then calls getShopOrderDetailsData, whose POST reply goes to onShopOrderDetailsResult to fill
 * the header, goods list and buttons. The fields order_id, order_status and is_comment are set
 * from that reply and read later by the button handlers, so the handlers act on the last loaded
 * order. Each reply is JSON whose safejson string goes through SafeEncode.decodeZhaocai before
 * success, error_code and message are read.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpRequest.ResultListener;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.ScrollLayout;
import com.obvador.tianyuan.view.WrapListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopOrderDetails extends PageSingle {

	public void onBuild() {
		setContentView(R.layout.shop_orderdetails);
		loadDialog = new LoadingDialog(this);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		// Bundle.getInt returns 0 when the id extra is missing, and that 0 is then sent as
		// order_id in the first load.
		order_id = getExtras().getInt("id");

		scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
		shoplistview = (WrapListView) findViewById(R.id.shoplistview);
		shopCode = (TextView) findViewById(R.id.shopCode);
		addressFram = (FrameLayout) findViewById(R.id.addressFram);
		userName = (TextView) findViewById(R.id.userName);
		userPhone = (TextView) findViewById(R.id.userPhone);
		userAddress = (TextView) findViewById(R.id.userAddress);
		shopAccount = (TextView) findViewById(R.id.shopAccount);
		shopTiShi = (TextView) findViewById(R.id.shopTiShi);
		logistWu = (Button) findViewById(R.id.logistWu);
		logistPing = (Button) findViewById(R.id.logistPing);
		logistFu = (Button) findViewById(R.id.logistFu);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		// Opens the logistics page for this order; onShopOrderDetailsResult shows this button only
		// for statuses 1 to 3.
		logistWu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(ShopOrderDetails.this,
						ShopLogistics.class);
				Bundle bundle = new Bundle();
				bundle.putInt("order_id", order_id);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});

		logistPing.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only an order not yet reviewed (is_comment 0) opens the review page, and a
				// RESULT_OK from it reloads the details through onPagementResult.
				if (is_comment == 0) {
					PageIntent intent = new PageIntent(ShopOrderDetails.this,
							Evaluation.class);
					Bundle bundle = new Bundle();
					bundle.putInt("order_id", order_id);
					intent.setExtras(bundle);
					startPagementForResult(intent, REQUEST_EVALUATION);
				}
			}
		});

		logistFu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Statuses 1 and 2 both post the receipt confirmation; for status 0, 3 or any
				// other value the click does nothing.
				if (order_status == 1) {
					getPayData(order_id, logistFu, logistPing);
				} else if (order_status == 2) {
					getPayData(order_id, logistFu, logistPing);
				}
			}
		});
		getShopOrderDetailsData();
	}
	
	private void getShopOrderDetailsData() {
		// Starts the ui_loading frame animation, which onShopOrderDetailsResult hides and drops
		// when the reply arrives, whether or not it succeeded.
		AnimationDrawable anim = (AnimationDrawable)getResources().			
				getDrawable(R.drawable.ui_loading);			
			loadImage.setVisibility(View.VISIBLE);			
			loadImage.setImageDrawable(anim);			
			anim.start();
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		// A failure while filling the object is only printed, so the request still goes out with
		// whatever keys were added before it.
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both callbacks go to onShopOrderDetailsResult; the error path passes null so parsing
		// fails and the load_exception message is chosen.
		HttpRequest
				.getInstance()
				.executePost(
						"https://www.orders.example/apisecond.php?c=Myorder&a=myShopOrderView",
						obj, new ResultListener() {
							public void onRightResult(String response) {
								onShopOrderDetailsResult(response);
							}

							public void onErrorResult(String errorMsg) {
								onShopOrderDetailsResult(null);
							}
						});
	}

	private void onShopOrderDetailsResult(String response) {
		loadImage.setVisibility(View.GONE);			
		loadImage.setImageDrawable(null);
		// The list is rebuilt on every reply, so a reload replaces the goods shown instead of
		// appending to them.
		shoplist = new ArrayList<ShopDetalis>();
		// 解析数据
		boolean success = false;
		int error_code = -1;
		String message;
		String order_sn = "";
		float order_amount = 0.0f;
		float goods_amount = 0.0f;
		float transport_price = 0.0f;
		String consignee = "";
		String province = "";
		String city = "";
		String district = "";
		String address = "";
		String mobile = "";

		// A missing key, a non-numeric amount in Float.parseFloat, or a null response throws here
		// and is handled by the single catch below.
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");

			if (success == true) {
				// If success is true but the orderdata check fails, the page still shows the empty
				// defaults above, and order_status and is_comment keep their earlier values.
				if (RegHelper.getJSONObjectText(json, "orderdata") == true) {
					json = json.getJSONObject("orderdata");
					// The server's id overwrites the one read from the extras, and later
					// logistics, review and confirm requests use it.
					order_id = json.getInt("id");
					order_sn = json.getString("order_sn");
					order_amount = Float
							.parseFloat(json.getString("order_amount"));
					goods_amount = Float
							.parseFloat(json.getString("goods_amount"));
					transport_price = Float.parseFloat(json
							.getString("transport_price"));
					consignee = json.getString("consignee");
					province = json.getString("province");
					city = json.getString("city");
					district = json.getString("district");
					address = json.getString("address");
					mobile = json.getString("mobile");
					order_status = json.getInt("order_status");
					json.getInt("goodscount");
					is_comment = json.getInt("is_comment");
					String musicArrayText = RegHelper.getJSONArrayText(json,
							"goodsdata");
					JSONArray array = new JSONArray(musicArrayText);
					int length = array.length();
					// Each goodsdata entry becomes one ShopDetalis row; an empty array gives an
					// empty list and no rows.
					for (int i = 0; i < length; i++) {
						json = array.getJSONObject(i);
						shoplist.add(new ShopDetalis(json.getInt("goods_id"),
								json.getString("goods_name"), json
										.getString("goods_img_path"), Float
										.parseFloat(json
												.getString("pay_amount"))));
					}
				}
			}
		} catch (Exception ex) {
			// A null response means the request itself failed, so load_exception is used; a
			// non-null reply that could not be read gets analytical_exception.
			if(response == null) {
				message = getResources().getString(R.string.load_exception);
			}else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		// The scroll content is made visible only here, so a failed load leaves it as the layout
		// set it.
		if (success == true) {
			scrollLayout.setVisibility(View.VISIBLE);
			adapter = new ShopDetailsAdapter(getLayoutInflater(), shoplist);
			shoplistview.setAdapter(adapter);

			shopCode.setText(MessageFormat.format("订单号{0}", order_sn));
			userName.setText(MessageFormat.format("姓名：{0}", consignee));
			userPhone.setText(mobile);
			// The four address parts are joined with no separator between them before the label is
			// added.
			userAddress.setText(MessageFormat.format("地址：{0}", province + city
					+ district + address));
			// MessageFormat formats the float with the default locale's number format, so 59.9
			// shows as ¥59.9 and 1234.5 as ¥1,234.5 in an English locale.
			shopAccount
					.setText(MessageFormat.format("¥{0}", order_amount));
			shopTiShi.setText(MessageFormat.format("（商品金额{0}元+运费{1}元）",
					goods_amount, transport_price));

			// Selected state and grey text mark a reviewed order; otherwise the button is red and
			// its listener opens the review page.
			if (is_comment == 1) {
				logistPing.setSelected(true);
				logistPing.setText("已评论");
				logistPing.setTextColor(0xffd2d2d2);
			} else {
				logistPing.setSelected(false);
				logistPing.setText("发表评论");
				logistPing.setTextColor(0xfff15353);
			}

			// The status picks the buttons: 0 shows only the pay button, 1 and 2 add logistics, 3
			// also shows review and marks the confirm button as done; other values leave the
			// buttons as they were.
			if (order_status == 0) {
				logistFu.setText("立即支付");
				logistFu.setSelected(false);
				logistFu.setTextColor(0xfff15353);
				logistWu.setVisibility(View.GONE);
				logistPing.setVisibility(View.GONE);
				logistFu.setVisibility(View.VISIBLE);
			} else if (order_status == 1) {
				logistFu.setText("确认收货");
				logistWu.setVisibility(View.VISIBLE);
				logistPing.setVisibility(View.GONE);
				logistFu.setVisibility(View.VISIBLE);
			} else if (order_status == 2) {
				logistFu.setText("确认收货");
				logistWu.setVisibility(View.VISIBLE);
				logistPing.setVisibility(View.GONE);
				logistFu.setVisibility(View.VISIBLE);
			} else if (order_status == 3) {
				logistFu.setText("已收货");
				logistFu.setTextColor(0xffd2d2d2);
				logistFu.setSelected(true);
				logistWu.setVisibility(View.VISIBLE);
				logistPing.setVisibility(View.VISIBLE);
				logistFu.setVisibility(View.VISIBLE);
			}
		} else {
			// error_code 2 clears the stored token and opens the login page under REQUEST_LOGIN,
			// whose RESULT_OK reloads this order.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			} else {
				doToast(message);
			}
		}
	}

	/**
	 * The button parameters shadow the fields of the same name and are the ones onPayResult
	 * updates; loadDialog stays up until onPayResult hides it.
	 */
	private void getPayData(int order_id, final Button logistFu,
			final Button logistPing) {
		loadDialog.show();
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest
				.getInstance()
				.executePost(
						"https://www.orders.example/apisecond.php?c=Myorder&a=confirmReceive",
						obj, new ResultListener() {
							public void onRightResult(String response) {
								onPayResult(response, logistFu, logistPing);
							}

							public void onErrorResult(String errorMsg) {
								onPayResult(null, logistFu, logistPing);
							}
						});

	}

	private void onPayResult(String response, Button logistFu,
			Button logistPing) {
		loadDialog.hide();

		// 解析数据
		boolean success = false;
		int error_code = -1;
		String message;

		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception ex) {
			if(response == null) {
				message = getResources().getString(R.string.load_exception);
			}else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		// The confirm and review buttons follow success: on success the confirm button turns grey
		// and selected with the received label and review appears; on failure it returns to the
		// red confirm label and review is hidden.
		logistFu.setSelected(success);
		logistFu.setText(success ? "已收货" : "确认收货");
		logistFu.setTextColor(!success ? 0xfff15353 : 0xffd2d2d2);
		logistPing.setVisibility(success ? View.VISIBLE : View.GONE);
		if (!success) {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}
		}
		// For error_code 2 the login page replaces the toast, and it is opened without a request
		// code, so logging in there does not reload this order; every other outcome, success
		// included, shows the message.
		if (error_code != 2)
			doToast(message);
	}

	/**
	 * Request codes that onPagementResult uses to tell the login page's result from the review
	 * page's.
	 */
	final int REQUEST_LOGIN = 1;
	final int REQUEST_EVALUATION = 5;

	/**
	 * A RESULT_OK from either the review page or the login page reloads the order so the buttons
	 * and comment state match the server.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		super.onPagementResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EVALUATION && resultCode == Activity.RESULT_OK) {
			getShopOrderDetailsData();
		}
		
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			getShopOrderDetailsData();
		}
	}

	ShopDetailsAdapter adapter;
	WrapListView shoplistview;
	List<ShopDetalis> shoplist;
	LoadingDialog loadDialog;
	ScrollLayout scrollLayout;
	ImageView loadImage;
	
	TextView shopCode;
	FrameLayout addressFram;
	TextView userName; // 名字
	TextView userPhone; // 手机号
	TextView userAddress; // 地址
	TextView shopAccount; // 合计
	TextView shopTiShi; // 合计提示
	Button logistWu; // 物流
	Button logistPing; // 评论
	Button logistFu; // 支付 / 确认收货

	int is_comment;
	int order_status;
	int order_id;

	/**
	 * getItem returns null and getItemId 0 for every row, so rows are drawn only from the list by
	 * position.
	 */
	class ShopDetailsAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<ShopDetalis> seedlist;

		public ShopDetailsAdapter(LayoutInflater inflater,
				List<ShopDetalis> seedlist) {
			this.inflater = inflater;
			this.seedlist = seedlist;
		}

		@Override
		public int getCount() {
			return seedlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is passed, inflating item_shoporderdetail only for
			// new rows; child views are looked up again on every call.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_shoporderdetail, null);
			}
			ShopDetalis data = seedlist.get(position);
			ImageView itemShopIcn = (ImageView) convertView.findViewById(R.id.itemShopIcn);
			TextView itemShopName = (TextView) convertView.findViewById(R.id.itemShopName);
			TextView itemShopAccount = (TextView) convertView.findViewById(R.id.itemShopAccount);

			ImagePool.getInstance().displayCloudImage(itemShopIcn, data.goods_img_path);
			itemShopName.setText(MessageFormat.format("商品名称:{0}", data.goods_name));
			itemShopAccount.setText(MessageFormat.format("购买金额:{0}元", data.pay_amount));

			return convertView;
		}
	}

	/**
	 * One goods line of the order as read from goodsdata: id, name, image path and paid amount.
	 */
	class ShopDetalis {
		int goods_id;
		String goods_name;
		String goods_img_path;
		float pay_amount;

		public ShopDetalis(int goods_id, String goods_name,
				String goods_img_path, float pay_amount) {
			this.goods_id = goods_id;
			this.goods_name = goods_name;
			this.goods_img_path = goods_img_path;
			this.pay_amount = pay_amount;
		}
	}
}
