/*
 * Shows the signed-in user's shop orders as a paged, pull-to-refresh list, and lets the user
 * track, review, confirm receipt of, or delete an order. onBuild wires the views and requests the
 * first page. onRefresh and onGetmore call getShopOrderListData, which posts the user id, token
 * and page number. onShopOrderListResult unwraps the reply, fills datalist with ShopOrderObject
 * entries and their ItemOrder goods, and feeds OrderAdapter. Row buttons call getPayData or
 * getDeleteShopOrderData, whose replies update datalist in place. A reply with error_code 2 clears
 * the stored user token and opens the login page. A successful login or evaluation reloads the
 * list from page one.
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商城订单页
 */
public class ShopOrder extends PageSingle implements AdapterView.OnItemClickListener, FreshLayout.RefreshOrLoadListener {
	SwipeListView listview;
	FreshLayout shop_freshLayout;
	List<ShopOrderObject> datalist;
	/**
	 * Lock held by getShopOrderListData and by its reply callbacks. It keeps the cancelling and
	 * replacing of mRequest from interleaving with a reply being applied.
	 */
	Object syncObject;
	/**
	 * Pending list request. Each new list request cancels it first, so at most one page load is
	 * outstanding at a time.
	 */
	HttpSubtask mRequest;
	LoadingDialog loadDialog;
	FrameLayout noMessage;
	OrderAdapter adapter;
	ImageView loadImage;
	/**
	 * Stays true until the first list reply arrives, whether or not it succeeds. Until then, every
	 * list request shows the animated loadImage.
	 */
	boolean isFirst;
	public ShopOrder() {
		isFirst =true;
	}

	// 页面请求码
	final int REQUEST_LOGIN = 1;
	/**
	 * Request codes for startPagementForResult. onPagementResult reloads from the first page when
	 * either page returns RESULT_OK.
	 */
	final int REQUEST_EVALUATION=5;
	// 开始默认的页面标识
	int PAGE_FROM = 1;
	// 加载的页面
	int load_page = PAGE_FROM - 1;
	// 当前页面加载位置
	int curr_page = PAGE_FROM - 1;
	// 页面长度
	int PAGE_SIZE = 10;

	/**
	 * One order parsed from the "orderdata" array. order_status sets the row buttons: 0 shows
	 * pay-now, 1 and 2 show confirm-receipt, and 3 shows received plus review and delete.
	 * is_comment 1 marks an order that has already been reviewed.
	 */
	class ShopOrderObject {
		int id;
		String order_sn;
		float order_amount;
		float goods_amount;
		float transport_price;
		int order_status;
		int goodscount;
		int is_comment;
		public ShopOrderObject(int id, String order_sn, float order_amount,
			float goods_amount, float transport_price, int order_status,
			int goodscount,int is_comment) {
			this.id = id;
			this.order_sn = order_sn;
			this.order_amount = order_amount;
			this.goods_amount = goods_amount;
			this.transport_price = transport_price;
			this.order_status = order_status;
			this.goodscount = goodscount;
			this.is_comment=is_comment;
			// Starts empty and is filled by onShopOrderListResult after construction, one entry
			// per element of the order's "goodsdata" array.
			this.goodsdata =new ArrayList<>();
		}
		List<ItemOrder> goodsdata;
	}
	/**
	 * One goods line of an order. A row displays at most the first two of these, while the total
	 * count comes from goodscount.
	 */
	class ItemOrder{
		int goods_id;
		String goods_name;
		String goods_img_path;
		float pay_amount;
		public ItemOrder(int goods_id, String goods_name,
		                 String goods_img_path,float pay_amount) {
			this.goods_id=goods_id;
			this.goods_name=goods_name;
			this.goods_img_path=goods_img_path;
			this.pay_amount=pay_amount;
		}
	}
	/**
	 * Binds datalist to item_shop_order rows and attaches each row's button handlers, which call
	 * back into the page's request methods.
	 */
	class OrderAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<ShopOrderObject> datalist;

