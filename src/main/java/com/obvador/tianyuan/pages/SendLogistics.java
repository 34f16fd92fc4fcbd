/*
 * Loads the delivery details for one distribution and shows them as a header, a list of shipped
 * goods and a courier tracking timeline. onBuild reads distributid from the extras and calls
 * getSeedLogisticsData, which shows a loading animation and posts the user id, token and
 * distributid. Both the success and error callbacks end in onLogisticsResult, which decodes the
 * reply, fills shoplists and logistlists, and builds GoodsAdapter and LogistAdapter over them. An
 * error_code of 2 clears the stored token and opens UsrLogin, and a RESULT_OK from that page
 * repeats the request.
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
 * 物流详情
 */
public class SendLogistics extends PageSingle implements
		AdapterView.OnItemClickListener {
	
	/**
	 * Request code that onPagementResult matches to know the login page has returned.
	 */
	final int REQUEST_LOGIN = 1;
	
	ImageView loadImage;
	ImageView logistIcn;
	TextView logistName;
	TextView orderCode;
	TextView logistId;
	GoodsAdapter goodsAdapter;
	LogistAdapter logistAdapter;
	WrapListView orderlistview;
	WrapListView logistlistview;
	List<SendLogist> shoplists;
	List<LogistMessage> logistlists;
	int distributid;
	/**
	 * Kept as a field rather than a local because GoodsAdapter reads it whenever a row is drawn,
	 * so every goods row shows the same address.
	 */
	String addressinfo = "";

	@Override
	public void onBuild() {
		setContentView(R.layout.send_logistics);
		Bundle extras = this.getExtras();
		distributid = extras.getInt("distributid");
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		orderCode = (TextView) findViewById(R.id.orderCode);
		logistIcn = (ImageView) findViewById(R.id.logistIcn);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		logistName = (TextView) findViewById(R.id.logistName);
		logistId = (TextView) findViewById(R.id.logistId);
		orderlistview = (WrapListView) findViewById(R.id.orderlistview);
		logistlistview = (WrapListView) findViewById(R.id.logistlistview);
		orderlistview.setOnItemClickListener(this);
		getSeedLogisticsData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	private void getSeedLogisticsData() {
		// The loading drawable is started here and cleared only in onLogisticsResult, which both
		// listener callbacks call, so the spinner stops on either outcome.
		AnimationDrawable animation = (AnimationDrawable) getResources()
				.getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(animation);
		animation.start();
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		final UserToken user = app.getUserToken();
		try {
			// Errors while putting fields are only printed, so the request is still sent with
			// whatever fields were added.
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("distributid", distributid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(
				"https://api.example/apisecond.php?c=Distributorder&a=sfseeInfo", obj,
				new HttpRequest.ResultListener() {
					public void onRightResult(String result) {
						onLogisticsResult(result);
					}
					
					@Override
					public void onErrorResult(String result) {
						// Passing null instead of the error text lets onLogisticsResult tell a
						// network failure apart from a bad reply.
						onLogisticsResult(null);
					}
				});
	}
	
	private void onLogisticsResult(String result) {
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		String message = "";
		String deliverysn = "";
		String distributtime = "";
		String waybillnumber = "";
		String company = "";
		String companyimg = "";
		int error_code = -1;
		boolean success = false;
		// New lists are made on each call, so a retry after login does not add to the rows of an
		// earlier reply.
		shoplists = new ArrayList<SendLogist>();
		logistlists = new ArrayList<LogistMessage>();
		try {
			// A null result makes this parse throw and reach the catch below. The reply's safejson
			// field is decoded with SafeEncode.decodeZhaocai and parsed again as the real payload.
			JSONObject jsonObj = new JSONObject(result);
			String safejson = jsonObj.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			jsonObj = new JSONObject(safejson);
			success = jsonObj.getBoolean("success");
			error_code = jsonObj.getInt("error_code");
			message = jsonObj.getString("message");
			// If success is true but orderinfo is absent, nothing is parsed and success stays
			// true, so the page shows empty lists and blank header fields.
			if (success) {
				if (RegHelper.getJSONObjectText(jsonObj, "orderinfo")) {
					JSONObject jobj = jsonObj.getJSONObject("orderinfo");
					// These bare getInt calls discard their values, but each still throws when its
					// key is missing or not a number, and that fails the whole reply.
					jobj.getInt("distributid");
					deliverysn = jobj.getString("deliverysn");
					addressinfo = jobj.getString("addressinfo");
					distributtime = jobj.getString("distributtime");
					waybillnumber = jobj.getString("waybillnumber");
					company = jobj.getString("company");
					companyimg = jobj.getString("companyimg");
					jobj.getInt("memberid");
					jobj.getInt("status");
					String orderinfostr = RegHelper.getJSONArrayText(jobj,
							"orderinfo");
					JSONArray orderArray = new JSONArray(orderinfostr);
					for (int i = 0, size = orderArray.length(); i < size; i++) {
						JSONObject order = orderArray.getJSONObject(i);
						int cropid = order.getInt("cropid");
						String cropname = order.getString("cropname");
						String allocateweight = order.getString("allocateweight");
						String imgurl = order.getString("imgurl");
						// Every goods entry takes the single distributtime from orderinfo, not a
						// time of its own.
						shoplists.add(new SendLogist(cropid, cropname,
								allocateweight, imgurl, distributtime));
					}
					
					// sfinfo entries are the tracking steps. They are kept in reply order, and
					// LogistAdapter highlights whichever comes first.
					String sfinfostr = RegHelper.getJSONArrayText(jobj, "sfinfo");
					JSONArray sfinfoArray = new JSONArray(sfinfostr);
					for (int i = 0, size = sfinfoArray.length(); i < size; i++) {
						JSONObject sfinfo = sfinfoArray.getJSONObject(i);
						String logistcontent = sfinfo.getString("remark");
						String logisttime = sfinfo.getString("accept_time");
						String address = sfinfo.getString("accept_address");
						logistlists.add(new LogistMessage(logistcontent,
								logisttime, address));
					}
				}
			}
		} catch (Exception e) {
			// result is null only after onErrorResult, so that case reports a load failure, while
			// any parse or missing-field error reports an analysis failure. error_code stays -1
			// here, so the toast branch below runs.
			if (result == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		if (success) {
			goodsAdapter = new GoodsAdapter(getLayoutInflater(), shoplists);
			logistAdapter = new LogistAdapter(getLayoutInflater(), logistlists);
			orderlistview.setAdapter(goodsAdapter);
			logistlistview.setAdapter(logistAdapter);
			orderCode.setText(MessageFormat.format("订单号{0}", deliverysn));
			ImagePool.getInstance().displayCloudImage(logistIcn, companyimg);
			logistName.setText(company);
			logistId.setText(MessageFormat.format("快递单号：{0}", waybillnumber));
		} else {
			// error_code 2 is treated as an expired login: the token is cleared before UsrLogin
			// opens, and onPagementResult fetches again once login returns RESULT_OK.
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
	
	@Override
	public void onPagementResult(int request, int result, Bundle data) {
		// Any other result, such as the user backing out of login, leaves the page without data.
		if (request == REQUEST_LOGIN) {
			if (result == Activity.RESULT_OK) {
				getSeedLogisticsData();
			}
		}
	}
	
	/**
	 * Adapter for the tracking timeline, which draws each row straight from logistlist by
	 * position.
	 */
	class LogistAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<LogistMessage> logistlist;
		
		public LogistAdapter(LayoutInflater inflater,
							 List<LogistMessage> logistlist) {
			this.inflater = inflater;
			this.logistlist = logistlist;
		}
		
		@Override
		public int getCount() {
			return logistlist.size();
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
		public View getView(int position, View contentView, ViewGroup parent) {
			// Recycled rows are reused as they are. Every view below is reset on each call, so
			// text or colour from an earlier row never carries over.
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.item_logist, null);
			}
			LogistMessage logistMessage = logistlist.get(position);
			ImageView logisrRound = (ImageView) contentView
					.findViewById(R.id.round);
			TextView logistContent = (TextView) contentView
					.findViewById(R.id.contents);
			TextView logistTime = (TextView) contentView.findViewById(R.id.times);
			// Row 0 gets the selected dot and green text 0xFF73AC1A. For example, with three
			// steps, rows 1 and 2 get grey 0xFFB6B6B6.
			logisrRound.setSelected(position == 0);
			int firstColor = 0xFF73AC1A;
			int normatColor = 0xFFB6B6B6;
			logistContent.setTextColor(position == 0 ? firstColor : normatColor);
			logistTime.setTextColor(position == 0 ? firstColor : normatColor);
			logistContent.setText(MessageFormat.format("{0}", logistMessage.remark));
			logistTime.setText(MessageFormat.format("{0}", logistMessage.accept_time));
			return contentView;
		}
	}
	
	/**
	 * Adapter for the shipped goods. Each row combines one item with the page-wide addressinfo
	 * field.
	 */
	class GoodsAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<SendLogist> sendlist;
		
		public GoodsAdapter(LayoutInflater inflater, List<SendLogist> sendlist) {
			this.inflater = inflater;
			this.sendlist = sendlist;
		}
		
		@Override
		public int getCount() {
			return sendlist.size();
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
		public View getView(int position, View contentView, ViewGroup parent) {
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.item_sendlogist, null);
			}
			SendLogist sendLogist = (SendLogist) sendlist.get(position);
			ImageView itemSendIcn = (ImageView) contentView
					.findViewById(R.id.itemSendIcn);
			TextView itemSendName = (TextView) contentView
					.findViewById(R.id.itemSendName);
			TextView itemSendWeight = (TextView) contentView
					.findViewById(R.id.itemSendWeight);
			TextView itemSendTime = (TextView) contentView
					.findViewById(R.id.itemSendTime);
			
			TextView itemSendAddress = (TextView) contentView.findViewById(R.id.itemSendAddress);
			
			ImagePool.getInstance().displayCloudImage(itemSendIcn,
					sendLogist.imgurl);
			itemSendName.setText(MessageFormat.format("配送蔬菜名称:{0}", sendLogist.cropname));
			// allocateweight is shown as the reply's text followed by the 斤 unit, without being
			// parsed as a number.
			itemSendWeight.setText(MessageFormat.format("配送重量:{0}斤",
					sendLogist.allocateweight));
			itemSendTime.setText(MessageFormat.format("配送日期:{0}", sendLogist.distributtime));
			
			itemSendAddress.setText(MessageFormat.format("配送地址:{0}",addressinfo));
			
			return contentView;
		}
	}
	
	/**
	 * One shipped item, parsed from the orderinfo array nested inside orderinfo.
	 */
	class SendLogist {
		int cropid;
		String cropname;
		String allocateweight;
		String imgurl;
		String distributtime;
		
		public SendLogist(int cropid, String cropname,
						  String allocateweight, String imgurl, String distributtime) {
			this.cropid = cropid;
			this.cropname = cropname;
			this.allocateweight = allocateweight;
			this.imgurl = imgurl;
			this.distributtime = distributtime;
		}
	}
	
	/**
	 * One tracking step from sfinfo, holding its remark, accept_time and accept_address.
	 */
	class LogistMessage {
		String remark;
		String accept_time;
		String accept_address;
		
		public LogistMessage(String remark, String accept_time, String accept_address) {
			this.remark = remark;
			this.accept_time = accept_time;
			this.accept_address = accept_address;
		}
	}
	
}
