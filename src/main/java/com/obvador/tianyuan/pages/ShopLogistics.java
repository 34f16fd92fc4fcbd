/*
 * Loads and shows the logistics details of one shop order, whose id comes from the page extras.
 * onBuild binds the views and starts getShopLogisticsData, which shows a loading animation and
 * posts the user id, token and order id. Both success and error callbacks go to onLogisticsResult,
 * which decodes the reply, fills the goods and tracking lists and the header text, or otherwise
 * shows a toast or opens the login page. After a successful login, onPagementResult runs the
 * request again.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.WrapListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：商城订单物流
 *
 */
public class ShopLogistics extends PageSingle implements AdapterView.OnItemClickListener {

	/**
	 * Request code for the login page, checked again in onPagementResult so that only that page's
	 * result can start a reload.
	 */
	final int REQUEST_LOGIN = 1;
	
	TextView orderCode; // 订单号
	ImageView logistIcn; // 图标
	TextView logistName; // 物流公司
	TextView logistId; // 快递单号
	TextView goodsAccount; // 商品金额
	TextView shopTiShi; // 提示
	WrapListView orderlistview; // 商品
	WrapListView logistlistview; // 物流
	ImageView loadImage; // 加载效果

	GoodsAdapter goodsAdapter;
	/**
	 * Each response replaces both lists with new ones, and the adapters built from them hold these
	 * same list references.
	 */
	List<ShopLogist> shoplists;
	
	LogistAdapter logistAdapter;
	List<LogistMessage> logistlists;
	
	int order_id;
	
	@Override
	public void onBuild() {
		// The layout has to be set before any findViewById call below, or those lookups have no
		// views to find.
		setContentView(R.layout.shop_logistics);
		order_id = getExtras().getInt("order_id");
		
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		
		orderCode = (TextView)findViewById(R.id.orderCode);
		logistIcn = (ImageView)findViewById(R.id.logistIcn);
		logistName = (TextView)findViewById(R.id.logistName);
		logistId = (TextView)findViewById(R.id.logistId);
		goodsAccount = (TextView)findViewById(R.id.goodsAccount);
		shopTiShi = (TextView)findViewById(R.id.shopTiShi);
		orderlistview = (WrapListView)findViewById(R.id.orderlistview);
		logistlistview = (WrapListView)findViewById(R.id.logistlistview);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		orderlistview.setOnItemClickListener(this);
		// The request starts only after every view field is bound, because the callback writes to
		// all of them.
		getShopLogisticsData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	/**
	 * 查看订单物流
	 */
	private void getShopLogisticsData() {
		// The animation keeps running until onLogisticsResult hides the image and clears its
		// drawable.
		AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(drawable);
		drawable.start();
		
		JSONObject obj = new JSONObject();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		try {
			// If reading the token throws, the exception is printed and the request is still sent
			// with whatever fields were already put.
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A failed request passes null, so onLogisticsResult treats it as a load failure and not
		// as a bad reply.
		HttpRequest.getInstance().executePost("https://api.shop.example/apisecond.php?c=Myorder&a=seeDistribut",obj,new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					onLogisticsResult(result);
				}
				@Override
				public void onErrorResult(String error) {
					onLogisticsResult(null);
				}
			});
	}
	
