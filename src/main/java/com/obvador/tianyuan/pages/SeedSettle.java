/*
 * Builds a seed order settlement page. It sends the seed list passed in as the "data" extra to the
 * server and shows the returned address, seed rows, balance, discounts and amount payable.
 * Sub-pages for address, coupons, recharge and login report back through onPagementResult, which
 * updates the shared fields addressA, couponid and updmoney or reloads the whole settlement.
 * Committing takes several round trips in a fixed order: the address and agreement are checked
 * locally, then the server is asked whether a trade password exists, then SubmitDialog collects
 * the password, and then the order is submitted. A successful payment closes the page after three
 * seconds with result -1.
 */
package com.obvador.tianyuan.pages;

import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.obvador.tianyuan.view.WrapListView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedSettle extends PageSingle implements AdapterView.OnItemClickListener {
	/**
	 * Request codes tell onPagementResult which sub-page is answering; every branch there acts
	 * only on resultCode -1.
	 */
	final int REQUEST_LOGIN = 1;
	final int REQUEST_ADDRESS_CODE = 3;
	final int REQUEST_RECHARGE_CODE = 4;
	final int REQUEST_COUPONS_CODE = 5;

	ImageView loadImage;
	ScrollLayout seedLayout;
	TextView seedCommit;
	FrameLayout clickAddress;
	FrameLayout hasAddress;
	TextView noAddress;
	TextView nameText;
	TextView mobileText;
	TextView addressText;
	
	WrapListView listview;
	SettleAdapter adapter;
	TextView balanceText;
	TextView payableText;
	TextView tishiTotal;
	
	LoadingDialog loadDialog;
	SubmitDialog submitDialog;
	RechargeDialog rechDialog;
	PaySuccessDialog payDialog;
	ConfirmDialog confDialog;
	
	FrameLayout couponsFrame;
	TextView couponsText;
	
	LinearLayout tishiLayout;
	TextView tishiTitle;
	TextView tishiMoney;
	TextView tishiContent;
	ImageView agreeImag;
	TextView agreeText;
	
	AddressObject addressA;
	
	List<SeedSet> datalist;
	
	/**
	 * Raw JSON array string from the extras, parsed again for the load request, for the coupon
	 * goods_ids list, and for the submit body.
	 */
	String data;
	/**
	 * Balance, total and discount as last loaded; balances and allmoneys stay -1 until the first
	 * successful load.
	 */
	float balances = -1;
	int youhuimoney = 0;
	float allmoneys = -1;
	/**
	 * Amount payable after discounts, written only by setPagMoney; it is both shown in
	 * SubmitDialog and sent as "allmoney" on submit.
	 */
	float updmoney = 0;
	/**
	 * Coupon count shown in the coupon label; -1 until a response carries a "coupons" object.
	 */
	int couponnums = -1;
	/**
	 * Selected coupon id, where 0 means no coupon; it is sent with the submit and handed to the
	 * coupon page.
	 */
	int couponid = 0;
	/**
	 * Agreement page address from the load response, opened by tapping agreeText.
	 */
	String url;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.seed_settle);
		
		loadDialog = new LoadingDialog(this);
		submitDialog = new SubmitDialog(this);
		rechDialog = new RechargeDialog(this);
		payDialog = new PaySuccessDialog(this);
		confDialog = new ConfirmDialog(this);
		
		data = getExtras().getString("data");
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		seedLayout = (ScrollLayout) findViewById(R.id.seedLayout);
		clickAddress = (FrameLayout) findViewById(R.id.clickAddress);
		hasAddress = (FrameLayout) findViewById(R.id.hasAddress);
		noAddress = (TextView) findViewById(R.id.noAddress);
		nameText = (TextView) findViewById(R.id.nameText);
		mobileText = (TextView) findViewById(R.id.mobileText);
		addressText = (TextView) findViewById(R.id.addressText);
		listview = (WrapListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		
		agreeText = (TextView) findViewById(R.id.agreeText);
		// Underlines the agreement text so it reads as a link.
		agreeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		agreeText.getPaint().setAntiAlias(true);
		agreeImag = (ImageView) findViewById(R.id.agreeImag);
		// The agreement starts ticked, so commit passes the agreement check unless the user
		// unticks it.
		agreeImag.setSelected(true);
		
		balanceText = (TextView) findViewById(R.id.balanceText);
		payableText = (TextView) findViewById(R.id.payableText);
		tishiTotal = (TextView) findViewById(R.id.tishiTotal);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		tishiLayout = (LinearLayout) findViewById(R.id.tishiLayout);
		tishiTitle = (TextView) findViewById(R.id.tishiTitle);
		tishiMoney = (TextView) findViewById(R.id.tishiMoney);
		tishiContent = (TextView) findViewById(R.id.tishiContent);
		
		couponsFrame = (FrameLayout) findViewById(R.id.couponsFrame);
		couponsText = (TextView) findViewById(R.id.couponsText);
		
		couponsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects each row's planid into a comma list, e.g. plan ids 7 and 9 give "7,9";
				// if parsing fails part way, the ids read so far are still sent.
				StringBuilder temp = new StringBuilder();
				try {
					JSONArray jsonArray = new JSONArray(data);
					int size = jsonArray.length();
					for( int i = 0; i < size; ++i ) {
						JSONObject jobject = jsonArray.getJSONObject(i);
						temp.append(i > 0 ? "," : "");
						temp.append(jobject.getInt("planid"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				PageIntent intent = new PageIntent(SeedSettle.this,
						SelectCoupons.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fromtype", 2);
				bundle.putString("goods_ids", temp.toString());
				// Passes the current coupon so it can be shown as chosen; the choice returns under
				// REQUEST_COUPONS_CODE.
				bundle.putInt("couponid", couponid);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_COUPONS_CODE);
			}
		});
		clickAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App) getApplication();
				UserToken usr = app.getUserToken();
				// With no logged-in user the login page opens without a request code, so returning
				// from it does not reload this page.
				if( usr == null ) {
					PageIntent intent = new PageIntent(SeedSettle.this, UsrLogin.class);
					startPagement(intent);
				} else {
					PageIntent intent = new PageIntent(SeedSettle.this, ReceiveAddress.class);
					Bundle bundle = new Bundle();
					bundle.putInt("style", 1);
					// Hands over the current address; the chosen one comes back under key "object"
					// with REQUEST_ADDRESS_CODE.
					bundle.putParcelable("addressObject", addressA);
					intent.setExtras(bundle);
					startPagementForResult(intent, REQUEST_ADDRESS_CODE );
				}
			}
		});
		agreeImag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreeImag.setSelected(!agreeImag.isSelected());
			}
		});
		agreeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(SeedSettle.this, WebViewPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "种植协议");
				bundle.putString("url", url);
				bundle.putBoolean("isShare", false);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});
		
		seedCommit = (TextView) findViewById(R.id.seedCommit);
		// Commit stays disabled until onSeedShopCarResult enables it on a successful load.
		seedCommit.setEnabled(false);
		seedCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: address first, then agreement, and only then the password
				// round trip to the server.
				if( addressA == null ) {
					doToast("请填写收货地址");
				} else if( !agreeImag.isSelected() ) {
					doToast("请同意种植协议");
				} else {
					getIsSetTraderPassword();
				}
			}
		});
		
		// This dialog is shown on submit error_code 8; its button opens InputAccount, and a -1
		// result from that page reloads the settlement so the balance is current.
		rechDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog v) {
				PageIntent intent = new PageIntent(SeedSettle.this, InputAccount.class);
				startPagementForResult(intent, REQUEST_RECHARGE_CODE);
				v.hide();
			}
		});
		
		// The password typed into SubmitDialog goes straight into the submit request.
		submitDialog.setOnCallBackListener(new SubmitDialog.onCallBackListener() {
			@Override
			public void onCallBack(String passwd) {
				getSeedCommitData(passwd);
			}
		});
		// Loading starts as soon as the views are wired.
		getSeedSettleData();
	}

	/**
	 * One settlement row read from the response "list"; price and money are parsed to floats,
	 * while number and the output range stay strings for display.
	 */
	class SeedSet {
		int id;
		int planid;
		String number;
		String seedname;
		float price;
		String minoutput;
		String maxouput;
		String defalutpic;
		float money;
		public SeedSet(int id, int planid, String number, String seedname,
				float price, String minoutput, String maxouput,
				String defalutpic, float money) {
			this.id = id;
			this.planid = planid;
			this.number = number;
			this.seedname = seedname;
			this.price = price;
			this.minoutput = minoutput;
			this.maxouput = maxouput;
			this.defalutpic = defalutpic;
			this.money = money;
		}
	}

	/**
	 * Shows the rows; it holds the same list instance given at construction, and a reload builds a
	 * new adapter for the new list.
	 */
	class SettleAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<SeedSet> datalist;

		public SettleAdapter(LayoutInflater inflater, List<SeedSet> datalist) {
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; every text and image is set below, so no old row data
			// is left showing.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_seedsettle, null);
			}

			SeedSet data = datalist.get(position);

			ImageView seedImage = (ImageView) convertView
					.findViewById(R.id.seedImage);
			TextView seedName = (TextView) convertView
					.findViewById(R.id.seedName);
			TextView seedGrow = (TextView) convertView
					.findViewById(R.id.seedGrow);
			TextView seedGet = (TextView) convertView.findViewById(R.id.seedGet);
			TextView seedPrice = (TextView) convertView
					.findViewById(R.id.seedPrice);

			ImagePool.getInstance().displayCloudImage(seedImage, data.defalutpic);
			seedName.setText(MessageFormat.format("{0}", data.seedname));
			// For example price 2.5 and number "10" give "¥2.5/㎡ X 10㎡".
			seedGrow.setText("¥" + data.price + "/㎡ X " + data.number + "㎡");
			seedGet.setText(MessageFormat.format("预计收获:{0}~{1}kg",
					data.minoutput, data.maxouput));
			// Always two decimals, with a leading zero below one: 12.5 shows "12.50" and 0.5 shows
			// "0.50".
			seedPrice.setText(MessageFormat.format("¥{0}", new DecimalFormat(
					"########0.00").format(data.money)));

			return convertView;
		}
	}

	/**
	 * Holds the delayed close after a successful payment; onClose removes it so it cannot fire
	 * after the page has already closed.
	 */
	Handler handler = new Handler();
	@Override
	public void onClose() {
		super.onClose();
		handler.removeCallbacks(runnable);
	}
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Result -1 is the same code this page treats as success from its own sub-pages.
			setResult(-1, null);
			close();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Details are opened by the row's planid, not its id.
		SeedSet data = datalist.get(position);

		PageIntent intent = new PageIntent(this, SeedDetails.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", data.planid);
		intent.setExtras(bundle);
		startPagement(intent);
	}
	
	void getSeedSettleData() {
		// The loading animation runs until onSeedShopCarResult hides the view and clears its
		// drawable.
		final AnimationDrawable anim = (AnimationDrawable) getResources()
				.getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(anim);
		anim.start();
		
		JSONObject jobject = new JSONObject();
		App app = (App) getApplication();
		UserToken usertoken = app.getUserToken();
		try {
			// The request body is the passed seed array plus the user's id and token.
			jobject.put("data", new JSONArray(data));
			jobject.put("userid", usertoken.getUserid() );
			jobject.put("token", usertoken.getUsrToken() );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Both callbacks share one handler; the error path passes null, so parsing fails and the
		// load-failure message is chosen.
		HttpRequest.getInstance().executePost("https://www.seedshop.example/apisecond.php?c=seedorder&a=addorder", jobject, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String result) {
				onSeedShopCarResult(result);
			}

			@Override
			public void onErrorResult(String error) {
				onSeedShopCarResult(null);
			}
			
		});
	}
	
	/**
	 * The outer response holds a "safejson" string; SafeEncode decodes it into the JSON that
	 * actually carries success, error_code, message and data. Any exception, including a missing
	 * field, ends as a failed load.
	 */
	private void onSeedShopCarResult(String result) {
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		boolean success = false;
		String message = null;
		int error_code = -1;
		
		String youhuitishi1 = "";
		String youhuitishi2 = "";
		boolean tishi = false;
		int usecoupon = -1;
		// The list is replaced on every load, so a reload after login or recharge does not
		// duplicate rows.
		datalist = new ArrayList<SeedSet>();
		try {
			JSONObject jobject = new JSONObject(result);
			String safejson = jobject.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			jobject = new JSONObject(safejson);
			success = jobject.getBoolean("success");
			error_code = jobject.getInt("error_code");
			message = jobject.getString("message");
			if( success && RegHelper.getJSONObjectText(jobject, "data") ) {
				jobject = jobject.getJSONObject("data");
				// An empty balance or allmoney string counts as 0 instead of making the parse
				// fail.
				balances = Float.parseFloat( (jobject.getString("balance").equals("") ? "0" : jobject.getString("balance") ) );
				allmoneys = Float.parseFloat( (jobject.getString("allmoney").equals("") ? "0" : jobject.getString("allmoney") ) );
				tishi = RegHelper.getJSONObjectText(jobject, "youhuitishi1");
				youhuitishi1 = jobject.getString("youhuitishi1");
				youhuimoney = jobject.getInt("youhuimoney");
				youhuitishi2 = jobject.getString("youhuitishi2");
				url = jobject.getString("url");
				// An empty addressid becomes -1.
				int id = (jobject.getString("addressid").equals("") ? -1 : jobject.getInt("addressid") );
				String consignee = jobject.getString("consignee");
				String mobile = jobject.getString("mobile");
				String province = jobject.getString("province");
				String city = jobject.getString("city");
				String district = jobject.getString("district");
				String address = jobject.getString("address");
				// An empty consignee means there is no saved address; addressA stays null and
				// commit asks for an address.
				addressA = (consignee.equals("") ? null : new AddressObject(id, consignee, mobile, province, city, district, address, -1));
				
				String data = RegHelper.getJSONArrayText(jobject, "list");
				JSONArray jsonArray = new JSONArray(data);
				int size = jsonArray.length();
				for( int i = 0; i < size; ++i ) {
					JSONObject jobject2 = jsonArray.getJSONObject(i);
					datalist.add(new SeedSet(jobject2.getInt("id"), jobject2.getInt("planid"), jobject2.getString("number"), 
							jobject2.getString("seedname"), Float.parseFloat(jobject2.getString("price")), jobject2.getString("minoutput"), 
							jobject2.getString("maxouput"), jobject2.getString("defalutpic"), Float.parseFloat(jobject2.getString("money"))));
				}
				// Coupons are optional; without them usecoupon stays -1, which hides the coupon
				// frame, and couponnums keeps its earlier value.
				if( RegHelper.getJSONObjectText(jobject, "coupons") ) {
					jobject = jobject.getJSONObject("coupons");
					usecoupon = RegHelper.getJSONInt(jobject, "usecoupon");
					couponnums =  RegHelper.getJSONInt(jobject, "couponnums");
				}
			}
		} catch (Exception e) {
			// A null result can only come from the error callback, so it gets the load message;
			// anything else that throws is reported as a parse failure.
			if (result == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		seedCommit.setEnabled(success);
		// INVISIBLE hides the content but keeps its space in the layout.
		seedLayout.setVisibility(success ? View.VISIBLE: View.INVISIBLE );
		if( success ) {
			hasAddress.setVisibility(addressA == null ? View.GONE : View.VISIBLE);
			noAddress.setVisibility(addressA == null ? View.VISIBLE : View.GONE);
			balanceText.setText(MessageFormat.format("¥{0}", balances));
			// No coupon is applied on a fresh load, so couponid is reset as well.
			couponid = 0;
			// Recomputes the payable amount with the server discount only and no coupon.
			setPagMoney(allmoneys, youhuimoney, 0);
			
			adapter = new SettleAdapter(getLayoutInflater(), datalist);
			listview.setAdapter(adapter);
			
			if( addressA != null ) {
				nameText.setText(MessageFormat.format("姓名:{0}", addressA.getConsignee()));
				mobileText.setText(addressA.getMobile());
				addressText.setText(MessageFormat.format("地址:{0}", (addressA.getProvince() + addressA.getCity() + addressA.getDistrict() + addressA.getAddress())));
			}
			
			// tishi comes from the RegHelper check on youhuitishi1, and it alone decides whether
			// the discount block shows.
			tishiLayout.setVisibility( tishi ? View.VISIBLE : View.GONE );
			tishiTitle.setText(youhuitishi1);
			tishiMoney.setText(MessageFormat.format("-¥{0}", youhuimoney));
			tishiContent.setText(youhuitishi2);
			couponsFrame.setVisibility( (usecoupon == 1) ? View.VISIBLE : View.GONE );
			couponsText.setText(Html.fromHtml(MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\n<font color=#928f8a>{1}</font>",
					couponnums, "尚未使用优惠券") ));
		} else {
			// error_code 2 is handled as an invalid login: the token is dropped and login opens
			// for a result, so a -1 return reloads the settlement.
			if( error_code == 2 ) {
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
	 * all is the order total, you the server discount and youhui the coupon value. The payable
	 * amount never drops below 0. For example 100, 10 and 5 give youhuims 15 and updmoney 85, so
	 * the page shows "应付款:¥85" and "(已优惠¥15元)".
	 */
	private void setPagMoney(float all, float you, float youhui) {
		float youhuims = (you + youhui);
		updmoney = ( all-youhuims > 0 ? all-youhuims : 0 );
		youhuims = (youhui >= all-youhuims ? all-youhuims : youhuims );
		payableText.setText(MessageFormat.format("应付款:¥{0}", updmoney));
		// The discount note shows only when the discount shown is above 0.
		tishiTotal.setVisibility( youhuims > 0 ? View.VISIBLE : View.GONE );
		tishiTotal.setText(MessageFormat.format("(已优惠¥{0}元)", youhuims));
	}
	
	/**
	 * Asks the server whether a trade password exists before any password is collected;
	 * onIsSetTraderPasswordResult takes the answer.
	 */
	private void getIsSetTraderPassword() {
		loadDialog.show();
		
		App app = (App) getApplication();
		UserToken usertoken = app.getUserToken();
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("userid", usertoken.getUserid());
			jobject.put("token", usertoken.getUsrToken() );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.seedshop.example/apisecond.php?c=Member&a=isSetTraderPassword", jobject, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onIsSetTraderPasswordResult(result);
			}
			@Override
			public void onErrorResult(String error) {
				onIsSetTraderPasswordResult(null);
			}
		});
	}
	
	/**
	 * is_set 0 offers SetPassword, opened without a result, so the user commits again afterwards;
	 * is_set 1 opens SubmitDialog with the balance and payable amount; other values do nothing.
	 */
	private void onIsSetTraderPasswordResult(String result) {
		loadDialog.hide();
		
		boolean success = false;
		String message = "";
		int error_code = -1;
		int is_set = -1;
		try {
			JSONObject jobject = new JSONObject(result);
			String safejson = jobject.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			jobject = new JSONObject(safejson);
			success = jobject.getBoolean("success");
			error_code = jobject.getInt("error_code");
			message = jobject.getString("message");
			if (success) {
				is_set = jobject.getInt("is_set");	//是否设置交易密码
			}
		} catch (Exception e1) {
			if (result == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		if (success) {
			final int isSet = is_set;
			if (isSet == 0) {
				String msg = "设置交易密码";
				String lable = "设置";
				confDialog.setMessage(msg);
				confDialog.setPositiveButton(lable, new PageDialog.OnClickListener() {
					@Override
					public void onClick(PageDialog v) {
						if (isSet == 0) {	//设置支付密码
							PageIntent intent = new PageIntent(SeedSettle.this, SetPassword.class);
							startPagement(intent);
						}
						v.hide();
					}
				});
				confDialog.show();
			} else if (isSet == 1) {	//输入支付密码
				// The payable amount here is the one last computed by setPagMoney, including any
				// coupon.
				submitDialog.setData(balances, updmoney, 0);
				submitDialog.show();
			}
		} else {
			// Unlike the load path, login opens here without a request code, so nothing reloads
			// automatically.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			} else {
				doToast(message);
			}
		}
	}
	
	/**
	 * Runs only from SubmitDialog after commit's address check, so addressA is set when its id is
	 * read.
	 */
	void getSeedCommitData(String passwd) {
		loadDialog.show();
		JSONObject jobject = new JSONObject();
		App app = (App) getApplication();
		UserToken usertoken = app.getUserToken();
		try {
			jobject.put("userid", usertoken.getUserid() );
			jobject.put("token", usertoken.getUsrToken() );
			jobject.put("message", "");
			jobject.put("addressid", addressA.getId());
			// Going through Float.toString sends the decimal as shown: 85.1f becomes 85.1, whereas
			// a plain widening would give 85.09999847412109.
			jobject.put("allmoney", Double.parseDouble(Float.toString(updmoney)));
			jobject.put("data", new JSONArray(data));
			jobject.put("paypassword", passwd);
			// 0 when no coupon is chosen.
			jobject.put("couponid", couponid);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.seedshop.example/apisecond.php?c=seedorder&a=submitorder", jobject, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onSeedCommitResult(result);
			}

			@Override
			public void onErrorResult(String error) {
				onSeedCommitResult(null);
			}
		});
	}
	
	private void onSeedCommitResult(String result) {
		loadDialog.hide();
		
		boolean success = false;
		String message = null;
		int error_code = -1;
		try {
			JSONObject jobject = new JSONObject(result);
			String safejson = jobject.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			jobject = new JSONObject(safejson);
			success = jobject.getBoolean("success");
			error_code = jobject.getInt("error_code");
			message = jobject.getString("message");
		} catch (Exception e) {
			if (result == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		if( success ) {
			// The success dialog counts 3 while the close runs after 3000 ms, so the two end
			// together.
			payDialog.setMessage(message);
			payDialog.setTimes(3);
			payDialog.show();
			handler.postDelayed(runnable, 3000);
		} else {
			if( error_code == 2 ) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			} else if( error_code == 8 ) {
				rechDialog.setMessageColor(false);
				rechDialog.show();
			} else {
				doToast(message);
			}
		}
	}
	
	/**
	 * Returns the text after the last match of res, skipping one character. For example "a/b/c"
	 * with "/" gives "c"; if res is not found, lastIndexOf gives -1 and the whole string is
	 * returned.
	 */
	public String getStringText(String context, String res) {
		return context.substring(context.lastIndexOf(res) + 1, context.length());
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if( requestCode == REQUEST_ADDRESS_CODE && resultCode == -1 ) {
			// The returned address replaces the loaded one and redraws the same fields the load
			// fills.
			addressA = (AddressObject) data.getParcelable("object");
			
			hasAddress.setVisibility(addressA == null ? View.GONE : View.VISIBLE);
			noAddress.setVisibility(addressA == null ? View.VISIBLE : View.GONE);
			if( addressA != null ) {
				nameText.setText("姓名:" + addressA.getConsignee());
				mobileText.setText(addressA.getMobile());
				addressText.setText("地址:" + addressA.getProvince() + addressA.getCity() + addressA.getDistrict() + addressA.getAddress());
			}
		} 
		
		if( requestCode == REQUEST_RECHARGE_CODE && resultCode == -1 ) {
			getSeedSettleData();
		}
		
		if( requestCode == REQUEST_LOGIN && resultCode == -1 ) {
			getSeedSettleData();
		}
		
		if( requestCode == REQUEST_COUPONS_CODE && resultCode == -1 ) {
			if( data != null ) {
				String text;
				// A selected coupon sets couponid and adds its price to the discount; deselecting
				// resets couponid to 0 and recomputes without the coupon.
				if( data.getBoolean("select") ) {
					couponid = data.getInt("couponid");
					float price = data.getFloat("price");
					setPagMoney(allmoneys, youhuimoney, price);
					text = MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\t\t\t<font color=#928f8a>已使用优惠券{1}元</font>",
							couponnums, price);
				} else {
					couponid = 0;
					setPagMoney(allmoneys, youhuimoney, 0);
					text = MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\n<font color=#928f8a>{1}</font>",
							couponnums, "尚未使用优惠券");
				}
				couponsText.setText(Html.fromHtml(text));
			}
		}
	}
}
