/*
 * Shows an order confirmation page for the cart entries passed in as extras. It loads the order
 * totals, address, cart lines, coupon count and shipping rules from the server, and lets the user
 * change quantities, pick an address and a coupon, and pay from the account balance. Every server
 * call posts a JSON body, and its reply goes to one result method that unwraps the "safejson"
 * field with SafeEncode.decodeZhaocai before reading success and error_code; error_code 2 clears
 * the stored user token. Payment runs in a fixed order: address check, balance check,
 * trade-password check, password dialog, then the order post. Shared float fields hold the money
 * figures, and setTotalMoney recomputes freight and the payable amount whenever quantities or the
 * coupon change.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PaySuccessDialog;
import com.obvador.tianyuan.dialog.RechargeDialog;
import com.obvador.tianyuan.dialog.SubmitDialog;
import com.obvador.tianyuan.object.AddressObject;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.ScrollLayout;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmOrder extends PageSingle {

	/**
	 * Request codes tell onPagementResult which child page has returned, so each one must differ
	 * from the others.
	 */
	final int REQUEST_ADDRESS_CODE = 3;
	final int REQUEST_RECHARGE_CODE = 4;

	final int REQUEST_LOGIN = 1;

	final int REQUEST_COUPONS_CODE = 5;

	LoadingDialog loadDialog;
	SubmitDialog submitDialog;
	RechargeDialog rechargeDialog;
	PaySuccessDialog succDialog;
	ConfirmDialog confDialog;
	ScrollLayout scrollLayout;
	LinearLayout addressLayout;
	TextView conName;
	TextView conPhone;
	TextView conAddress;
	FrameLayout couponsFrame;
	TextView couponsText;

	SwipeListView listview;
	ConfirmAdapter adapter;

	TextView conBalance;

	TextView conPayable;
	TextView conMessage;
	Button commitOrder;

	ImageView loadImage;

	String cart_ids;
	String goods_ids;
	List<ConfOrder> datalist;

	/**
	 * Account balance from the last successful load, compared with upMoney before paying.
	 */
	float balances = 0;
	float goods_total = 0;
	float goods_weight_total = 0;
	float transport_price = 0;

	/**
	 * Set by setTotalMoney as goods_total plus freight; upMoney is that total minus couponPrice,
	 * floored at zero, and is the amount handed to the payment dialog.
	 */
	float total = 0;
	float upMoney = 0;
	AddressObject addressA = null;

	final Handler handler = new Handler();
	/**
	 * Stays -1 until a load reply carries a coupons object; it is shown in the coupon label either
	 * way.
	 */
	int couponnums = -1;

	/**
	 * 0 means no coupon is chosen; this value is sent as couponid with the order.
	 */
	int couponid = 0;
	float couponPrice = 0;

	/**
	 * Shipping rule from the logistics object: weight up to free_weight costs only
	 * transport_price, and each unit above it adds more_cost.
	 */
	float free_weight = 0;
	float more_cost = 0;

	@Override
	public void onBuild() {

		setContentView(R.layout.market_confirmorder);

		// The dialogs are created before any listener is attached, because rechargeDialog and
		// submitDialog are configured further down.
		loadDialog = new LoadingDialog(this);
		submitDialog = new SubmitDialog(this);
		rechargeDialog = new RechargeDialog(this);
		succDialog = new PaySuccessDialog(this);
		confDialog = new ConfirmDialog(this);

		// cart_ids is sent with the load and order requests, while goods_ids only goes to the
		// coupon page.
		cart_ids = getExtras().getString("id");
		goods_ids = getExtras().getString("goods_ids");
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
		addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
		conName = (TextView) findViewById(R.id.conName);
		conPhone = (TextView) findViewById(R.id.conPhone);
		conAddress = (TextView) findViewById(R.id.conAddress);
		listview = (SwipeListView) findViewById(R.id.listview);
		couponsFrame = (FrameLayout) findViewById(R.id.couponsFrame);
		couponsText = (TextView) findViewById(R.id.couponsText);
		conBalance = (TextView) findViewById(R.id.conBalance);
		conPayable = (TextView) findViewById(R.id.conPayable);
		conMessage = (TextView) findViewById(R.id.conMessage);
		commitOrder = (Button) findViewById(R.id.commitOrder);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		couponsText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PageIntent intent = new PageIntent(ConfirmOrder.this,
						SelectCoupons.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fromtype", 1);
				// Passing the current couponid lets the coupon page know which coupon is already
				// chosen; the pick comes back under REQUEST_COUPONS_CODE.
				bundle.putInt("couponid", couponid);
				bundle.putString("goods_ids", goods_ids);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_COUPONS_CODE);
			}
		});

		addressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App app = (App) getApplication();
				UserToken user = app.getUserToken();
				// Without a token the login page opens without a request code, so its return does
				// not reload this page.
				if (user == null) {
					PageIntent intent = new PageIntent(ConfirmOrder.this,
							UsrLogin.class);
					startPagement(intent);
				} else {

					PageIntent intent = new PageIntent(ConfirmOrder.this,
							ReceiveAddress.class);
					Bundle bundle = new Bundle();
					bundle.putInt("style", 0);
					bundle.putString("cart_ids", cart_ids);
					// The current address is passed along, and the chosen one returns as the
					// "object" parcelable.
					bundle.putParcelable("addressObject", addressA);
					intent.setExtras(bundle);

					startPagementForResult(intent, REQUEST_ADDRESS_CODE);
				}
			}
		});

		// The button stays disabled until onConfirmOrderResult gets a successful reply.
		commitOrder.setEnabled(false);
		commitOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (addressA == null) {
					doToast("请填写收货地址");
				} else {
					// For example, a balance of 50 against a payable 96 opens the recharge dialog
					// instead of paying; equal amounts go ahead.
					if (balances < upMoney) {

						rechargeDialog.setMessageColor(true);
						rechargeDialog.show();
					} else {
						getIsSetTraderPassword();
					}
				}
			}
		});

		rechargeDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				PageIntent intent = new PageIntent(ConfirmOrder.this,
						InputAccount.class);
				// Coming back with result -1 reloads the order, so the new balance is read.
				startPagementForResult(intent, REQUEST_RECHARGE_CODE);
				dialog.hide();
			}
		});

		submitDialog
				.setOnCallBackListener(new com.obvador.tianyuan.dialog.SubmitDialog.onCallBackListener() {

					@Override
					public void onCallBack(String obj) {
						// Records an analytics event, then posts the order with the password
						// string that the dialog returns.
						StatService.onEvent(getApplicationContext(),
								"shoppay", "eventLabel", 1);
						getCommitOrderData(obj);
					}

				});

		// This label is replaced by onConfirmOrderResult after a successful load.
		String text = MessageFormat.format(
				"<fron color={0}>{1}</fron>\t<fron color={2}>{3}</front>",
				"ee9b00", "优惠券（10张）", "928f8a", "已使用优惠券10元");

		TextView couponsText = (TextView) findViewById(R.id.couponsText);
		couponsText.setText(Html.fromHtml(text));

		// Runs last because its result handler uses the views found above.
		getConfirmOrderData();
	}

	@Override
	public void onClose() {
		super.onClose();
		// Keeps a pending close-after-purchase runnable from firing once the page is already
		// closed.
		handler.removeCallbacks(runnable);
	}

	/**
	 * One cart line as parsed from the carts array; after parsing, only goods_number is changed,
	 * by onChangeNumberResult.
	 */
	class ConfOrder {

		int id = 0;
		int goods_id = 0;
		int goods_number = 0;
		String goods_name = null;
		float goods_weight = 0;
		float goods_price = 0;
		String goods_img_path = null;
		int stock = 1;
		String goods_price_format = null;
		float subtotal = 0;

		public ConfOrder(int id, int goods_id, int goods_number,
				String goods_name, float goods_weight, float goods_price,
				String goods_img_path, int stock, String goods_price_format,
				float subtotal) {

			this.id = id;
			this.goods_id = goods_id;
			this.goods_number = goods_number;
			this.goods_name = goods_name;
			this.goods_weight = goods_weight;
			this.goods_price = goods_price;
			this.goods_img_path = goods_img_path;
			this.stock = stock;
			this.goods_price_format = goods_price_format;
			this.subtotal = subtotal;
		}
	}

	/**
	 * 确定订单数据
	 */
	private void getConfirmOrderData() {

		// The loading animation is shown and the address block hidden until the reply arrives.
		AnimationDrawable picture = (AnimationDrawable) getResources()
				.getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(picture);
		picture.start();

		addressLayout.setVisibility(View.GONE);

		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		JSONObject parm = new JSONObject();
		try {
			// A stored token is expected here, because user is not null-checked.
			parm.put("userid", user.getUserid());
			parm.put("token", user.getUsrToken());
			parm.put("cart_ids", cart_ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance()
				.executePost(
						"https://www.shop.example/apisecond.php?c=Shoporder&a=confirmOrder",
						parm,
						new HttpRequest.ResultListener() {

							@Override
							public void onRightResult(String result) {
								onConfirmOrderResult(result);
							}

							@Override
							public void onErrorResult(String errorMsg) {
								// A failed request passes null, which makes the parse throw and
								// selects the load_exception message.
								onConfirmOrderResult(null);
							}
						});

	}

	private void onConfirmOrderResult(String text) {

		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);

		boolean success = false;
		String message = "";
		int error_code = -1;
		// datalist is replaced on every load, so entries from earlier loads are dropped.
		datalist = new ArrayList<ConfOrder>();
		int usecoupon = -1;

		try {
			// A null text throws here, so both network failures and unreadable replies end in the
			// catch below.
			JSONObject json = new JSONObject(text);

			// 解密
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);

			json = new JSONObject(safejson);
			success = RegHelper.getJSONBoolean(json, "success");
			error_code = RegHelper.getJSONInt(json, "error_code");

			if (success) {
				total = RegHelper.getJSONFloat(json, "total");
				balances = RegHelper.getJSONFloat(json, "balance");

				goods_total = RegHelper.getJSONFloat(json, "goods_total");
				transport_price = RegHelper.getJSONFloat(json,
						"transport_price");

				JSONObject child;
				// If no address object comes back, addressA keeps its earlier value; an empty
				// consignee clears it to null.
				if (RegHelper.getJSONObjectText(json, "address")) {
					child = json.getJSONObject("address");

					int address_id = RegHelper.getJSONInt(child, "id");
					String consignee = RegHelper.getJSONString(child,
							"consignee");
					String mobile = RegHelper.getJSONString(child, "mobile");
					String province = RegHelper.getJSONString(child, "province");
					String city = RegHelper.getJSONString(child, "city");
					String district = RegHelper.getJSONString(child, "district");
					String address = RegHelper.getJSONString(child, "address");
					int is_default = RegHelper.getJSONInt(child, "is_default");

					if (consignee.equals("")) {
						addressA = null;
					} else {
						addressA = new AddressObject(address_id, consignee,
								mobile, province, city, district, address,
								is_default);
					}

				}

				String data = RegHelper.getJSONArrayText(json, "carts");
				JSONArray array = new JSONArray(data);
				int length = array.length();

				for (int index = 0; index < length; index++) {
					JSONObject item = array.getJSONObject(index);

					datalist.add(new ConfOrder(
							RegHelper.getJSONInt(item, "id"),
							RegHelper.getJSONInt(item, "goods_id"),
							RegHelper.getJSONInt(item, "goods_number"),
							RegHelper.getJSONString(item, "goods_name"),
							RegHelper.getJSONFloat(item, "goods_weight"),
							RegHelper.getJSONFloat(item, "goods_price"),
							RegHelper.getJSONString(item, "goods_img_path"),
							RegHelper.getJSONInt(item, "stock"),
							RegHelper.getJSONString(item, "goods_price_format"),
							RegHelper.getJSONFloat(item, "subtotal")));
				}

				// usecoupon stays -1 when coupons is absent, which leaves the coupon row visible.
				if (RegHelper.getJSONObjectText(json, "coupons")) {
					child = json.getJSONObject("coupons");
					usecoupon = RegHelper.getJSONInt(child, "usecoupon");
					couponnums = RegHelper.getJSONInt(child, "couponnums");
				}

				// Without a logistics object, free_weight and more_cost keep their earlier values,
				// which start at 0.
				if (RegHelper.getJSONObjectText(json, "logistics")) {
					child = json.getJSONObject("logistics");
					free_weight = RegHelper.getJSONFloat(child, "free_weight");
					more_cost = RegHelper.getJSONFloat(child, "more_cost");
				}
			}

		} catch (Exception e) {
			// A null text means the request itself failed; any other text means the reply could
			// not be parsed.
			if (text == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(
						R.string.analytical_exception);
			}
			success = false;
		}
		commitOrder.setEnabled(success);
		scrollLayout.setVisibility(success ? View.VISIBLE : View.INVISIBLE);

		if (success) {

			addressLayout.setVisibility(View.VISIBLE);
			// The first child shows a chosen address and the second the prompt to add one; exactly
			// one of the two is visible.
			FrameLayout addrFrame = (FrameLayout) addressLayout
					.getChildAt(0);
			FrameLayout uaddrFrame = (FrameLayout) addressLayout
					.getChildAt(1);
			addrFrame.setVisibility(addressA == null ? View.GONE
					: View.VISIBLE);
			uaddrFrame.setVisibility(addressA == null ? View.VISIBLE
					: View.GONE);

			// The pattern gives two decimals and at least one integer digit, so 5 becomes 5.00.
			DecimalFormat decimalFormat = new DecimalFormat("########0.00");
			String money = MessageFormat.format("¥{0}",
					decimalFormat.format(balances));
			conBalance.setText(money);

			float totalWeight = 0;
			// Total weight sums weight times count per line; lines of 1.5 x 2 and 0.5 x 4 give
			// 5.0.
			for (ConfOrder object : datalist) {
				totalWeight += (object.goods_weight * object.goods_number);
			}
			
			goods_weight_total=totalWeight;
			
			// Must follow the weight sum, because the freight in setTotalMoney depends on
			// goods_weight_total.
			setTotalMoney();
			

			adapter = new ConfirmAdapter(this.getLayoutInflater(), datalist);
			listview.setAdapter(adapter);

			if (addressA != null) {
				conName.setText("姓名:" + addressA.getConsignee());
				conPhone.setText(addressA.getMobile());
				conAddress
						.setText("地址:"
								+ addressA.getProvince()
								+ addressA.getCity()
								+ addressA.getDistrict()
								+ addressA
										.getAddress());
			}

			// The coupon row is hidden only when usecoupon is exactly 0.
			couponsFrame.setVisibility(usecoupon == 0 ? View.GONE
					: View.VISIBLE);

			// couponnums shows as -1 when the reply had no coupons object.
			String text1 = MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\n<font color=#928f8a>{1}</font>", couponnums,"尚未使用优惠券");
			couponsText.setText(Html.fromHtml(text1));

		} else {
			// An expired token is cleared and login opens with a request code, so a return with -1
			// reloads through REQUEST_LOGIN.
			if (error_code == 2) {

				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(ConfirmOrder.this,
						UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			} else {
				doToast(message);
			}
		}
	}

	/**
	 * 获取是否设置交易密码
	 */
	private void getIsSetTraderPassword() {

		// The loading dialog is hidden again in the result method on every path.
		loadDialog.show();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		JSONObject parm = new JSONObject();
		try {
			parm.put("userid", user.getUserid());
			parm.put("token", user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance()
				.executePost(
						"https://www.shop.example/apisecond.php?c=Member&a=isSetTraderPassword",
						parm,
						new HttpRequest.ResultListener() {

							@Override
							public void onRightResult(String result) {
								onIsSetTraderPasswordResult(result);
							}

							@Override
							public void onErrorResult(String errorMsg) {
								onIsSetTraderPasswordResult(null);
							}
						});

	}

	private void onIsSetTraderPasswordResult(String text) {
		loadDialog.hide();

		boolean success = false;
		String message = "";
		int error_code = -1;
		int is_set = -1;

		try {
			JSONObject json = new JSONObject(text);

			// 解密
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);

			json = new JSONObject(safejson);
			// Unlike the load handler, this reads keys directly, so a missing success, error_code
			// or message key counts as a parse failure.
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");

			if (success) {
				is_set = json.getInt("is_set");
			}

		} catch (Exception e) {
			if (text == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(
						R.string.analytical_exception);
			}
			success = false;
		}
		if (success) {

			String msg;
			String lable;
			final int isSet = is_set;
			// 0 asks the user to set a password first; 1 opens the password dialog with the
			// balance and the payable amount; any other value does nothing.
			if (is_set == 0) {
				msg = "设置交易密码";
				lable = "设置";
				confDialog.setMessage(msg);
				confDialog
						.setPositiveButton(
								lable,
								new com.obvador.tianyuan.PageDialog.OnClickListener() {

									@Override
									public void onClick(PageDialog dialog) {

										if (isSet == 0) {
											PageIntent intent = new PageIntent(
													ConfirmOrder.this,
													SetPassword.class);
											startPagement(intent);
										}
										dialog.hide();
									}
								});
				confDialog.show();

			} else if (is_set == 1) {

				submitDialog.setData(balances, upMoney, 0);
				submitDialog.show();

			}

		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(ConfirmOrder.this,
						UsrLogin.class);
				// Here login opens without a request code, so nothing reloads when it returns.
				startPagement(intent);
			} else {
				doToast(message);
			}
		}

	}

	/**
	 * 提交订单
	 */
	private void getCommitOrderData(String pid) {

		loadDialog.show();

		App app = (App) getApplication();

		UserToken user = app.getUserToken();

		JSONObject parm = new JSONObject();
		try {
			parm.put("userid", user.getUserid());
			parm.put("token", user.getUsrToken());
			parm.put("cart_ids", cart_ids);
			// Relies on addressA being set, which the commit button checks before it starts this
			// chain.
			parm.put("address_id", addressA.getId());
			parm.put("invoice_type", "");
			parm.put("invoice_title", "");
			parm.put("message", "");
			// pid is the string that the password dialog passed back.
			parm.put("paypassword", pid);
			// 0 when no coupon is applied.
			parm.put("couponid", couponid);

		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance()
				.executePost(
						"https://www.shop.example/apisecond.php?c=Shoporder&a=addOrder",
						parm,
						new HttpRequest.ResultListener() {

							@Override
							public void onRightResult(String result) {
								onCommitOrderResult(result);
							}

							@Override
							public void onErrorResult(String errorMsg) {
								onCommitOrderResult(null);
							}
						});

	}

	private void onCommitOrderResult(String text) {
		loadDialog.hide();

		boolean success = false;
		String message = "";
		int error_code = -1;
		try {
			JSONObject json = new JSONObject(text);

			// 解密
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);

			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");

			if (success) {
				json.getInt("order_id");
			}

		} catch (Exception e) {
			if (text == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(
						R.string.analytical_exception);
			}
			success = false;
		}
		if (success) {

			succDialog.setMessage("购买成功");
			// The dialog counts from 3, and the runnable posted for 3000 ms closes the page to
			// match.
			succDialog.setTimes(3);
			succDialog.show();

			// onClose removes this runnable if the page closes first.
			handler.postDelayed(runnable, 3000);

		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(ConfirmOrder.this,
						UsrLogin.class);
				startPagement(intent);
			} else if (error_code == 8) {

				PageIntent intent = new PageIntent(ConfirmOrder.this,
						InputAccount.class);
				startPagementForResult(intent, REQUEST_RECHARGE_CODE);
			} else {
				doToast(message);
			}
		}

	}

	/**
	 * Returns result -1 with confirm set to true to the opening page, then closes this page.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			Bundle bundle = new Bundle();
			bundle.putBoolean("confirm", true);
			setResult(-1, bundle);
			close();
		}
	};

	/**
	 * Keeps the list object it was given, which is the page's datalist at that moment, so edits
	 * made in onChangeNumberResult show after notifyDataSetChanged.
	 */
	class ConfirmAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<ConfOrder> datalist;

		public ConfirmAdapter(LayoutInflater inflater, List<ConfOrder> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used; every row returns 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Recycled rows are reused, and their views and listeners are bound again on each call
			// so they match the current position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_confirmorder,
						null);
			}
			ImageView orderImage = (ImageView) convertView
					.findViewById(R.id.orderImage);
			TextView orderName = (TextView) convertView
					.findViewById(R.id.orderName);
			TextView orderPrice = (TextView) convertView
					.findViewById(R.id.orderPrice);
			ImageView orderMinus = (ImageView) convertView
					.findViewById(R.id.orderMinus);
			final TextView orderNumber = (TextView) convertView
					.findViewById(R.id.orderNumber);
			ImageView orderPlus = (ImageView) convertView
					.findViewById(R.id.orderPlus);

			final ConfOrder data = datalist.get(position);

			orderName.setText(data.goods_name);
			DecimalFormat decimalFormat = new DecimalFormat("########0.00");
			String money = MessageFormat.format("¥ {0}",
					decimalFormat.format(data.goods_price));
			orderPrice.setText(money);
			orderNumber.setText(data.goods_number + "");

			ImagePool.getInstance().displayCloudImage(orderImage,
					data.goods_img_path);

			orderMinus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The count is read back from the shown number on each click.
					int num = Integer.parseInt(orderNumber.getText().toString());
					num--;
					// the quantity never drops to zero here
					if (num != 0) {
						// The row count only changes after the server confirms it, in
						// onChangeNumberResult.
						getChangeNumberData(data.id, num, position);
					}

				}
			});

			orderPlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int num = Integer.parseInt(orderNumber.getText().toString());
					num++;
					// A count of 3 sends 4; the list changes only if the server accepts it.
					getChangeNumberData(data.id, num, position);
				}
			});
			return convertView;
		}

	}

	private void getChangeNumberData(final int cart_id, final int num,
			final int position) {

		// Loading stays visible until onChangeNumberResult runs; num and position are carried
		// through to it.
		loadDialog.show();

		JSONObject parm = new JSONObject();
		try {
			parm.put("cart_id", cart_id);
			parm.put("num", num);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance()
				.executePost(
						"https://www.shop.example/apisecond.php?c=Shoporder&a=changeNumbers",
						parm,
						new HttpRequest.ResultListener() {
							@Override
							public void onRightResult(String result) {
								onChangeNumberResult(result, num, position);
							}

							@Override
							public void onErrorResult(String errorMsg) {
								onChangeNumberResult(null, num, position);
							}
						});

	}

	private void onChangeNumberResult(String text, int num, int position) {

		loadDialog.hide();
		boolean success = false;
		String message = "";
		int error_code = -1;

		try {
			JSONObject json = new JSONObject(text);

			// 解密
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);

			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");

		} catch (Exception e) {
			if (text == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(
						R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {

			// position is the row index captured when the row was bound.
			datalist.get(position).goods_number = num;
			adapter.notifyDataSetChanged();

			// goods_total is recomputed locally as price times count over all lines, replacing the
			// server value; 12.5 x 2 plus 3 x 1 gives 28.
			float totals = 0;
			float totalWeight = 0;
			for (ConfOrder object : datalist) {
				totals += object.goods_price*object.goods_number;
				totalWeight += object.goods_weight*object.goods_number;
			}
			goods_total = totals;
			
			goods_weight_total=totalWeight;
			
			setTotalMoney();

		} else {
			// 加载失败
			if (error_code == 2) {
				// Only the token is cleared here; no login page opens.
				App app = (App) getApplication();
				app.setUserToken(null);
			} else {
				doToast(message);
			}
		}

	}
	
	/**
	 * Recomputes freight, total and upMoney from the shared fields and updates both labels; it is
	 * called after a load, a quantity change and a coupon change. Example: free_weight 5, weight
	 * 8, transport_price 10 and more_cost 2 give freight 16; goods_total 100 makes total 116, and
	 * a 20 coupon leaves upMoney at 96.
	 */
	private void setTotalMoney(){
		
		// weight beyond the free allowance is charged at more_cost per unit
		float freight=free_weight>=goods_weight_total?transport_price
				:transport_price+(goods_weight_total-free_weight)*more_cost;
		
		total=goods_total+freight;
		
		upMoney=total-couponPrice;
		// A coupon larger than the total floors the payable amount at 0, as with 116 minus 130.
		upMoney=upMoney>0?upMoney:0;
		
		// MessageFormat formats the float with the default number format, so it can show grouping
		// separators and up to three decimals.
		conPayable.setText(MessageFormat.format("合计:{0}", upMoney));
		
		// The goods amount is shown after the coupon and also floored at 0, while freight is shown
		// in full.
		float goodMoney=goods_total-couponPrice;
		
		conMessage.setText(MessageFormat.format("(商品金额{0}元+运费{1}元)",goodMoney>0?goodMoney:0,freight));
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {

		// Each request code is handled on its own, and only result -1 is acted on.
		if (requestCode == REQUEST_ADDRESS_CODE
				&& resultCode == -1) {

			// The chosen address replaces addressA, and the same two-frame toggle used on load is
			// applied.
			addressA = data.getParcelable("object");
			
			FrameLayout addrFrame = (FrameLayout) addressLayout
					.getChildAt(0);
			FrameLayout naddrFrame = (FrameLayout) addressLayout
					.getChildAt(1);
			addrFrame.setVisibility(addressA == null ? View.GONE
					: View.VISIBLE);
			naddrFrame.setVisibility(addressA == null ? View.VISIBLE
					: View.GONE);

			if (addressA != null) {
				conName.setText("姓名:" + addressA.getConsignee());
				conPhone.setText(addressA.getMobile());
				conAddress
						.setText("地址:"
								+ addressA.getProvince()
								+ addressA.getCity()
								+ addressA.getDistrict()
								+ addressA
										.getAddress());
			}
		}

		if (requestCode == REQUEST_RECHARGE_CODE
				&& resultCode == -1) {
			// The reload picks up the new balance after a recharge.
			getConfirmOrderData();
		}

		if (requestCode == REQUEST_LOGIN && resultCode == -1) {
			getConfirmOrderData();
		}

		if (requestCode == REQUEST_COUPONS_CODE
				&& resultCode == -1 && data != null) {
			// The "select" flag tells whether a coupon was picked or the choice was cleared.
			boolean select = data.getBoolean("select");

			String text = null;
			if (select) {
				this.couponid = data.getInt("couponid");
				this.couponPrice = data.getFloat("price");
				
				// The payable amount is recomputed before the label shows the coupon value.
				setTotalMoney();
				
				text = MessageFormat
								.format("<font color=#ee9b00>优惠券（{0}张）</font>\t\t\t<font color=#928f8a>已使用优惠券{1}元</font>", couponnums,
										couponPrice);

				
			} else {
				
				 // Clearing the choice resets couponid to 0, the no-coupon value sent with the
				 // order.
				 this.couponid=0;
				 this.couponPrice=0;
				
				 setTotalMoney();
				 
				 text = MessageFormat.format(
						 "<font color=#ee9b00>优惠券（{0}张）</font>\n<font color=#928f8a>{1}</font>",
						 couponnums,
						 "尚未使用优惠券");

			}
			couponsText.setText(Html.fromHtml(text));
		}

	}

}
