/*
 * Shows the signed-in user's seed orders as a paged, pull-to-refresh list, opens an order's
 * details on tap, and deletes orders from a per-row button. onBuild, onRefresh and onGetmore all
 * go through getSeedOrderListData, which cancels any pending request and posts the page wanted.
 * onSeedOrderListResult parses the reply into datalist and advances curr_page. The adapter reads
 * that same list, so changes show up through notifyDataSetChanged. If the server reports error
 * code 2, the token is cleared and the login page is opened; a successful login returns through
 * onPagementResult and reloads the first page.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.obvador.tianyuan.view.FreshLayout.RefreshOrLoadListener;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedOrder extends PageSingle implements OnItemClickListener,RefreshOrLoadListener{

	/**
	 * Lock shared by the request setup and both result callbacks, so swapping mRequest and
	 * applying a result do not interleave.
	 */
	Object syncObject;

	/**
	 * The list request still in flight, if any; it is cancelled before the next one is posted.
	 */
	HttpSubtask mRequest;
	
	ImageView loadImage;
	
	FrameLayout noMessage;
	
	FreshLayout seed_freshLayout;
	
	SwipeListView listview;
	/**
	 * Holds every loaded order across pages; a successful refresh clears it, and loading more
	 * pages appends to it.
	 */
	List<OrderObject> datalist;
	OrderAdapter adapter;
	
	LoadingDialog loadDialog;
	
	final int REQUEST_LOGIN = 1;
	
	/**
	 * True until the first list result arrives; while true, each load shows the animated loading
	 * image.
	 */
	boolean isFrist = true;

    /**
     * Pages are numbered from PAGE_FROM. load_page is the page last asked for and curr_page the
     * last one applied, so both start one below it, at 0, before anything loads.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM -1;
    int curr_page = PAGE_FROM -1; 
    int PAGE_SIZE = 5;

	public SeedOrder() {}

	/**
	 * Reacts to the status button by comparing the order's status label with two fixed labels; any
	 * other label does nothing.
	 */
	private void checkClick(View view,String status) {
		if(status.equals("立即支付")){
			doToast("立即支付");
		}else if(status.equals("已退款")){
			doToast("已退款");
			view.setSelected(true);
		}
	}
	
	@Override
	public void onBuild() {
		setContentView(R.layout.seed_order);
		
		loadDialog = new LoadingDialog(this);
		
		syncObject = new Object();
		
		datalist = new ArrayList<OrderObject>();
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		noMessage = (FrameLayout) findViewById(R.id.noMessage);
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		seed_freshLayout=(FreshLayout) findViewById(R.id.seed_freshLayout);
		seed_freshLayout.setRefreshOrLoadListener(this);
		listview=(SwipeListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		
		// Loads page 1 as soon as the views are wired up.
		getSeedOrderListData(true);
	}

	@Override
	public void onRefresh() {
		getSeedOrderListData(true);
	}

	@Override
	public void onGetmore() {
		getSeedOrderListData(false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		// Without a token the tap leads to the login page, and no order id is passed.
		PageIntent intent = new PageIntent(this,user == null ? UsrLogin.class:SeedOrderDetails.class);
		if(user != null){
			OrderObject datas = datalist.get(position);
			Bundle extras = new Bundle();
			extras.putInt("pid", datas.pid);
			intent.setExtras(extras);
		}
		startPagement(intent);
	}

	private void getSeedOrderListData(final boolean refresh){ 
		
		// The spinner only runs before the first result; onSeedOrderListResult hides it again.
		if(isFrist){
			AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(drawable);
			drawable.start();
		}
		
		synchronized(syncObject){
			if(mRequest != null)
				mRequest.cancle();
			
			// A refresh always asks for PAGE_FROM (1); getting more asks for the page after the
			// last one applied, e.g. page 3 when curr_page is 2.
			load_page = refresh? PAGE_FROM : curr_page +1;
			
			JSONObject obj=new JSONObject();
		    App app = (App) getApplication();
			UserToken user = app.getUserToken();
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("pageno", load_page);
				obj.put("countperpage", PAGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The body carries userid, token, pageno and countperpage. Both success and error
			// callbacks take the lock and feed the same handler, with null standing for a failed
			// request.
			mRequest = HttpRequest.getInstance().executePost("https://www.seedshop.example/apisecond.php?c=seedorder&a=orderindex", obj, new HttpRequest.ResultListener() {
				
				@Override
				public void onRightResult(final String response) {
					synchronized(syncObject){
						onSeedOrderListResult(response, refresh);
					}
				}
				
				@Override
				public void onErrorResult(final String errorMsg) {
					synchronized(syncObject){
						onSeedOrderListResult(null, refresh);
					}
				}
			});
		}
		
	}
	
	/**
	 * Parses a list reply, merges it into datalist, updates the FreshLayout state, and handles the
	 * empty, error and expired-login cases. A null response means the request failed.
	 */
	private void onSeedOrderListResult(String response, boolean refresh){
		
		isFrist = false;
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		// Drops a result that is neither for page 1 nor for the page after curr_page. For example,
		// with curr_page 2, a reply for load_page 5 is ignored, while one for 3 goes through.
		if(load_page != PAGE_FROM && load_page != curr_page +1)
			return;

		boolean success = false;
		// Stays -1 when no data array is parsed, so the all-loaded check below still passes
		// because -1 is less than PAGE_SIZE.
		int length = -1;
		int error_code = -1;
		String message = "";
		try{
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson= SafeEncode.decodeZhaocai(safejson);
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			message = json1.getString("message");

			String data = json1.getString("data");
			// The old rows are cleared only when a refresh succeeds, so a failed refresh leaves
			// the current list on screen.
			if(success && refresh){
				datalist.clear();
			}
			// The server may send "null", "[]" or an empty string for no orders; all three skip
			// parsing and add nothing.
			if(success && !data.equals("null") && !data.equals("[]") && !data.equals("")){
			    data = RegHelper.getJSONArrayText(json1, "data");
				JSONArray array = new JSONArray(data);
				length = array.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject child = array.getJSONObject(i);
					OrderObject orderObject = new OrderObject(child.getString("statusname"), child.getInt("pid") ,child.getString("bigorder"),child.getString("count"),child.getString("allmoney"));
					
					// Each order's seeds array is parsed into Order items; the adapter shows at
					// most the first two.
					String seeds = RegHelper.getJSONArrayText(child, "seeds");
					JSONArray arrayItem = new JSONArray(seeds);
					int lengths = arrayItem.length();
					
					for (int j = 0; j < lengths; j++) {
						JSONObject childItem = arrayItem.getJSONObject(j);
						orderObject.seedslist.add(new Order(childItem.getString("money"), childItem.getString("cropsname"), childItem.getString("defalutpic"), childItem.getInt("minoutput"), childItem.getInt("maxouput"), childItem.getString("salebegindate"), childItem.getString("plantway")));
					}
					
					datalist.add(orderObject);
				}
			}
		}catch(Exception e)
		{
			// A null response gives the load-exception text, and any parse failure of a real
			// response gives the analytical-exception text.
			message = response==null?getResources().getString(R.string.load_exception):getResources().getString(R.string.analytical_exception);
			success = false;
		}
		
		seed_freshLayout.noticeGetmoreDone(success);
		seed_freshLayout.noticeRefreshDone(success);
		// The list is marked fully loaded when a page returns fewer rows than PAGE_SIZE. For
		// example, 3 rows with PAGE_SIZE 5 means there are no more pages.
		seed_freshLayout.noticeDataAllLoad(success && length < PAGE_SIZE);
		
		if(success)
		{
			//列表无数据时显示空提示
			if(datalist.size() == 0){
				noMessage.setVisibility(View.VISIBLE);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else{
				noMessage.setVisibility(View.GONE);
				if(adapter == null)
				{
					adapter = new OrderAdapter(getLayoutInflater(), datalist);  
					listview.setAdapter(adapter);
				}
				else
					adapter.notifyDataSetChanged();
	
				// curr_page moves forward only when the list ends up non-empty, so the next
				// get-more request asks for load_page + 1.
				curr_page = load_page;
			}
			
		}
		else
		{
			// Error code 2 clears the stored token and opens login for a result, so a successful
			// login reloads page 1 through onPagementResult.
			if(error_code == 2){
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}else{
				doToast(message);
			}
		}
		
	}
	
	/**
	 * Asks the server to delete the order with this pid. The row position is kept so the matching
	 * entry can be removed when the reply arrives. The loading dialog stays up until the reply
	 * handler hides it.
	 */
	private void getDeleteSeedOrderData(int pid , final int position){
		loadDialog.show();
		JSONObject obj=new JSONObject();
	    App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("id", pid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.seedshop.example/apisecond.php?c=seedorder&a=delorder", obj, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(final String response) {
				onDeleteSeedOrderResult(response,position);
			}
			
			@Override
			public void onErrorResult(final String errorMsg) {
				onDeleteSeedOrderResult(null,position);
			}
		});
	}
	
	/**
	 * Unlike the list handler, this one takes no lock. On error code 2 it opens login without
	 * asking for a result, so no reload follows.
	 */
	private void onDeleteSeedOrderResult(String response , int position){
		loadDialog.hide();
		boolean success = false;
		int error_code = -1;
		String message = "";
		try{
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson= SafeEncode.decodeZhaocai(safejson);
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			message = json1.getString("message");
		}catch(Exception e)
		{
			message = response==null?getResources().getString(R.string.load_exception):getResources().getString(R.string.analytical_exception);
			success = false;
		}
		
		if(success){
			// Removes the row by position from the shared list; the adapter sees the change
			// because it holds the same list.
			datalist.remove(position);
			adapter.notifyDataSetChanged();
		}else{
			if(error_code == 2){
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}else{
				doToast(message);
			}
		}
	}
	
	/**
	 * Only REQUEST_LOGIN with RESULT_OK triggers a reload; a cancelled login leaves the page as it
	 * is.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		switch (requestCode) {
		case REQUEST_LOGIN:
			if(resultCode == Activity.RESULT_OK)
				getSeedOrderListData(true);
			break;

		default:
			break;
		}
	}

	/**
	 * One order row as parsed from the list reply. pid is the id used both for the details page
	 * and for deletion; the other fields are shown as text, as received.
	 */
	class OrderObject {
		
		String statusname;
		int pid;
		String bigorder;
		String count;
		String allmoney;;
		List<Order> seedslist;
		
		public OrderObject(String statusname,int pid, String bigorder, String count,String allmoney) {
			super();
			this.statusname = statusname;
			this.pid = pid;
			this.bigorder = bigorder;
			this.count = count;
			this.allmoney = allmoney;
			this.seedslist = new ArrayList<Order>();
		}
		
	}
	
	/**
	 * One seed inside an order, kept as parsed from the seeds array. The two output numbers are
	 * ints, and the other fields are kept as strings.
	 */
	class Order {
		String money;
		String cropsname;
		String defalutpic;
		int minoutput;
		int maxouput;
		String salebegindate;
		String plantway;
		public Order(String money, String cropsname,String defalutpic ,int minoutput,
				int maxouput ,String salebegindate, String plantway) {
			super();
			this.money = money;
			this.cropsname = cropsname;
			this.defalutpic = defalutpic;
			this.minoutput = minoutput;
			this.maxouput = maxouput;
			this.salebegindate = salebegindate;
			this.plantway = plantway;
		}
	}
	
	/**
	 * Binds orders to item_seed_order rows. It holds the same list instance as the page, so
	 * removals and appends made there are reflected on notifyDataSetChanged.
	 */
	class OrderAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<OrderObject> datalist;
		
		public OrderAdapter(LayoutInflater inflater,
				List<OrderObject> datalist) {
			super();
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
			// Every row reports id 0; onItemClick uses the position, not the id.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled row is reused, so every field and listener below is set again on each
			// bind to match the current order.
			if(view==null)
			{
				view = inflater
						.inflate(R.layout.item_seed_order, null);
			}
			final OrderObject order = datalist.get(position);

			//订单号
			TextView seedsOrderCode = (TextView)view.findViewById(R.id.seedsOrderCode);
			seedsOrderCode.setText(MessageFormat.format("订单号{0}",order.bigorder));
			//种子一
			FrameLayout seedsOrderOne = (FrameLayout) view.findViewById(R.id.seedsOrderOne);
			//种子二
			FrameLayout seedsOrderTwo = (FrameLayout) view.findViewById(R.id.seedsOrderTwo);
			//订单一
			ImageView seedsOneIcn = (ImageView) view.findViewById(R.id.seedsOneIcn);
			TextView seedsOneName = (TextView) view.findViewById(R.id.seedsOneName);
			TextView seedsOneAccount = (TextView) view.findViewById(R.id.seedsOneAccount);
			TextView seedsOneHarvest = (TextView) view.findViewById(R.id.seedsOneHarvest);
			TextView seedsOneTime = (TextView) view.findViewById(R.id.seedsOneTime);
			//订单二
			ImageView seedsTwoIcn = (ImageView) view.findViewById(R.id.seedsTwoIcn);
			TextView seedsTwoName = (TextView) view.findViewById(R.id.seedsTwoName);
			TextView seedsTwoAccount = (TextView) view.findViewById(R.id.seedsTwoAccount);
			TextView seedsTwoHarvest = (TextView) view.findViewById(R.id.seedsTwoHarvest);
			TextView seedsTwoTime = (TextView) view.findViewById(R.id.seedsTwoTime);
			
			// With two or more seeds both seed panels are filled from entries 0 and 1; otherwise
			// the second panel is hidden and only entry 0 is shown.
			if(order.seedslist.size()>1){
				seedsOrderOne.setVisibility(View.VISIBLE);
				seedsOrderTwo.setVisibility(View.VISIBLE);
				
				ImagePool.getInstance().displayCloudImage(seedsOneIcn,order.seedslist.get(0).defalutpic);
				seedsOneName.setText(MessageFormat.format("种子名称:{0}",order.seedslist.get(0).cropsname));
				seedsOneAccount.setText(MessageFormat.format("种植金额:{0}元",order.seedslist.get(0).money));
				// The expected harvest shows maxouput; minoutput is not displayed.
				seedsOneHarvest.setText(MessageFormat.format("预计收成:{0}公斤",order.seedslist.get(0).maxouput));
				seedsOneTime.setText(MessageFormat.format("种植日期:{0}",order.seedslist.get(0).salebegindate));
				
				ImagePool.getInstance().displayCloudImage(seedsTwoIcn,order.seedslist.get(1).defalutpic);
				seedsTwoName.setText(MessageFormat.format("种子名称:{0}",order.seedslist.get(1).cropsname));
				seedsTwoAccount.setText(MessageFormat.format("种植金额:{0}元",order.seedslist.get(1).money));
				seedsTwoHarvest.setText(MessageFormat.format("预计收成:{0}公斤",order.seedslist.get(1).maxouput));
				seedsTwoTime.setText(MessageFormat.format("种植日期:{0}",order.seedslist.get(1).salebegindate));

			}else{
				seedsOrderOne.setVisibility(View.VISIBLE);
				seedsOrderTwo.setVisibility(View.GONE);
				
				ImagePool.getInstance().displayCloudImage(seedsOneIcn,order.seedslist.get(0).defalutpic);
				seedsOneName.setText(MessageFormat.format("种子名称:{0}",order.seedslist.get(0).cropsname));
				seedsOneAccount.setText(MessageFormat.format("种植金额:{0}元",order.seedslist.get(0).money));
				seedsOneHarvest.setText(MessageFormat.format("预计收成:{0}公斤",order.seedslist.get(0).maxouput));
				seedsOneTime.setText(MessageFormat.format("种植日期:{0}",order.seedslist.get(0).salebegindate));
			}
			
			//商品数量
			TextView seedsOrderNumber = (TextView) view.findViewById(R.id.seedsOrderNumber);
			seedsOrderNumber.setText(MessageFormat.format("共{0}件商品",order.count));
			
			//金额
			TextView seedsAllAccount = (TextView) view.findViewById(R.id.seedsAllAccount);
			seedsAllAccount.setText(MessageFormat.format("¥{0}",order.allmoney));
			//支付状态按钮
			Button seedsBttn = (Button) view.findViewById(R.id.seedsBttn);
			// The status button is always drawn selected in grey, whatever the status text says.
			seedsBttn.setSelected(true);
			seedsBttn.setTextColor(0xffd2d2d2);
			seedsBttn.setText(order.statusname);
			
			seedsBttn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkClick(v,order.statusname);
				}
			});
			//删除Button
			Button seedDelect = (Button) view.findViewById(R.id.seedDelect);
			// The delete and status listeners capture this bind's order and position, which is why
			// they are replaced on every call.
			seedDelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDeleteSeedOrderData(order.pid , position);
				}
			});
			
			return view;
		}
	}
}