	/**
	 * 查看订单物流
	 */
	private void onLogisticsResult(String result) {
		// The loading image is hidden first, whatever the outcome.
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		// Stays at -1 unless the decoded reply supplies a code, so only a server-sent 2 leads to
		// the login page.
		int error_code = -1;
		
		String order_sn = ""; // 订单号
		float order_amount = 0; // 总计金额
		float transport_price = 0; // 运费
		float goods_amount = 0; // 商品总金额
		String company = ""; // 物流名
		String companyimg = ""; // 快递图标
		String shipping_no = ""; // 物流单号
		
		shoplists = new ArrayList<ShopLogist>();
		logistlists = new ArrayList<LogistMessage>();
		String message;
		boolean success;
		
		// The reply is an outer JSON object whose safejson string goes through
		// SafeEncode.decodeZhaocai and is then parsed again for success, error_code and message.
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			json = new JSONObject(safejson);
			
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			
			if (success) {
				// If this check fails, success stays true, so both lists show empty and the header
				// shows empty strings and 0 amounts.
				if (RegHelper.getJSONObjectText(json, "orderinfo")) {
					json = json.getJSONObject("orderinfo");
					// The values are discarded, but getInt and getString throw when a key is
					// missing, so these keys must still be present or the parse ends in the catch.
					json.getInt("id"); // 订单id
					order_sn = json.getString("order_sn"); // 订单号
					
					// Amounts arrive as strings and Float.valueOf parses them. Non-numeric text
					// throws and is reported as an analytical exception. goods_amount, by
					// contrast, is read as a JSON number.
					order_amount = Float.valueOf(json.getString("order_amount")); // 订单总额
					transport_price = Float.valueOf(json.getString("transport_price")); // 运费
					
					json.getString("consignee"); // 收货人名
					json.getString("province"); // 地址
					json.getString("city"); // 地址
					json.getString("district"); // 地址
					json.getString("address"); // 地址
					json.getString("mobile"); // 手机号
					
					json.getInt("order_status"); // 订单状态 0未结算 1等待付款 2等待卖家发货 3，等待买家确认收货 4,已经评论 5已取消 6已退款 7退款中
					json.getInt("is_delete"); // 0未删除 1删除
					
					shipping_no = json.getString("shipping_no"); // 快递单号
					company = json.getString("company"); // 快递公司
					companyimg = json.getString("companyimg"); // 快递图标
					goods_amount = (float)json.getDouble("goods_amount"); // 商品总金额

					String data = RegHelper.getJSONArrayText(json, "goods");
					JSONArray shity = new JSONArray(data);
					ShopLogist shoplist = null;
					JSONObject myjsos = null;
					int size = shity.length();
					// One element missing a field or holding a bad pay_amount aborts the whole
					// parse. The partly filled list is then never shown, because success becomes
					// false.
					for (int x = 0; x < size; x++) {
						myjsos = shity.getJSONObject(x);
						shoplist = new ShopLogist(myjsos.getInt("goods_id"), myjsos.getString("goods_name"),
								myjsos.getString("goods_img_path"),Float.valueOf(myjsos.getString("pay_amount")));
						shoplists.add(shoplist);
					}
					
					data = RegHelper.getJSONArrayText(json, "sfinfo");
					shity = new JSONArray(data);
					LogistMessage logistList = null;
					size = shity.length();
					// Entries keep the server's order, and LogistAdapter highlights only the entry
					// at index 0.
					for (int x = 0; x < size; x++) {
						myjsos = shity.getJSONObject(x);
						logistList = new LogistMessage(myjsos.getString("remark"), myjsos.getString("accept_time"),
								myjsos.getString("accept_address"));
						logistlists.add(logistList);
					}
				}
			}
		} catch (Exception ex) {
			// error_code keeps any value read before the failure. So if it was already parsed as 2
			// and a later step throws, the login page still opens.
			success = false;
			if (result == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
		}
		
		// 查询成功
		if (success) {
			goodsAdapter = new GoodsAdapter(getLayoutInflater(), shoplists);
			logistAdapter = new LogistAdapter(getLayoutInflater(), logistlists);
			orderlistview.setAdapter(goodsAdapter);
			logistlistview.setAdapter(logistAdapter);
			
			// MessageFormat formats numbers with locale grouping, so an order_amount of 1234.5
			// shows as "¥1,234.5".
			orderCode.setText(MessageFormat.format("订单号{0}",order_sn));
			ImagePool.getInstance().displayCloudImage(logistIcn, companyimg);
			logistName.setText(company);
			logistId.setText(MessageFormat.format("快递单号：{0}", shipping_no));
			goodsAccount.setText(MessageFormat.format("¥{0}", order_amount));
			shopTiShi.setText(MessageFormat.format("（商品金{0}元+运费{1}元）",goods_amount,transport_price));
		} else {
			// 重新登陆
			if (error_code == 2) {
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			} else {
				doToast(message);
			}
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Only an OK result from the login page reloads. A cancelled login leaves the page empty.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
			getShopLogisticsData();
		}
	}
	
	/**
	 * 订单物流类
	 */
	class LogistMessage {
		String remark; // 提示
		String accept_time; // 时间
		String accept_address; // 地址
		
		public LogistMessage( String remark, String accept_time, String accept_address) {
			this.remark = remark;
			this.accept_time = accept_time;
			this.accept_address = accept_address;
		}
	}
	
	/**
	 * 订单商品列表类
	 */
	class ShopLogist {
		int goods_id;
		String goods_name;
		String goods_img_path;
		float pay_amount;
		
		public ShopLogist(int goods_id, String goods_name,String goods_img_path, float pay_amount) {
			this.goods_id = goods_id;
			this.goods_name = goods_name;
			this.goods_img_path = goods_img_path;
			this.pay_amount = pay_amount;
		}
	}
	
	/**
	 * Builds one goods row per ShopLogist, showing its image, name and paid amount.
	 */
	class GoodsAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<ShopLogist> shoplist;
		
		public GoodsAdapter(LayoutInflater inflater,List<ShopLogist> shoplist){
			this.inflater = inflater;
			this.shoplist = shoplist;
		}
		
		@Override
		public int getCount() {
			return shoplist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// A recycled row is reused, but its child views are looked up again on every call.
			if (view == null) {
				view = inflater.inflate(R.layout.item_shoporderdetail, null);
			}
			ShopLogist shopLogist = shoplist.get(position);
			ImageView itemShopIcn = (ImageView)view.findViewById(R.id.itemShopIcn);
			TextView itemShopName = (TextView)view.findViewById(R.id.itemShopName);
			TextView itemShopAccount = (TextView)view.findViewById(R.id.itemShopAccount);
			
			ImagePool.getInstance().displayCloudImage(itemShopIcn, shopLogist.goods_img_path);
			itemShopName.setText(MessageFormat.format("商品名称:{0}", shopLogist.goods_name));
			itemShopAccount.setText(MessageFormat.format("购买金额:{0}元", shopLogist.pay_amount));
			return view;
		}
	}
	
	class LogistAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<LogistMessage> logistlist;
		
		public LogistAdapter(LayoutInflater inflater,List<LogistMessage> logistlist){
			this.inflater = inflater;
			this.logistlist = logistlist;
		}
		
		@Override
		public int getCount() {
			return logistlist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			if (view == null) {
				view = inflater.inflate(R.layout.item_logist, null);
			}
			LogistMessage logits = logistlist.get(position);
			
			ImageView round = (ImageView)view.findViewById(R.id.round);
			TextView contents = (TextView)view.findViewById(R.id.contents);
			TextView times = (TextView)view.findViewById(R.id.times);
		
			// Row 0 gets a selected marker and its own text color, and every other row shares a
			// second color.
			round.setSelected(position == 0);
			contents.setTextColor(position == 0 ? -9196518 : -4802890);
			times.setTextColor(position == 0 ? -9196518 : -4802890);
			
			// The address comes first, then three spaces, then the remark.
			contents.setText(logits.accept_address + "   " +logits.remark);
			times.setText(logits.accept_time);
			return view;
		}
	}
}
