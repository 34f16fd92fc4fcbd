/*
 * Shows the user's total and remaining points above a paged history of point entries. The first
 * load runs from onBuild, and each tap on the loadMore footer asks for the next page.
 * getShopOrderListData cancels any pending request under syncObject and posts the page number and
 * page size. Both callbacks pass the response to onShopOrderListResult under the same lock. Parsed
 * entries are appended to datalist, which the adapter shares; curr_page moves forward only on
 * success, and the totals are read only from refresh replies.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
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
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegralRecord extends PageSingle {

	/**
	 * Shown only when a successful load leaves the list empty.
	 */
	LinearLayout noMessage;
	SwipeListView listview;
	ImageView loadImage;
	TextView allScore,surplusScore;
	
	List<RecordObject> datalist;
	IntegralAdapter adapter;
	
	Object syncObject;
	HttpSubtask mRequest;
	LoadingDialog loadDialog;
	/**
	 * Tappable footer that requests the next page; its text follows the load state, and it is
	 * hidden while the list is empty.
	 */
	TextView loadMore;
	
	int PAGE_FROM = 1;
	int load_page = PAGE_FROM - 1;
	int curr_page = PAGE_FROM - 1;
	/**
	 * Sent to the server as list_row with every request.
	 */
	int PAGE_SIZE = 5;
	
	/**
	 * Set false by the first response; until then each request shows the spinner.
	 */
	boolean isFirst=true;
	/**
	 * Both hold -1 until a successful refresh reads totalscore and remainscore; load-more replies
	 * leave them unchanged.
	 */
	int totalscore = -1;
	int remainscore = -1;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.integral_record);
		
		loadDialog = new LoadingDialog(this);
		syncObject = new Object();
		datalist = new ArrayList<RecordObject>();
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		noMessage = (LinearLayout) findViewById(R.id.noMessage);
		listview = (SwipeListView) findViewById(R.id.listview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		allScore = (TextView) findViewById(R.id.allScore);
		surplusScore = (TextView) findViewById(R.id.surplusScore);
		loadMore = (TextView) findViewById(R.id.loadMore);
		
		loadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getShopOrderListData(false);
			}
		});
		
		getShopOrderListData(true);
	}
	
	/**
	 * refresh true asks for page 1; false asks for curr_page + 1, e.g. after pages 1 and 2 have
	 * loaded, the next tap requests page 3.
	 */
	private void getShopOrderListData(final boolean refresh) {
		if(isFirst){
			AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(drawable);
			drawable.start();
		}
		
		// Load-more puts a loading label on the footer; the result handler replaces it.
		if(!refresh){
			loadMore.setText("正在加载中...");
		}
		
		synchronized (syncObject) {
			
			// The pending request is cancelled before mRequest and load_page are replaced, all
			// under the lock the callbacks also take.
			if (mRequest != null) {
				mRequest.cancle();
			}

			load_page = refresh ? PAGE_FROM : curr_page + 1;

			JSONObject obj = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("p", load_page);
				obj.put("list_row", PAGE_SIZE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mRequest = HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Integral&a=myAllIntergral", obj, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String response) {
					synchronized (syncObject) {
						// refresh is captured so the handler knows whether to read the totals and
						// update the footer.
						onShopOrderListResult(response,refresh);
					}
				}
	
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized (syncObject) {
						// A transport error is passed on as a null response.
						onShopOrderListResult(null,refresh);
					}
				}
			});
		}
	}
	
	private void onShopOrderListResult(String response,boolean refresh) {
		
		// This text stays on a failed load-more; on success it is replaced again below.
		if(!refresh){
			loadMore.setText("加载完成");
		}
		
		isFirst = false;
		// The spinner is hidden on every response, whether or not it was shown.
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		// only handle the first page or the page right after the current one
		if (load_page != PAGE_FROM && load_page != (curr_page + 1))
			return;

		boolean success;
		int error_code = -1;
		// No default is needed: the try and the catch each assign it before it is used.
		String message;

		try {
			JSONObject json = new JSONObject(response);
			
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json1 = new JSONObject(safejson);

			// The RegHelper getters read the status fields; a failure to parse the outer or
			// decoded JSON still lands in the catch.
			success = RegHelper.getJSONBoolean(json1, "success");
			error_code = RegHelper.getJSONInt(json1, "error_code");
			message = RegHelper.getJSONString(json1, "message");

			// The payload sits under myAllIntergral; a successful reply without it adds no rows
			// but still updates the view.
			if (success && RegHelper.getJSONObjectText(json1, "myAllIntergral")) {
				json1 = json1.getJSONObject("myAllIntergral");
				
				// Totals are taken only from refresh replies.
				if(refresh){
					totalscore = RegHelper.getJSONInt(json1, "totalscore");
					remainscore = RegHelper.getJSONInt(json1, "remainscore");
				}
				
				String data = RegHelper.getJSONArrayText(json1, "intergral");
				JSONArray array = new JSONArray(data);
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject child = array.getJSONObject(i);

					RecordObject shopOrder = new RecordObject(RegHelper.getJSONInt(child, "id"), 
						 								   RegHelper.getJSONString(child, "countent"), 
						 								   RegHelper.getJSONString(child, "createtime"));
					// Rows go straight into the shared list as they parse, so an exception partway
					// through keeps the rows already added.
					datalist.add(shopOrder);
				}
			}
		} catch (Exception e) {
			success = false;
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);
		}

		if (success) {
			// An empty list shows noMessage and hides the footer; a non-empty one does the
			// reverse.
			noMessage.setVisibility(datalist.size() == 0?View.VISIBLE:View.GONE);
			loadMore.setVisibility(datalist.size() == 0?View.GONE:View.VISIBLE);
			
			// MessageFormat formats the number with locale grouping, e.g. 12345 shows as 12,345 in
			// an English locale, and an unset total shows as -1.
			allScore.setText(MessageFormat.format("总积分： {0}", totalscore));
			surplusScore.setText(MessageFormat.format("剩余积分： {0}", remainscore));
			if (adapter == null) {
				adapter = new IntegralAdapter(getLayoutInflater(), datalist);
				listview.setAdapter(adapter);
			} else {
				// The adapter holds datalist itself, so a redraw is enough.
				adapter.notifyDataSetChanged();
			}
			// Because this advances only on success, a failed load-more asks for the same page
			// again.
			curr_page = load_page;
			
			if (!refresh) {
				loadMore.setText("加载更多");
			}
			
		} else {
			// Error code 2 clears the stored token and opens login; other failures only toast.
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
	 * Binds RecordObject entries to item_integral_record rows and reuses convertView when one is
	 * given.
	 */
	class IntegralAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<RecordObject> datalist;
		
		public IntegralAdapter(LayoutInflater inflater,List<RecordObject> datalist){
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
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_integral_record, null);
			}
			RecordObject order = datalist.get(position);
			
			TextView itemName = (TextView) convertView.findViewById(R.id.itemName);
			// MessageFormat turns a null countent into the text "null" instead of leaving the view
			// empty.
			itemName.setText(MessageFormat.format("{0}", order.countent));
			
			TextView itemTime = (TextView) convertView.findViewById(R.id.itemTime);
			itemTime.setText(order.createtime);
			
			return convertView;
		}
	}
	
	/**
	 * One history entry; id is parsed but not displayed, and countent and createtime are shown as
	 * received.
	 */
	class RecordObject {
		int id;
		String countent;
		String createtime;

		public RecordObject(int id, String countent, String createtime) {
			this.id = id;
			this.countent = countent;
			this.createtime = createtime;
		}
	}
}