		public OrderAdapter(LayoutInflater inflater,
			List<ShopOrderObject> datalist) {
			super();
			this.inflater = inflater;
			this.datalist = datalist;
		}

		/**
		 * Callers pass the page's own datalist, so in practice this only triggers a redraw after
		 * the list has been changed in place.
		 */
		public void updateAdapter(List<ShopOrderObject> datalist) {
			this.datalist = datalist;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the order only when it is received (status 3) and null for any other status.
			// onItemClick reads datalist directly instead of calling this.
			return datalist.get(position).order_status == 3 ? datalist
				.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every widget below is reset on each bind (text, visibility,
			// selection, listeners). Otherwise a reused row would keep the previous order's state.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_shop_order, null);
			final ShopOrderObject order = datalist.get(position);
			TextView shopOrderCode = (TextView) convertView
				.findViewById(R.id.shopOrderCode);
			shopOrderCode.setText(MessageFormat.format("订单号{0}",
				order.order_sn));
			FrameLayout shopOrderOne=(FrameLayout)convertView.findViewById(R.id.shopOrderOne);
			FrameLayout shopOrderTwo=(FrameLayout)convertView.findViewById(R.id.shopOrderTwo);
			ImageView shopOneIcn=(ImageView)convertView.findViewById(R.id.shopOneIcn);
			TextView shopOneName=(TextView)convertView.findViewById(R.id.shopOneName);
			TextView shopOneAccount=(TextView)convertView.findViewById(R.id.shopOneAccount);
			ImageView shopTwoIcn=(ImageView)convertView.findViewById(R.id.shopTwoIcn);
			TextView shopTwoName=(TextView)convertView.findViewById(R.id.shopTwoName);
			TextView shopTwoAccount=(TextView)convertView.findViewById(R.id.shopTwoAccount);
			// More than one goods entry shows the first two lines; otherwise only the first is
			// shown. Both branches read goodsdata.get(0), so an order is expected to carry at
			// least one goods entry.
			if(order.goodsdata.size()>1){
				shopOrderOne.setVisibility(View.VISIBLE);
				shopOrderTwo.setVisibility(View.VISIBLE);
				ImagePool.getInstance().displayCloudImage(shopOneIcn,order.goodsdata.get(0).goods_img_path);
				shopOneName.setText(MessageFormat.format("商品名称:{0}",order.goodsdata.get(0).goods_name));;
				shopOneAccount.setText(MessageFormat.format("购买金额:{0}元",order.goodsdata.get(0).pay_amount));
				ImagePool.getInstance().displayCloudImage(shopTwoIcn,order.goodsdata.get(1).goods_img_path);
				shopTwoName.setText(MessageFormat.format("商品名称:{0}",order.goodsdata.get(1).goods_name));;
				shopTwoAccount.setText(MessageFormat.format("购买金额:{0}元",order.goodsdata.get(1).pay_amount));
			}else{
				shopOrderOne.setVisibility(View.VISIBLE);
				shopOrderTwo.setVisibility(View.GONE);
				ImagePool.getInstance().displayCloudImage(shopOneIcn,order.goodsdata.get(0).goods_img_path);
				shopOneName.setText(MessageFormat.format("商品名称:{0}",order.goodsdata.get(0).goods_name));;
				shopOneAccount.setText(MessageFormat.format("购买金额:{0}元",order.goodsdata.get(0).pay_amount));

			}

			TextView shopItemNumber = (TextView) convertView
				.findViewById(R.id.shopItemNumber);
			shopItemNumber.setText(MessageFormat.format("共{0}件商品",
				order.goodscount));
			TextView shopAllAccount = (TextView) convertView
				.findViewById(R.id.shopAllAccount);
			shopAllAccount.setText(MessageFormat.format("¥{0}",
				order.order_amount));
			TextView shopTiShi = (TextView) convertView
				.findViewById(R.id.shopTiShi);
			// MessageFormat formats floats with the default number format. For example,
			// goods_amount 98.0 and transport_price 12.5 print as 98 and 12.5, and 1234.5 prints
			// with grouping as 1,234.5.
			shopTiShi.setText(MessageFormat.format("（商品金额{0}元+运费{1}元）",
				order.goods_amount, order.transport_price));

			final Button logistWu = (Button) convertView.findViewById(R.id.logistWu);
			final Button logistPing = (Button) convertView
				.findViewById(R.id.logistPing);
			final Button logistFu = (Button) convertView.findViewById(R.id.logistFu);
			// Sets the three buttons' text, colour and visibility from the status before any
			// listeners are attached.
			checkClick(logistWu, logistPing, logistFu, order.order_status);

			logistWu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PageIntent intent = new PageIntent(ShopOrder.this,
						ShopLogistics.class);
					Bundle bundle = new Bundle();
					bundle.putInt("order_id", order.id);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			});
			// Selected state, label and grey versus red colour all follow is_comment, so a
			// reviewed order shows a greyed "已评论".
			logistPing.setSelected(order.is_comment == 1);
			logistPing.setText(order.is_comment == 1 ? "已评论"
				: "发表评论");
			logistPing.setTextColor(order.is_comment == 1 ? 0xffd2d2d2
				: 0xfff15353);
			logistPing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only unreviewed orders open Evaluation. It is started for a result so that a
					// successful review refreshes the list and picks up the new is_comment.
					if (order.is_comment == 0) {
						PageIntent intent=new PageIntent(ShopOrder.this,
							Evaluation.class);
						Bundle bundle = new Bundle();
						bundle.putInt("order_id", order.id);
						intent.setExtras(bundle);
						startPagementForResult(intent, REQUEST_EVALUATION);
					}
				}
			});

			logistFu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status 0 does nothing on click; 1 and 2 both send a confirm-receipt request.
					// The row's own buttons are passed along so onPayResult can restyle them
					// without waiting for a rebind.
					if (order.order_status == 0) {

					} else if (order.order_status == 1) {
						getPayData(order, logistFu, logistPing);
					} else if (order.order_status == 2) {
						getPayData(order, logistFu, logistPing);
					}
				}
			});
			Button shopDelect = (Button) convertView
				.findViewById(R.id.shopDelect);
			// Delete is offered only for received orders, and the click handler checks the status
			// again before sending the request.
			shopDelect.setVisibility(order.order_status == 3 ? View.VISIBLE
				: View.GONE);
			shopDelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (order.order_status == 3) {
						// position is captured when the row is bound. onDeleteShopOrderResult
						// later uses it to remove the entry from datalist once the server
						// confirms.
						getDeleteShopOrderData(order.id, position);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Maps an order status onto the buttons: 0 hides tracking and review, 1 and 2 hide review, and
	 * 3 shows all three with the pay button greyed and selected. Any other status changes nothing,
	 * so the buttons keep whatever state the row view already had.
	 */
	private void checkClick(final Button logistWu, final Button logistPing,
		final Button logistFu, int order_status) {
		if (order_status == 0) {
			logistFu.setText("立即支付");
			logistFu.setSelected(false);
			logistFu.setTextColor(0xfff15353);
			logistWu.setVisibility(View.GONE);
			logistPing.setVisibility(View.GONE);
			logistFu.setVisibility(View.VISIBLE);
		} else if (order_status == 1) {
			logistFu.setText("确认收货");
			logistFu.setSelected(false);
			logistFu.setTextColor(0xfff15353);
			logistWu.setVisibility(View.VISIBLE);
			logistPing.setVisibility(View.GONE);
			logistFu.setVisibility(View.VISIBLE);
		} else if (order_status == 2) {
			logistFu.setText("确认收货");
			logistFu.setSelected(false);
			logistFu.setTextColor(0xfff15353);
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
	}

	@Override
	public void onBuild() {
		// syncObject and datalist are created here, before getShopOrderListData runs at the end of
		// this method, because that call and its reply use both.
		setContentView(R.layout.shop_order);
		loadDialog = new LoadingDialog(ShopOrder.this);
		syncObject = new Object();
		datalist = new ArrayList<>();
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
		noMessage = (FrameLayout) findViewById(R.id.noMessage);
		shop_freshLayout = (FreshLayout) findViewById(R.id.shop_freshLayout);
		shop_freshLayout.setRefreshOrLoadListener(this);

		listview = (SwipeListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		// The first load counts as a refresh, so it requests PAGE_FROM and starts from an empty
		// list.
		getShopOrderListData(true);
	}

	@Override
	public void onRefresh() {
		// Pull-down reloads page one; the reply clears datalist before adding orders.
		getShopOrderListData(true);
	}

	@Override
	public void onGetmore() {
		// Load-more asks for the page after curr_page and appends to the existing list.
		getShopOrderListData(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
		// Without a stored token, a tap opens UsrLogin instead of the details page. With a token,
		// the order id is passed under "id".
		App token =  (App) getApplication();
		UserToken user =token.getUserToken();
		PageIntent intent = new PageIntent(ShopOrder.this,user==null?UsrLogin.class:ShopOrderDetails.class);
		if(user!=null) {
			ShopOrderObject datas = datalist.get(position);
			Bundle bundle = new Bundle();
			bundle.putInt("id", datas.id);
			intent.setExtras(bundle);
		}
		startPagement(intent);
	}

	/** 获取列表 */
	private void getShopOrderListData(boolean refresh) {
		// The animation is shown only until the first reply; later refreshes rely on FreshLayout's
		// own indicator.
		if(isFirst) {
			AnimationDrawable anim= (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(anim);
			anim.start();
		}
		synchronized (syncObject) {
			if (mRequest != null)
				mRequest.cancle();
			// For example, PAGE_FROM is 1: a refresh asks for page 1. After pages 1 and 2 have
			// loaded (curr_page 2), a get-more asks for page 3. Since curr_page starts at 0, a
			// get-more before any data also asks for page 1.
			load_page = refresh ? PAGE_FROM : curr_page + 1;
			JSONObject obj = new JSONObject();
			App token = (App) getApplication();
			UserToken user = token.getUserToken();
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("p", load_page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks take syncObject again before parsing, so applying a reply cannot
			// overlap with a new request being set up.
			mRequest = HttpRequest.getInstance().executePost(
				"https://api.shop.example/apisecond.php?c=Myorder&a=myShopOrder", obj, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						synchronized (syncObject) {
							onShopOrderListResult(response, refresh);
						}
					}

					@Override
					public void onErrorResult(String errorMsg) {
						synchronized (syncObject) {
							onShopOrderListResult(null, refresh);
						}
					}
				});

		}
	}

	/** 本地列表数据分析 */
	private void onShopOrderListResult(String response, boolean refresh) {
		// The loading image is cleared on every reply, including failures, so it never stays on
		// screen.
		isFirst=false;
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		// Only a reply for page one or for the page right after curr_page is applied. For example,
		// once a page-3 reply has moved curr_page to 3, a second reply still tagged with load_page
		// 3 is ignored instead of appending page 3 twice.
		if (load_page != PAGE_FROM && load_page != curr_page + 1)
			return;
		String message = "";
		boolean success = false;
		int error_code=-1;
		int length = -1;
		try {
			// The reply is a JSON object whose "safejson" string is passed through
			// SafeEncode.decodeZhaocai, giving the JSON that holds success, error_code and
			// message. A null response throws here and ends up in the catch.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject js = new JSONObject(safejson);
			success = js.getBoolean("success");
			error_code=js.getInt("error_code");
			message = js.getString("message");

			// 判断字符串是否为空
			if (success && RegHelper.getJSONObjectText(js, "orderdata")) {
				// 刷新时清空旧数据
				if (refresh)
					datalist.clear();
				String data = RegHelper.getJSONArrayText(js, "orderdata");
				JSONArray array = new JSONArray(data);
				// length stays -1 when the call fails or "orderdata" is absent, and it feeds the
				// all-loaded check below.
				length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject obj = array.getJSONObject(i);
					// Amounts arrive as strings and are parsed to float. A value that fails to
					// parse throws, and the whole reply is treated as a failure, but orders
					// already appended in this loop stay in datalist.
					ShopOrderObject object = new ShopOrderObject(obj.getInt("id"),
						obj.getString("order_sn"),
						Float.parseFloat(obj.getString("order_amount")),
						Float.parseFloat(obj.getString("goods_amount")),
						Float.parseFloat(obj.getString("transport_price")),
						obj.getInt("order_status"), obj.getInt("goodscount"),
						obj.getInt("is_comment"));
					String goods=RegHelper.getJSONArrayText(obj,"goodsdata");
					JSONArray goodsArray=new JSONArray(goods);
					int goodsLength=goodsArray.length();
					for(int j=0;j<goodsLength;j++){
						JSONObject goodsobj=goodsArray.getJSONObject(j);
						object.goodsdata.add(new ItemOrder(
							goodsobj.getInt("goods_id"),
							goodsobj.getString("goods_name"),
							goodsobj.getString("goods_img_path"),
							Float.parseFloat(goodsobj.getString("pay_amount"))
						));
					}
					datalist.add(object);
				}
			}
		} catch (Exception e) {
			// A null response comes from the network-error callback and shows load_exception. A
			// response that is present but fails to parse shows analytical_exception.
			message = response == null ? getResources().getString(
				R.string.load_exception) : getResources().getString(
				R.string.analytical_exception);
			success = false;
		}

		// 结束转圈，取消信息
		shop_freshLayout.noticeGetmoreDone(success);
		// Both FreshLayout indicators are ended whichever action started the request.
		shop_freshLayout.noticeRefreshDone(success);
		// Marks the list fully loaded when a page returns fewer than PAGE_SIZE orders. For
		// example, 7 orders means no more pages, 10 allows another get-more, and a missing
		// "orderdata" (length -1) also counts as fully loaded.
		shop_freshLayout.noticeDataAllLoad(success && length < PAGE_SIZE);

		if (success) {
			// 如果没有数据显示空
			if (datalist.size() == 0) {
				// An empty result shows the noMessage panel and redraws any existing adapter so
				// the old rows disappear.
				noMessage.setVisibility(View.VISIBLE);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				noMessage.setVisibility(View.GONE);
				if (adapter == null) {
					// The adapter is created on the first non-empty result and reused afterwards.
					// curr_page advances only here, so an empty successful reply leaves it
					// unchanged.
					adapter = new OrderAdapter(getLayoutInflater(), datalist);
					listview.setAdapter(adapter);
				} else {
					adapter.updateAdapter(datalist);
				}
				// 成功后更新当前页面
				curr_page = load_page;
			}
		} else {
			// error_code 2 drops the stored token and opens login for a result, so a successful
			// login reloads this list. Every other failure just shows the message.
			if (error_code == 2) {
				App app=(App)getApplication();
				app.setUserToken(null);
				PageIntent intent=new PageIntent(ShopOrder.this,
					UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}else {
				doToast(message);
			}
		}

	}

	/**
	 * 删除列表数据
	 */
	private void getDeleteShopOrderData(int id, final int position) {
		// The dialog stays up until onDeleteShopOrderResult hides it, on both the success and the
		// error callback.
		loadDialog.show();
		JSONObject obj = new JSONObject();
		App token = (App) getApplication();
		UserToken user = token.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("order_id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://api.shop.example/apisecond.php?c=Myorder&a=removeShopOrder",
			obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onDeleteShopOrderResult(response, position);
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onDeleteShopOrderResult(null,position);
				}
			});
	}

	/** 删除结果处理 */
	private void onDeleteShopOrderResult(String response, int position) {
		// The reply uses the same safejson envelope as the list request, and the failure messages
		// are chosen the same way.
		loadDialog.hide();
		String message = "";
		boolean success = false;
		int error_code=-1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject js = new JSONObject(safejson);
			success = js.getBoolean("success");
			error_code=js.getInt("error_code");
			message = js.getString("message");
		} catch (Exception e) {
			message = response == null ? getResources().getString(
				R.string.load_exception) : getResources().getString(
				R.string.analytical_exception);
			success = false;
		}

		if (success) {
			// Removes the entry by the position captured when the row was bound, then redraws the
			// list.
			datalist.remove(position);
			adapter.notifyDataSetChanged();
		} else {
			if (error_code == 2) {
				App app=(App)getApplication();
				app.setUserToken(null);
				PageIntent intent=new PageIntent(ShopOrder.this,
					UsrLogin.class);
				// Here login is opened without a result code, so logging in does not reload this
				// list automatically.
				startPagement(intent);
			}else {
				doToast(message);
			}
		}
	}
	/**
	 * 确认收货
	 */
	private void getPayData(ShopOrderObject object,
		final Button logistFu, final Button logistPing) {
		// Sends a confirm-receipt request for the order; onPayResult handles both the server reply
		// and a network error.
		loadDialog.show();
		JSONObject obj = new JSONObject();
		App token = (App) getApplication();
		UserToken user = token.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("order_id", object.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://api.shop.example/apisecond.php?c=Myorder&a=confirmReceive",
			obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					onPayResult(response, logistFu, logistPing, object);
				}

				@Override
				public void onErrorResult(String errorMsg) {
					onPayResult(null,logistFu, logistPing,object);
				}
			});
	}

	private void onPayResult(String response,
		final Button logistFu, final Button logistPing, ShopOrderObject object) {
		loadDialog.hide();
		String message = "";
		boolean success = false;
		int error_code=-1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject js = new JSONObject(safejson);
			success = js.getBoolean("success");
			error_code=js.getInt("error_code");
			message = js.getString("message");
		} catch (Exception e) {
			message = response == null ? getResources().getString(
				R.string.load_exception) : getResources().getString(
				R.string.analytical_exception);
			success = false;
		}
		// The clicked row's buttons are restyled straight from the outcome. On success the button
		// reads "已收货" in grey and the review button appears; on failure the row goes back to the
		// confirm-receipt look.
		logistFu.setSelected(success);
		logistFu.setText(success ? "已收货" : "确认收货");
		logistFu.setTextColor(success ? 0xffd2d2d2 : 0xfff15353);
		logistPing.setVisibility(success ? View.VISIBLE : View.GONE);

		if (success) {
			ShopOrderObject item = null;
			// Sets status 3 on every entry with a matching id. The rebind then reruns checkClick,
			// which also reveals the delete button for that order.
			for (Iterator iterator = datalist.iterator(); iterator.hasNext(); ) {
				item = (ShopOrderObject) iterator.next();
				if (item.id == object.id) {
					item.order_status = 3;
				}
			}
			adapter.updateAdapter(datalist);
		}
		if(!success){
			if (error_code == 2) {
				App app=(App)getApplication();
				app.setUserToken(null);
				PageIntent intent=new PageIntent(ShopOrder.this,
					UsrLogin.class);
				startPagement(intent);
			}
		}
		// The server message is shown for every outcome except error_code 2, including success.
		if(error_code!=2){
			doToast(message);
		}
	}


	//界面回调处理
	@Override
	public void onPagementResult(int requestCode, int resultCode,
	                             Bundle bundle) {
		super.onPagementResult(requestCode, resultCode, bundle);
		// A finished review or a successful login reloads from page one, which clears and rebuilds
		// datalist.
		if(requestCode==REQUEST_EVALUATION&&resultCode==Activity.RESULT_OK){
			getShopOrderListData(true);
		}
		if(requestCode== REQUEST_LOGIN&&resultCode==Activity.RESULT_OK){
			getShopOrderListData(true);
		}
	}
}
