/*
 * Shows the signed-in user's delivery orders as a paged, pull-to-refresh list, and lets each row
 * confirm receipt, delete the order, view logistics or pay shipping. getSendOrderListData posts a
 * page request and cancels any request already in flight. onSendOrderListResult decodes the
 * safejson envelope, fills datalist and binds it through SendAdapter. Row buttons call
 * getHasDoneData or getDeleteSendOrderData, whose result handlers update datalist and the row in
 * place. When no token is held, taps go to UsrLogin, and onPagementResult reloads from the first
 * page when a child page reports a change.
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
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendOrder extends PageSingle implements AdapterView.OnItemClickListener,
		FreshLayout.RefreshOrLoadListener {

	/**
	 * One delivery order row parsed from an orderdata entry; goodsdata starts empty and is filled
	 * from the entry's distributinfo array after construction.
	 */
	class SendOrderObject {
		int distributid;
		String deliverysn;
		String addressinfo;
		int status;
		String distributtime;
		String waybillnumber;
		int memberid;
		int goodscount;
		float Logisticscosts;// 运费
		int paystatus;// 0为未支付

		List<SendItem> goodsdata;

		public SendOrderObject(int distributid, String deliverysn,
				String addressinfo, int status, String distributtime,
				String waybillnumber, int memberid, int goodscount,
				float Logisticscosts, int paystatus) {
			this.distributid = distributid;
			this.deliverysn = deliverysn;
			this.addressinfo = addressinfo;
			this.status = status;
			this.distributtime = distributtime;
			this.waybillnumber = waybillnumber;
			this.memberid = memberid;
			this.goodscount = goodscount;
			this.paystatus = paystatus;
			this.Logisticscosts = Logisticscosts;

			this.goodsdata = new ArrayList<SendItem>();
		}

	}

	/**
	 * One item inside a delivery order, built from a distributinfo entry; getView shows imgurl,
	 * cropname and allocateweight for at most the first two items of an order.
	 */
	class SendItem {
		int cropid;
		String cropname;
		String allocateweight;
		String imgurl;
		int source;

		public SendItem(int cropid, String cropname, String allocateweight,
				String imgurl, int source) {
			this.cropid = cropid;
			this.cropname = cropname;
			this.allocateweight = allocateweight;
			this.imgurl = imgurl;
			this.source = source;
		}
	}

	/**
	 * Lock taken while a list request is issued and while its reply is handled, so mRequest,
	 * load_page, curr_page and datalist are changed by one of them at a time.
	 */
	Object syncObject;

	LoadingDialog loadDialog;// 转圈加载对象


	FreshLayout send_freshLayout;

	ImageView loadImage;
	FrameLayout noMessage;

	SwipeListView listview;
	SendAdapter adapter;

	List<SendOrderObject> datalist;

	/**
	 * Handle of the list request in flight; the next list request cancels it first, so only the
	 * latest page request stays pending.
	 */
	HttpSubtask mRequest;

	final int REQUEST_LOGIN = 1;
	final int REQUEST_RECHARGE_CODE = 4;// 返回充值
	final int REQUEST_LOGISTICS_CODE = 5;// 返回物流支付
	final int REQUEST_LOGISDEATILS_CODE = 6;// 返回物流信息
	/**
	 * Set from the redirect object of a successful list reply.
	 */
	float balance;

	// 加载的起始参数
	int PAGE_FROM = 1;
	/**
	 * Starting one below PAGE_FROM means no page has been applied yet: a get-more before any
	 * success computes 0 + 1 and asks for page 1.
	 */
	int load_page = PAGE_FROM - 1; // 分页参数
	int curr_page = PAGE_FROM - 1; // 分页参数
	/**
	 * Not sent to the server; a reply with fewer than this many orders marks the list as fully
	 * loaded.
	 */
	int PAGE_SIZE = 10;// 每页加载数目

	/**
	 * True until the first list reply is handled, so the loading animation only plays before
	 * anything has been shown.
	 */
	boolean isFirst = true;

	@Override
	public void onBuild() {
		setContentView(R.layout.send_order);

		loadDialog = new LoadingDialog(this);

		syncObject = new Object();

		datalist = new ArrayList<SendOrderObject>();

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});

		noMessage = (FrameLayout) findViewById(R.id.noMessage);

		send_freshLayout = (FreshLayout) findViewById(R.id.send_freshLayout);
		send_freshLayout.setRefreshOrLoadListener(this);

		loadImage = (ImageView) findViewById(R.id.loadImage);
		// ----------------------------------------------------------------------
		listview = (SwipeListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);

		// The initial load always starts from the first page.
		getSendOrderListData(true);
	}

	@Override
	public void onRefresh() {
		getSendOrderListData(true);
	}

	@Override
	public void onGetmore() {
		getSendOrderListData(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		App app = (App) getApplication();
		UserToken userToken = app.getUserToken();

		// 打开登陆页
		PageIntent intent = new PageIntent(this,
				userToken == null ? UsrLogin.class : SendOrderDetials.class);

		if (userToken != null) {
			// position indexes datalist directly because the adapter is bound to this same list.
			SendOrderObject datas = datalist.get(position);
			Bundle bundle = new Bundle();
			bundle.putInt("distributid", datas.distributid);
			intent.setExtras(bundle);
		}

		// The login page and the detail page both return under REQUEST_LOGISDEATILS_CODE, so
		// onPagementResult only reloads when the returned bundle carries logist set to true.
		startPagementForResult(intent, REQUEST_LOGISDEATILS_CODE);
	}

	private void getSendOrderListData(boolean refresh) {

		// The spinner only shows before the first reply; later refreshes rely on the FreshLayout's
		// own indicators.
		if (isFirst) {
			// 加载图片播放
			AnimationDrawable loadAnim = (AnimationDrawable) getResources()
					.getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(loadAnim);
			loadAnim.start();
		}

		synchronized (syncObject) {
			if (mRequest != null) {
				// Cancelling here keeps a slow earlier page from landing after a newer request was
				// sent.
				mRequest.cancle();
			}

			// Example: with curr_page 2, a get-more requests page 3 while a refresh requests page
			// 1 again; curr_page itself only advances after a non-empty success.
			load_page = refresh ? PAGE_FROM : (curr_page + 1);

			// 提交请求
			final String reqUrl = "https://www.vegfarm.example/apisecond.php?c=Distributorder&a=myDistributOrder";
			JSONObject obj = new JSONObject();
			App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("p", load_page);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mRequest = HttpRequest.getInstance().executePost(reqUrl, obj,
					new HttpRequest.ResultListener() {

						@Override
						public void onRightResult(String result) {
							// Handling the reply under the same lock keeps it from interleaving
							// with a new request that is changing load_page.
							synchronized (syncObject) {
								onSendOrderListResult(result, refresh);
							}
						}

						@Override
						public void onErrorResult(String message) {
							synchronized (syncObject) {
								onSendOrderListResult(null, refresh);
							}
						}
					});
		}
	}

	private void onSendOrderListResult(String result, boolean refresh) {

		isFirst = false;
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);

		// Applies the reply only when load_page is the first page or the page directly after
		// curr_page. Example: once page 2 is applied, curr_page and load_page are both 2, so a
		// second reply for it is neither page 1 nor page 3 and is dropped.
		if (load_page == PAGE_FROM || load_page == curr_page + 1) {

			boolean success = false;
			int error_code = -1;
			String message;
			int length = -1;
			JSONObject safejson;
			try {
				JSONObject json = new JSONObject(result);
				String safe = json.getString("safejson");
				// The payload arrives as a string under safejson and must go through SafeEncode
				// before it can be parsed as JSON.
				safe = SafeEncode.decodeZhaocai(safe);

				safejson = new JSONObject(safe);
				success = RegHelper.getJSONBoolean(safejson, "success");
				error_code = RegHelper.getJSONInt(safejson, "error_code");
				message = RegHelper.getJSONString(safejson, "message");
				String orderdata;
				if (success && RegHelper.getJSONObjectText(safejson, "orderdata") // 货单列表
				) {
					// A refresh clears the old rows only once a successful reply with orderdata
					// arrives, so a failed refresh keeps the current list.
					if (refresh)
						datalist.clear();

					orderdata = RegHelper.getJSONArrayText(safejson, "orderdata");
					// 加载货单的内容-----------------------------------------
					JSONArray array = new JSONArray(orderdata);
					// length stays -1 when orderdata is absent, which the check below counts as
					// fewer than PAGE_SIZE.
					length = array.length();
					for (int i = 0; i < length; i++) {
						JSONObject child = array.getJSONObject(i);

						SendOrderObject shopOrder = new SendOrderObject(
								RegHelper.getJSONInt(child, "distributid"),
								RegHelper.getJSONString(child, "deliverysn"),
								RegHelper.getJSONString(child, "addressinfo"),
								RegHelper.getJSONInt(child, "status"),
								RegHelper.getJSONString(child, "distributtime"),
								RegHelper.getJSONString(child, "waybillnumber"),
								RegHelper.getJSONInt(child, "memberid"),
								RegHelper.getJSONInt(child, "goodscount"),
								RegHelper.getJSONFloat(child, "Logisticscosts"),
								RegHelper.getJSONInt(child, "paystatus")

						);

						// 加载货物列表-------------------------
						String goodsdatas;
						goodsdatas = RegHelper.getJSONArrayText(child, "distributinfo");
						JSONArray arraysItem = new JSONArray(goodsdatas);
						int lengths = arraysItem.length();
						for (int j = 0; j < lengths; j++) {

							JSONObject jo = arraysItem.getJSONObject(j);

							SendItem sendItem = new SendItem(
									RegHelper.getJSONInt(jo, "cropid"),
									RegHelper.getJSONString(jo, "cropname"),
									RegHelper.getJSONString(jo, "allocateweight"),
									RegHelper.getJSONString(jo, "imgurl"),
									RegHelper.getJSONInt(jo, "source"));
							shopOrder.goodsdata.add(sendItem);
						}
						// Rows are appended in server order; get-more pages add after the rows
						// already held.
						datalist.add(shopOrder);
					}
				}

				if (success && RegHelper.getJSONObjectText(safejson, "redirect")) {
					safejson = safejson.getJSONObject("redirect");
					balance = RegHelper.getJSONFloat(safejson, "balance");
				}

			} catch (Exception exc) {

				// Any parse error lands here, including one from a null result passed by
				// onErrorResult. A null result picks the load error text, and anything else picks
				// the parsing error text.
				message = (result == null) ? getResources().getString(
						R.string.load_exception) : getResources().getString(
						R.string.analytical_exception);
				success = false;
			}

			// 更新刷新按钮状态
			send_freshLayout.noticeGetmoreDone(success);
			// Both the refresh state and the get-more state are closed, whichever one started the
			// load.
			send_freshLayout.noticeRefreshDone(success);
			// Example: a successful page of 7 orders, or a reply with no orderdata (length -1),
			// tells the layout there is nothing more to load; a full page of 10 does not.
			send_freshLayout.noticeDataAllLoad(success && length < PAGE_SIZE);
			// ------------------------------------------------------------------------------------------------
			if (success) {
				noMessage.setVisibility(datalist.size() == 0 ? View.VISIBLE : View.GONE);
				if (datalist.size() == 0) {
					if (adapter != null)
						adapter.updateAdapter(datalist);
					// Returning here leaves curr_page unchanged, so the next get-more asks for the
					// same next page again.
					return;
				}

				// 加载成功
				if (adapter == null) {
					// The adapter keeps a reference to datalist, so later changes to the list only
					// need a redraw.
					adapter = new SendAdapter(getLayoutInflater(), datalist);
					listview.setAdapter(adapter);
				} else {
					adapter.updateAdapter(datalist);
				}
				// The page counter advances only after rows were actually applied.
				curr_page = load_page;
			} else {
				if (error_code == 2) { // token失效
					App app = (App) getApplication();
					// Clearing the token sends later taps to UsrLogin; no toast is shown in this
					// case.
					app.setUserToken(null);
				} else {

					doToast(message);
				}
			}
		}
	}

	/**
	 * Binds each SendOrderObject to an item_send_order view and wires its four buttons; each
	 * listener captures the row's order object and position at bind time.
	 */
	class SendAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<SendOrderObject> datalist;

		public SendAdapter(LayoutInflater inflater,
				List<SendOrderObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * Usually receives the same list it already holds, so the call mainly triggers
		 * notifyDataSetChanged.
		 */
		public void updateAdapter(List<SendOrderObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Recycled views are reused as they are, so every field below must be set again for
			// the current order.
			if (convertView == null)
				convertView = inflater
						.inflate(R.layout.item_send_order, null);

			// 赋值
			final SendOrderObject order = datalist.get(position);
			// 货单编号
			TextView sendOrderCode = (TextView) convertView
					.findViewById(R.id.sendOrderCode);
			sendOrderCode.setText(MessageFormat.format("订单号{0}",
					order.deliverysn));
			// 配送商品一
			FrameLayout sendOrderOne = (FrameLayout) convertView
					.findViewById(R.id.sendOrderOne);
			FrameLayout sendOrderTwo = (FrameLayout) convertView
					.findViewById(R.id.sendOrderTwo);
			ImageView sendOneIcn = (ImageView) convertView
					.findViewById(R.id.sendOneIcn);
			TextView sendOneName = (TextView) convertView
					.findViewById(R.id.sendOneName);
			TextView sendOneWeight = (TextView) convertView
					.findViewById(R.id.sendOneWeight);
			TextView sendOneTime = (TextView) convertView
					.findViewById(R.id.sendOneTime);
			// 配送商品二
			ImageView sendTwoIcn = (ImageView) convertView
					.findViewById(R.id.sendTwoIcn);
			TextView sendTwoName = (TextView) convertView
					.findViewById(R.id.sendTwoName);
			TextView sendTwoWeight = (TextView) convertView
					.findViewById(R.id.sendTwoWeight);
			TextView sendTwoTime = (TextView) convertView
					.findViewById(R.id.sendTwoTime);

			// Only the first two goods are shown; an order with three or more items still shows
			// two, and goodscount gives the full count.
			if (order.goodsdata.size() > 1) {
				sendOrderOne.setVisibility(View.VISIBLE);
				sendOrderTwo.setVisibility(View.VISIBLE);

				ImagePool.getInstance().displayCloudImage(sendOneIcn,
						order.goodsdata.get(0).imgurl);
				sendOneName.setText(MessageFormat.format("配送蔬菜名称:{0}",
						order.goodsdata.get(0).cropname));
				sendOneWeight.setText(MessageFormat.format("配送重量:{0}斤",
						order.goodsdata.get(0).allocateweight));
				sendOneTime.setText(MessageFormat.format("配送日期:{0}",
						order.distributtime));

				ImagePool.getInstance().displayCloudImage(sendTwoIcn,
						order.goodsdata.get(1).imgurl);
				sendTwoName.setText(MessageFormat.format("配送蔬菜名称:{0}",
						order.goodsdata.get(1).cropname));
				sendTwoWeight.setText(MessageFormat.format("配送重量:{0}斤",
						order.goodsdata.get(1).allocateweight));
				sendTwoTime.setText(MessageFormat.format("配送日期:{0}",
						order.distributtime));

			} else if (order.goodsdata.size() == 1) {
				// With a single item the second slot is hidden, so a recycled view does not keep
				// another order's second item.
				sendOrderOne.setVisibility(View.VISIBLE);
				sendOrderTwo.setVisibility(View.GONE);

				ImagePool.getInstance().displayCloudImage(sendOneIcn,
						order.goodsdata.get(0).imgurl);
				sendOneName.setText(MessageFormat.format("配送蔬菜名称:{0}",
						order.goodsdata.get(0).cropname));
				sendOneWeight.setText(MessageFormat.format("配送重量:{0}斤",
						order.goodsdata.get(0).allocateweight));
				sendOneTime.setText(MessageFormat.format("配送日期:{0}",
						order.distributtime));
			}

			TextView sendAddress = (TextView) convertView
					.findViewById(R.id.sendAddress);// 地址
			sendAddress.setText(MessageFormat.format("配送地址:{0}",
					order.addressinfo));

			TextView sendItemNumber = (TextView) convertView
					.findViewById(R.id.sendItemNumber);// 商品的件数
			sendItemNumber.setText(MessageFormat.format("共{0}件商品",
					order.goodscount));

			// 查看物流
			Button logistBttn = (Button) convertView
					.findViewById(R.id.logistBttn);

			logistBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App app = (App) getApplication();
					UserToken userToken = app.getUserToken();

					// 打开登陆页
					if (userToken == null) {
						PageIntent intent = new PageIntent(SendOrder.this,
								UsrLogin.class);
						// A login started here returns under REQUEST_LOGIN, which reloads the list
						// on RESULT_OK.
						startPagementForResult(intent, REQUEST_LOGIN);
					}

					else {
						PageIntent intent = new PageIntent(SendOrder.this,
								SendLogistics.class);
						Bundle bundle = new Bundle();
						bundle.putInt("distributid", order.distributid);
						intent.setExtras(bundle);
						startPagement(intent);
					}
				}
			});

			// -----------------------------------------------------------------------------------

			// getBttn 收货
			final Button getBttn = (Button) convertView
					.findViewById(R.id.getBttn);
			// Status 2 gets the selected, light grey look; any other status shows the red confirm
			// button.
			if (order.status == 2) {// 已收货
				getBttn.setText("已收货");
				getBttn.setSelected(true);
				getBttn.setTextColor(0xffd2d2d2);
			} else {
				getBttn.setText("确认收货");
				getBttn.setSelected(false);
				getBttn.setTextColor(0xfff15353);
			}

			getBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only statuses 1 and 3 send a confirm request; a tap in status 2 or any other
					// value does nothing.
					if (order.status == 1 || order.status == 3) {
						App app = (App) getApplication();
						UserToken userToken = app.getUserToken();
						
						// 打开登陆页
						if (userToken == null) {
							PageIntent intent = new PageIntent(SendOrder.this,
									UsrLogin.class);
							startPagementForResult(intent, REQUEST_LOGIN);
						}else{
							// The button is passed along so the reply can restyle it without a
							// full reload.
							getHasDoneData(order.distributid, getBttn);
						}
					}

				}
			});

			// 直接删除
			Button sendDelect = (Button) convertView
					.findViewById(R.id.sendDelect);
			sendDelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete only acts on received orders; taps on other rows are ignored.
					if (order.status == 2) {// 已收货

						App app = (App) getApplication();
						UserToken userToken = app.getUserToken();

						// 打开登陆页
						if (userToken == null) {
							PageIntent intent = new PageIntent(SendOrder.this,
									UsrLogin.class);
							startPagementForResult(intent, REQUEST_LOGIN);
						} else
							getDeleteSendOrderData(order.distributid, position);

					}

				}
			});

			// 物流的支付
			Button logistPay = (Button) convertView
					.findViewById(R.id.logistPay);

			// paystatus 0 marks the order as unpaid and gets the red, unselected look.
			if (order.paystatus == 0) {
				logistPay.setSelected(false);
				logistPay.setTextColor(0xfff15353);
			} else {
				logistPay.setSelected(true);
				logistPay.setTextColor(0xffd2d2d2);
			}
			logistPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					App app = (App) getApplication();
					UserToken userToken = app.getUserToken();

					// 打开登陆页
					if (userToken == null) {
						PageIntent intent = new PageIntent(SendOrder.this,
								UsrLogin.class);
						// Unlike the other buttons, login from here is started without a request
						// code, so returning from it does not reload the list.
						startPagement(intent);
					} else {// 打开物流支付界面
						PageIntent intent = new PageIntent(SendOrder.this,
								LogisticsPayment.class);

						Bundle bundle = new Bundle();
						bundle.putInt("distributid", order.distributid);
						intent.setExtras(bundle);

						// LogisticsPayment returns under REQUEST_LOGISTICS_CODE, and the list
						// reloads only if it sets logist to true.
						startPagementForResult(intent, REQUEST_LOGISTICS_CODE);// 返回物流支付
					}
				}
			});

			return convertView;
		}

	}

	// 收货确认
	private void getHasDoneData(int distributid, final Button view) {

		// The dialog stays up until onHasDoneResult hides it, which happens on both success and
		// error replies.
		loadDialog.show();

		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("distributid", distributid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Unlike the list request, this handle is not kept, so a confirm request is never
		// cancelled by a later request.
		HttpRequest.getInstance().executePost(
				"https://www.vegfarm.example/apisecond.php?c=Distributorder&a=confirmReceive", obj,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String result) {
						onHasDoneResult(result, view, distributid);
					}

					@Override
					public void onErrorResult(String message) {
						onHasDoneResult(null, view, distributid);
					}
				});
	}

	private void onHasDoneResult(String result, final Button view, int distributid) {

		loadDialog.hide();

		boolean success = false;
		int error_code = -1;
		String message;

		try {
			JSONObject json = new JSONObject(result);
			String safe = json.getString("safejson");
			safe = SafeEncode.decodeZhaocai(safe);
			JSONObject safejson = new JSONObject(safe);
			success = RegHelper.getJSONBoolean(safejson, "success");
			error_code = RegHelper.getJSONInt(safejson, "error_code");
			message = RegHelper.getJSONString(safejson, "message");

		} catch (Exception exc) {

			message = (result == null) ? getResources().getString(
					R.string.load_exception) : getResources().getString(
					R.string.analytical_exception);
			success = false;
		}

		// Uses the same selection state and colors that getView uses for status 2 and for other
		// statuses.
		view.setSelected(success);
		view.setText(success ? "已收货" : "确认收货");
		view.setTextColor(success ? 0xffd2d2d2 : 0xfff15353);
		// the row keeps its new status when the list draws it again
		if (success)
			for (SendOrderObject item : datalist)
				if (item.distributid == distributid)
					item.status = 2;

		// error_code 2 clears the token and opens the login page directly.
		if (!success && error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);

			// 打开登陆页
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagement(intent);
		}

		// The server message is shown on success as well, and on every failure except error_code
		// 2.
		if (error_code != 2)
			doToast(message);
	}

	// 直接删除
	private void getDeleteSendOrderData(int order_id, final int position) {

		loadDialog.show();

		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			// The delete endpoint takes the delivery id under the key order_id.
			obj.put("order_id", order_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(
				"https://www.vegfarm.example/apisecond.php?c=Myorder&a=removeShopOrder", obj,
				new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String result) {
						onDeleteSendOrderResult(result, position);
					}

					@Override
					public void onErrorResult(String message) {
						onDeleteSendOrderResult(null, position);
					}
				});
	}

	private void onDeleteSendOrderResult(String result, int position) {

		loadDialog.hide();

		boolean success = false;
		int error_code = -1;
		String message;

		try {
			JSONObject json = new JSONObject(result);
			String safe = json.getString("safejson");
			safe = SafeEncode.decodeZhaocai(safe);
			JSONObject safejson = new JSONObject(safe);
			success = RegHelper.getJSONBoolean(safejson, "success");
			error_code = RegHelper.getJSONInt(safejson, "error_code");
			message = RegHelper.getJSONString(safejson, "message");

		} catch (Exception exc) {

			message = (result == null) ? getResources().getString(
					R.string.load_exception) : getResources().getString(
					R.string.analytical_exception);
			success = false;
		}
		if (success) {
			// position is the row index captured when the view was bound; removing it shifts every
			// later row up by one.
			datalist.remove(position);
			adapter.updateAdapter(datalist);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);

				// 打开登陆页
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			} else {

				doToast(message);
			}
		}
	}

	/**
	 * Each request code is checked separately, and every reload starts again from the first page.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// 充值返回后刷新
		if (requestCode == REQUEST_RECHARGE_CODE) {
			if (resultCode == Activity.RESULT_OK) {

				getSendOrderListData(true);
			}
		}

		// 登陆返回
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK) { // 加载订单列表

				getSendOrderListData(true);
			}
		}

		// 物流支付返回后刷新
		if (requestCode == REQUEST_LOGISTICS_CODE) {
			// data is checked for null before logist is read; a missing logist reads as false and
			// causes no reload.
			if (resultCode == Activity.RESULT_OK && data != null) {

				if (data.getBoolean("logist")) {
					getSendOrderListData(true);
				}
			}
		}

		// 配送详情返回后刷新
		if (requestCode == REQUEST_LOGISDEATILS_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {

				if (data.getBoolean("logist")) {
					getSendOrderListData(true);
				}
			}
		}
	}
}
