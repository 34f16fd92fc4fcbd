/*
 * Shows the signed-in user's recharge records as a paged list in a SwipeListView, inside a
 * FreshLayout that drives pull-to-refresh and load-more. onBuild, onRefresh, onGetmore and a
 * successful login return all call getRecordData. Under syncObject it cancels any pending request,
 * picks the page number and posts it. The callback passes the page it asked for into
 * onAccountResult, which drops any answer whose page no longer equals load_page. Parsed rows build
 * up in datalist, which is cleared only when page 1 arrives, and curr_page moves forward only on
 * success.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;
import com.obvador.tianyuan.view.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputRecord extends PageSingle implements FreshLayout.RefreshOrLoadListener {
	
	FreshLayout recordFreshLayout;
	SwipeListView recordList;
	ImageView loadImage;
	
	/**
	 * Lock shared by getRecordData and both response callbacks, so replacing mRequest and handling
	 * a result never interleave.
	 */
	Object syncObject;
	/**
	 * The request now pending; it is cancelled before a new one is sent and then replaced.
	 */
	HttpSubtask mRequest;
	/**
	 * True until the first response of any kind arrives; while true, each request shows the
	 * animated loadImage spinner and the response hides it.
	 */
	boolean isFirst;
	/**
	 * Every record loaded so far, in page order; the adapter is given this same list instance.
	 */
	List<InRecord> datalist;
	InPutAdapter inputAdapter;
	 
	/**
	 * Request code sent with the login page and matched in onPagementResult.
	 */
	final int REQUEST_LOGIN = 1;
	
	int PAGE_FROM = 1;
	/**
	 * Page most recently requested; a response is kept only if its page still equals this.
	 */
	int load_page = PAGE_FROM - 1;
	/**
	 * Last page loaded successfully; it starts at 0, so a load-more before any success asks for
	 * page 1.
	 */
	int curr_page = PAGE_FROM - 1;
	/**
	 * Not sent to the server here; a successful page with fewer rows than this tells FreshLayout
	 * that all data is loaded.
	 */
	int PAGE_SIZE = 10;
	
	public InputRecord(){
		isFirst = true;
	}
	
	@Override
	public void onBuild() {
		setContentView(R.layout.input_record);
		syncObject = new Object();
		datalist = new ArrayList<InputRecord.InRecord>();
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		recordFreshLayout = (FreshLayout)findViewById(R.id.record_freshLayout);
		recordFreshLayout.setRefreshOrLoadListener(this);
		recordList = (SwipeListView)findViewById(R.id.recordList);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		getRecordData(true);
	}
	
	@Override
	public void onRefresh() {
		getRecordData(true);
	}

	@Override
	public void onGetmore() {
		getRecordData(false);
	}
	
	/**
	 * refresh true asks for PAGE_FROM; false asks for curr_page + 1, e.g. after pages 1 and 2 have
	 * loaded, curr_page is 2 and the request is for page 3.
	 */
	private void getRecordData(final boolean refresh){
		
		if(isFirst){
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(drawable);
			drawable.start();
		}
		
		// The old request is cancelled and load_page is overwritten under the lock, so an older
		// answer that still arrives fails the taskid check.
		synchronized (syncObject) {			
			if(mRequest != null){
				mRequest.cancle();
			}
			
			load_page = refresh?PAGE_FROM:(curr_page+1);
			
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			JSONObject obj = new JSONObject();
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("p", load_page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Captured so the callback can report which page it answers.
			final int taskid = load_page;
			mRequest = HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Member&a=rechargeList", obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					// Results are handled under the same lock so they cannot run while a new
					// request is being set up.
					synchronized (syncObject) {
						onAccountResult(response,taskid);
					}
				}
	
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized (syncObject) {
						// A transport error is passed on as a null response, which the catch below
						// turns into the load-exception message.
						onAccountResult(null,taskid);
					}
				}
			});
		}
	}
	
	private void onAccountResult(String response,int taskid){
		if(isFirst){
			loadImage.setVisibility(View.GONE);
			loadImage.setImageDrawable(null);
		}
		// Cleared on any response, even a superseded one, so later loads rely on FreshLayout's own
		// indicator.
		isFirst = false;
		
		// ignore responses of superseded requests
		if(taskid != load_page)
			return;
		
		boolean success;
		// Stays -1 unless the decoded reply supplies error_code, so a parse failure never takes
		// the login path.
		int error_code = -1;
		String message = "";
		// Row count of this page; stays 0 on failure.
		int dataSize = 0;
		try {
			// The reply holds an encoded payload under safejson, which is decoded with
			// SafeEncode.decodeZhaocai and parsed a second time; when any step throws, the catch
			// picks the message by whether response was null.
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			// When success is false the list is left as it was and the failure branch below runs.
			if(success){
				String data = RegHelper.getJSONArrayText(json1, "datainfo");
				JSONArray array = new JSONArray(data);
				dataSize = array.length();
				List<InRecord> pageList = new ArrayList<InRecord>();
				for (int i = 0; i < dataSize; i++) {
					JSONObject child = array.getJSONObject(i);
					// A missing or mistyped field makes getInt or getString throw, and rows go
					// into datalist only after the loop, so one bad row drops the whole page.
					InRecord s = new InRecord(child.getInt("id"), child.getInt("pay_type"), 
											  child.getString("pay_type_format"), child.getString("amount"),
											  child.getString("add_time"), child.getInt("pay_status"), 
											  child.getString("pay_status_format"));
					pageList.add(s);
				}
				// Page 1 replaces the list and later pages append, e.g. page 3 after pages 1 and 2
				// leaves all three pages' rows.
				if(taskid == PAGE_FROM)
					datalist.clear();
				datalist.addAll(pageList);
			}
		} catch (Exception e) {
			success = false;
			if(response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);
		}
		
		// Both notices are sent whichever kind of load this was, since the two kinds share this
		// handler.
		recordFreshLayout.noticeRefreshDone(success);
		recordFreshLayout.noticeGetmoreDone(success);
		// All-loaded is flagged only on success with a short page, e.g. 7 rows when PAGE_SIZE is
		// 10.
		recordFreshLayout.noticeDataAllLoad(success&&(dataSize<PAGE_SIZE));

		if(success){
			// The adapter is created on the first success; after that it is handed the same
			// datalist and only redraws.
			if(inputAdapter == null){
				inputAdapter = new InPutAdapter(getLayoutInflater(),datalist);
				recordList.setAdapter(inputAdapter);
			}else{
				inputAdapter.update(datalist);
			}
			// Because this advances only on success, a failed load-more retries the same page next
			// time.
			curr_page = load_page;
		}else{
			// Error code 2 clears the stored token and opens login for a result; the other
			// failures only toast.
			if(error_code == 2){
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}else {
				doToast(message);
			}
		}
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data){
		// A login that returns result code -1 reloads from page 1; any other outcome leaves the
		// list as it is.
		if(requestCode == REQUEST_LOGIN&&resultCode == -1){
			getRecordData(true);
		}
	}
	
	
	/**
	 * Binds InRecord rows to item_inputrecord views and reuses convertView when one is given.
	 */
	class InPutAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<InRecord> inlist;
		
		public InPutAdapter(LayoutInflater inflater,List<InRecord> inlist){
			this.inflater = inflater;
			this.inlist = inlist;
		}
		
		/**
		 * Swaps in the given list and redraws; the caller here passes the same datalist instance.
		 */
		public void update(List<InRecord> inlist){
			this.inlist = inlist;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return inlist.size();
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
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_inputrecord, null);
			}
			
			InRecord data = inlist.get(position);
			
			LinearLayout recordTitle = (LinearLayout) convertView.findViewById(R.id.recordTitle);
			// Only position 0 shows the recordTitle header; this is set on every bind because a
			// reused view may have been any row.
			recordTitle.setVisibility(position == 0 ? View.VISIBLE:View.GONE);
			
			TextView inTime = (TextView) convertView.findViewById(R.id.inTime);
			TextView inAccount = (TextView) convertView.findViewById(R.id.inAccount);
			TextView inStyle = (TextView) convertView.findViewById(R.id.inStyle);
			TextView inStatus = (TextView) convertView.findViewById(R.id.inStatus);
			
			inTime.setText(data.add_time);
			inAccount.setText(data.amount);
			inStyle.setText(data.pay_type_format);
			// pay_status 2 gets color 0xff6b9225 and every other status 0xff333333; setting it on
			// each bind keeps a reused view from carrying an old color.
			inStatus.setTextColor(data.pay_status == 2 ? 0xff6b9225 : 0xff333333);
			inStatus.setText(data.pay_status_format);

			return convertView;
		}
	}
	
	/**
	 * One recharge row parsed from datainfo; the *_format strings are shown as received, and the
	 * int pay_status only picks the status color.
	 */
	class InRecord{
		int id;
		int pay_type;
		String pay_type_format;
		String amount;
		String add_time;
		int pay_status;
		String pay_status_format;
		
		public InRecord(int id,int pay_type,String pay_type_format,String amount,String add_time,int pay_status,String pay_status_format){
			this.id = id;
			this.pay_type = pay_type;
			this.pay_type_format = pay_type_format;
			this.amount = amount;
			this.add_time = add_time;
			this.pay_status = pay_status;
			this.pay_status_format = pay_status_format;
		}
	}
}
