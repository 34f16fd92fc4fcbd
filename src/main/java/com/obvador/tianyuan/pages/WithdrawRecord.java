/*
 * Shows the user's withdrawal records as a paged list. Each page is fetched by posting the user
 * id, token and page number, and the encoded reply is decoded. Pull-to-refresh and load-more both
 * go through getRecordData, which cancels any request in flight and sets load_page.
 * onAccountResult takes a reply only if its page still equals load_page, adds the parsed rows to
 * datalist (clearing it first for page one) and advances curr_page on success. syncObject guards
 * this shared state between the caller and the reply callbacks, and a loading animation shows
 * until the first reply arrives.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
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

public class WithdrawRecord extends
		PageSingle implements FreshLayout.RefreshOrLoadListener {
	 
	/**
	 * Request code given to the login page, so that onPagementResult can recognise its reply.
	 */
	final int REQUEST_LOGIN=1;
	ImageView loadImage;
	/**
	 * Lock shared by getRecordData and both reply callbacks, so load_page, mRequest and datalist
	 * are not changed by both at once.
	 */
	Object syncObject;
	HttpSubtask mRequest;
	/**
	 * Stays true until the first reply, stale or not, and only then is the loading animation
	 * shown.
	 */
	boolean isFirst=true;
	
	FreshLayout withdraw_freshLayout;
	SwipeListView withdrawList;
	WithdrawAdapter adapter;
	
	/**
	 * The adapter holds this same list instance, so rows added here appear once the adapter is
	 * notified.
	 */
	List<WithRecord> datalist;
	
	
	/**
	 * load_page is the page being requested and curr_page is the last page loaded successfully;
	 * both start one below PAGE_FROM.
	 */
	int PAGE_FROM=1;
	int load_page=PAGE_FROM-1;
	int curr_page=PAGE_FROM-1;
	/**
	 * A page that returns fewer rows than this marks the list as fully loaded.
	 */
	int PAGE_SIZE=10;

	@Override
	public void onBuild() {
		setContentView(R.layout.withdraw_record);
		
		syncObject=new Object();
		datalist=new ArrayList<WithRecord>();
		

		 Button closeBttn=(Button)findViewById(R.id.closeBttn);
		 closeBttn.setOnClickListener(new View.OnClickListener(){
		  @Override
		  public void onClick(View v) {
		   close();
		  }
		 });
		
		withdraw_freshLayout=(FreshLayout)findViewById(R.id.withdraw_freshLayout);
		withdraw_freshLayout.setRefreshOrLoadListener(this);
		
		withdrawList=(SwipeListView)findViewById(R.id.withdrawList);
		
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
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
	 * A refresh asks for PAGE_FROM; otherwise it asks for the page after curr_page, e.g. after
	 * pages 1 and 2 have loaded, load-more asks for page 3.
	 */
	private void getRecordData(boolean refresh)
	{
		if(isFirst)
		{
			AnimationDrawable anim=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(anim);
			anim.start();
		}
		
		synchronized(syncObject)
		{
			// A new call replaces the earlier one, e.g. a refresh issued during a load-more.
			if(mRequest!=null)
				mRequest.cancle();
			
			load_page=(refresh)?PAGE_FROM:(curr_page+1);
			
			App app=(App)getApplication();
			final UserToken user=app.getUserToken();
			
			JSONObject obj=new JSONObject();			
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("p", load_page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// the page number identifies the request, so stale responses are ignored
			final int taskid=load_page;
			mRequest=HttpRequest.getInstance().executePost("https://www.server.example/apisecond.php?c=Member&a=cashList"
					, obj, new HttpRequest.ResultListener(){

						@Override
						public void onRightResult(String response) {
							synchronized(syncObject)
							{
								onAccountResult(response,taskid);
							}
						}

						@Override
						public void onErrorResult(String errorMsg) {
							synchronized(syncObject)
							{
								onAccountResult(null,taskid);
							}
						}	
				
			});
		}	
	}
	
	private void onAccountResult(String response,int taskid)
	{
		// The animation is removed even for a stale reply, because isFirst is cleared before the
		// page check.
		if(isFirst)
		{
			loadImage.setVisibility(View.GONE);
			loadImage.setImageDrawable(null);
		}
		isFirst=false;
		
		if(taskid!=load_page)
			return;
		
		int error_code=-1;
		String message="";
		int dataSize=0;
		boolean success=false;
		try {
			JSONObject json=new JSONObject(response);
			String safejson=SafeEncode.decodeZhaocai(json.getString("safejson"));
			JSONObject json1=new JSONObject(safejson);
			success=json1.getBoolean("success");
			error_code=json1.getInt("error_code");

			if(success)
			{
				// Only a page-one reply replaces the list; later pages append to it.
				if(taskid==PAGE_FROM)
					datalist.clear();
				String data=RegHelper.getJSONArrayText(json1, "datainfo");

				JSONArray jsonary=new JSONArray(data);
				dataSize=jsonary.length();
				for(int i=0;i<dataSize;i++)
				{
					JSONObject logObj=jsonary.getJSONObject(i);
					
					datalist.add(new WithRecord(
							logObj.getInt("id"),
							logObj.getInt("pay_type"),
							logObj.getString("pay_type_format"),
							logObj.getString("amount"),
							logObj.getString("add_time"),
							logObj.getInt("status"),
							logObj.getString("status_format")
							));
				}	
			}
		} catch (Exception e) {
			// A null response comes from onErrorResult, so it gets the load message; any other
			// failure is a parse failure.
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message=getResources().getString(R.string.analytical_exception);
			
			success=false;
		}
		
		// Both notices are sent because the layout may be refreshing or loading more.
		withdraw_freshLayout.noticeRefreshDone(success);
		withdraw_freshLayout.noticeGetmoreDone(success);
		// Example: 7 rows with a page size of 10 mark everything as loaded, while 10 rows leave
		// load-more enabled; a failure never marks the list as loaded.
		withdraw_freshLayout.noticeDataAllLoad(success&&
				(dataSize<PAGE_SIZE));
		
		if(success)
		{
			if(adapter==null)
			{
				adapter=new WithdrawAdapter(getLayoutInflater(),datalist);
				withdrawList.setAdapter(adapter);
			}
			else
			{
				adapter.update(datalist);
			}
			
			// curr_page moves only on success, so a failed load-more asks for the same page again
			// next time.
			curr_page=load_page;
		}
		else
		{
			// Error code 2 clears the stored token and opens login; the result comes back through
			// onPagementResult.
			if(error_code==2)
			{
				App app=(App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent=new PageIntent(this,UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			
			doToast(message);
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// After a successful login the list is reloaded from page one.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK)
		{
			getRecordData(true);
		}
	}
	
	/**
	 * One withdrawal row, built from an entry of the datainfo array.
	 */
	class WithRecord
	{
		int id;
		int pay_type;
		String pay_type_format;
		String amount;
		String add_time;
		int status;
		String status_format;
		
		public WithRecord(int id,int pay_type,String pay_type_format,
				String amount,String add_time,int status,String status_format)
		{
			this.id=id;
			this.pay_type=pay_type;
			this.pay_type_format=pay_type_format;
			this.amount=amount;
			this.add_time=add_time;
			this.status=status;
			this.status_format=status_format;
		}
	}
	
	class WithdrawAdapter extends BaseAdapter
	{
		List<WithRecord> inlist;
		LayoutInflater inflater;
		
		public WithdrawAdapter(LayoutInflater inflater,List<WithRecord> inlist)
		{
			this.inflater=inflater;
			this.inlist=inlist;
		}
		
		public void update(List<WithRecord> inlist)
		{
			// The same list instance is usually passed in, so this call mainly triggers a redraw.
			this.inlist=inlist;
			notifyDataSetChanged();
		}
		

		public int getCount() {
			return inlist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView=inflater.inflate(R.layout.item_withdrawrecord, null);
			
			WithRecord data=inlist.get(position);
			
			LinearLayout recordTitle = (LinearLayout)convertView.findViewById(R.id.recordTitle);
			// The header shows only above the first row; visibility is set on every call because
			// views are recycled.
			recordTitle.setVisibility((position==0)?View.VISIBLE:View.GONE);			
			
			TextView withTime=(TextView)convertView.findViewById(R.id.withTime);
			TextView withAccount=(TextView)convertView.findViewById(R.id.withAccount);
			TextView withStyle=(TextView)convertView.findViewById(R.id.withStyle);
			TextView withStatus=(TextView)convertView.findViewById(R.id.withStatus);
			
			withTime.setText(data.add_time);
			withAccount.setText(data.amount);
			withStyle.setText(data.pay_type_format);
			
			// Status 2 is drawn in a separate color; every other status uses the default dark
			// color.
			withStatus.setTextColor((data.status==2)?0xFF6B9225:0xFF333333);
			withStatus.setText(data.status_format);
			
			return  convertView;
		}

		
	}

}
