/*
 * Loads a user's coupons from the server for a SelectCoupons page, shows one of two lists and lets
 * the user pick or delete a coupon. onShowFront starts the first load through request_list, which
 * posts the user token and gets back JSON whose "safejson" field is decoded with
 * SafeEncode.decodeZhaocai. onDataResult rebuilds shoplist and seedlist from it and binds the one
 * chosen by pages to CouponAdapter. Tapping a row may select the coupon and close the page with a
 * result bundle; the delete icon calls deleteCoupons, whose reply goes to onCouponsResult.
 * syncObject guards httpTask and the load callbacks so that a new request cancels the old one.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponModel{
	SelectCoupons attachPage;
	ListView marketList;
	
	/**
	 * Lock shared by request_list, changeOrder and the load callbacks, so cancelling the old task
	 * and storing the new one cannot interleave with a reply being handled.
	 */
	Object syncObject = new Object();
	HttpSubtask httpTask;
	final String goods_ids;
	/**
	 * Selects the list to show: 1 shows shoplist and 2 shows seedlist; any other value fills the
	 * lists but shows neither.
	 */
	int pages = -1;
	/**
	 * Value 3 lists the user's own coupons through another endpoint, hides the select mark and
	 * changes row width; a row can only be selected when it equals pages.
	 */
	int fromtype = -1;
	/**
	 * Ensures onShowFront loads only the first time the page is shown.
	 */
	boolean firstFront = true;
	CouponAdapter mAdapter;
	List<CouponObject> shoplist;
	List<CouponObject> seedlist;
	
	private void selectCoupons(CouponObject data) {
		// Flips the flag in place; the adapter reads it in getView to set the select mark.
		data.selected = !data.selected;
		mAdapter.notifyDataSetChanged();
	}
	
	public CouponModel(SelectCoupons attachPage, ListView marketList,String 
			goods_ids,int pages, int fromtype) {
		this.attachPage = attachPage;
		this.marketList = marketList;
		this.goods_ids = goods_ids;
		this.pages = pages;
		this.fromtype = fromtype;
		shoplist = new ArrayList<CouponObject>();
		seedlist = new ArrayList<CouponObject>();
	}
	
	public void onShowFront() {
		if(firstFront){
			firstFront = false;
			
			request_list(true);
		}
	}
	
	public void changeOrder(boolean change) {
		synchronized (syncObject) {
			if(httpTask!=null)
				httpTask.cancle();	
			
			request_list(true);
		}
	}

	public void request_list(boolean loreless) {
		Resources res = attachPage.getResources();
		AnimationDrawable aniDrawable = (AnimationDrawable) 
				res.getDrawable(R.drawable.ui_loading);
		
		// The loading animation is started before the lock is taken and is stopped by
		// onDataResult.
		attachPage.loadImage.setVisibility(View.VISIBLE);
		attachPage.loadImage.setBackgroundDrawable(aniDrawable);
		aniDrawable.start();
		
		synchronized (syncObject) {
			if(httpTask!=null)
				httpTask.cancle();
			
			JSONObject json = new JSONObject();
			UserToken token = attachPage.app.getUserToken();
			try {
				json.put("userid", token.getUserid());
				json.put("token", token.getUsrToken());
				// For fromtype 3, goods_ids and fromtype are not sent and the myCoupon URL below
				// is used.
				if(fromtype!=3){
					json.put("goods_ids", goods_ids);
					json.put("fromtype", fromtype);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String url = null;
			if(fromtype!=3)
				url = "https://www.mall-service.example/apisecond.php?c=Member&a=selectCoupon";
			else // 我的获得的优惠券
				url = "https://www.mall-service.example/apisecond.php?c=Member&a=myCoupon";
			
			// The returned task is kept so the next request can cancel it; both outcomes reach
			// onDataResult, with null standing for a network error.
			httpTask = HttpRequest.getInstance().executePost(url, json, 
					new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(String result) {
					synchronized (syncObject) {
						onDataResult(result);
					}
				}
				
				@Override
				public void onErrorResult(String error) {
					synchronized (syncObject) {
						onDataResult(null);
					}
				}
			});
		}
	}
	
	public void onDataResult(String result) {
		// Both lists are emptied before parsing, so a failed load leaves whatever list is bound
		// empty.
		attachPage.loadImage.setBackgroundDrawable(null);
		attachPage.loadImage.setVisibility(View.GONE);
		
		boolean success = false;
		int code = -1;
		String message = null;

		// The adapter holds these same list instances, so it is notified once they are cleared.
		shoplist.clear();
		seedlist.clear();
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		
		try {
			// A null result makes this constructor throw, which the catch below turns into the
			// load-error message.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			
			success = RegHelper.getJSONBoolean(json, "success");
			code = RegHelper.getJSONInt(json, "error_code");
			message = RegHelper.getJSONString(json, "message");
			
			String text = RegHelper.getJSONArrayText(json, "shopcoupons");
			JSONArray array = new JSONArray(text);
			for(int i=0,l=array.length(); i<l; i++){
				JSONObject child = array.getJSONObject(i);
				shoplist.add(new CouponObject(
						RegHelper.getJSONInt(child,"couponid"),
						RegHelper.getJSONFloat(child,"price"),
						RegHelper.getJSONString(child,"icon"),
						RegHelper.getJSONString(child,"remaindays"),
						RegHelper.getJSONString(child, "usabletime"),
						RegHelper.getJSONInt(child, "isselect"),
						RegHelper.getJSONInt(child, "isdelete")));
			}
			
			text = RegHelper.getJSONArrayText(json, "seedcoupons");
			array = new JSONArray(text);
			for(int i=0,l=array.length(); i<l; i++){
				JSONObject child = array.getJSONObject(i);
				seedlist.add(new CouponObject(
						RegHelper.getJSONInt(child,"couponid"),
						RegHelper.getJSONFloat(child,"price"),
						RegHelper.getJSONString(child,"icon"),
						RegHelper.getJSONString(child,"remaindays"),
						RegHelper.getJSONString(child, "usabletime"),
						RegHelper.getJSONInt(child, "isselect"),
						RegHelper.getJSONInt(child, "isdelete")));
			}
			
		} catch (Exception e) {
			if (result==null) // 访问错误
				message = attachPage.getResources().getString(R.string.load_exception);
			else // 解析错误
				message = attachPage.getResources().getString(R.string.analytical_exception);
			// Parsing stops at the first error, so a list may hold the items read before the
			// failure while success is false.
			success = false;
		}
		
		if(success){
			// Seed coupons: the empty-state frame and the list are shown in turn, depending on
			// whether any coupons came back.
			if(pages==2){
				attachPage.seedRoadFrame.setVisibility(
						seedlist.size()>0?View.GONE:View.VISIBLE);
				marketList.setVisibility(
						seedlist.size()>0?View.VISIBLE:View.GONE);
				
				// Marks again the coupon the page already has chosen, so returning to this list
				// keeps its mark.
				for(CouponObject data:seedlist)
					if(attachPage.couponsId==data.couponid)
						data.selected = true;
				
				// The adapter is created on the first successful load; later loads pass the same
				// list instance back through update.
				if(mAdapter==null){
					LayoutInflater inflater = attachPage.getLayoutInflater();
					mAdapter = new CouponAdapter(inflater,seedlist);
					marketList.setAdapter(mAdapter);
				}
				else
					mAdapter.update(seedlist);
			}
			else if(pages==1){
				attachPage.shopRoadFrame.setVisibility(
						shoplist.size()>0?View.GONE:View.VISIBLE);
				marketList.setVisibility(
						shoplist.size()>0?View.VISIBLE:View.GONE);
				
				for(CouponObject data:shoplist)
					if(attachPage.couponsId==data.couponid)
						data.selected = true;
				
				if(mAdapter==null){
					LayoutInflater inflater = attachPage.getLayoutInflater();
					mAdapter = new CouponAdapter(inflater,shoplist);
					marketList.setAdapter(mAdapter);
				}
				else
					mAdapter.update(shoplist);
			}
		}
		else{
			attachPage.doToast(message);
			// Error code 2 clears the stored user token, in addition to the toast.
			if (code==2)
				((App)attachPage.getApplication()).setUserToken(null);
		}
	}
	
	public void deleteCoupons(final CouponObject object) {
		// This request is not stored in httpTask and does not take syncObject, so a reload does
		// not cancel it.
		attachPage.loadDialog.show();
		
		JSONObject json = new JSONObject();
		UserToken token = attachPage.app.getUserToken();
		try {
			json.put("userid", token.getUserid());
			json.put("token", token.getUsrToken());
			json.put("couponid", object.couponid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String url = "https://www.mall-service.example/apisecond.php?c=Member&a=deleteCoupon";
		HttpRequest.getInstance().executePost(url, json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onCouponsResult(result,object);
			}
			
			@Override
			public void onErrorResult(String error) {
				onCouponsResult(null,object);
			}
		});
	}
	
	/**
	 * Hides the dialog, then parses the reply the same way as onDataResult, taking the message
	 * from the decoded JSON.
	 */
	public void onCouponsResult(String result, CouponObject object) {
		attachPage.loadDialog.hide();
		
		boolean success = false;
		int code = -1;
		String message = null;

		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			
			success = RegHelper.getJSONBoolean(json, "success");
			code = RegHelper.getJSONInt(json, "error_code");
			message = RegHelper.getJSONString(json, "message");
		} catch (Exception e) {
			if (result==null) // 访问错误
				message = attachPage.getResources().getString(R.string.load_exception);
			else // 解析错误
				message = attachPage.getResources().getString(R.string.analytical_exception);
			success = false;
		}
		
		if(success){
			// remove uses CouponObject's inherited equals, so it removes this exact instance from
			// the list that is shown.
			if(pages==1)
				shoplist.remove(object);
			else
				seedlist.remove(object);
			
			// mAdapter exists here because a delete can only start from one of its rows.
			mAdapter.notifyDataSetChanged();
			attachPage.doToast(message);
		}
		else if (code==2)
			((App)attachPage.getApplication()).setUserToken(null);
		else
			attachPage.doToast(message);
	}
	
	/**
	 * Holds one coupon row from the server; isselect 1 allows choosing it and isdelete 1 shows the
	 * delete icon in place of the usable time.
	 */
	class CouponObject {
		
		final int couponid;
		final float price;
		final String icon;
		final String remaindays;
		final String usabletime;
		final int isselect;
		final int isdelete;
		
		/**
		 * Local selection state; it is always false when the row is created and changed by
		 * selectCoupons or the couponsId match.
		 */
		boolean selected;
		
		public CouponObject(int couponid, float price, String icon,
				String remaindays, String usabletime, int isselect,int isdelete) {
			this.couponid = couponid;
			this.price = price;
			this.icon = icon;
			this.remaindays = remaindays;
			this.usabletime = usabletime;
			this.isselect = isselect;
			this.isdelete = isdelete;
			this.selected = false;
		}
	}
	
	class CouponAdapter extends BaseAdapter{
		
		LayoutInflater inflater;
		List<CouponObject> datalist;
		
		public CouponAdapter(LayoutInflater inflater, List<CouponObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Swaps the backing list and redraws; onDataResult and onCouponsResult depend on this list
		 * being the one they change.
		 */
		public void update(List<CouponObject> datalist){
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
			return position;
		}
		ViewHolder viewHolder = null;
		@Override
		public View getView(int position, View convertView, 
				ViewGroup parent) {
			if(convertView==null){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_select_coupons, null);
				viewHolder.itemSelect = (ImageView) convertView.findViewById(
						R.id.itemSelect);
				viewHolder.couLayout = (LinearLayout) convertView.findViewById(
						R.id.couLayout);
				viewHolder.couBg = (ImageView) convertView.findViewById(R.id.couBg);
				viewHolder.couDay = (TextView) convertView.findViewById(R.id.couDay);
				viewHolder.couTime = (TextView) convertView.findViewById(R.id.couTime);
				viewHolder.couDelete = (ImageView) convertView.findViewById(
						R.id.couDelete);
				
				// Sizes are set only when a row is inflated, since a recycled view keeps its
				// layout params.
				int width = attachPage.getResources().getDisplayMetrics().widthPixels;
				// E.g. width 1080 and fromtype 1 gives wide (int)911.52 = 911, the frame height
				// 911*160/706 = 206 and the image height 911*112/706 = 144 in integer division.
				int wide = (int) (attachPage.fromtype==3?width*0.944:width*0.844);
				int high = wide*160/706;
	        	android.widget.LinearLayout.LayoutParams layoutParams = 
	        			new LinearLayout.LayoutParams(wide, high);
	        	viewHolder.couLayout.setLayoutParams(layoutParams);
				
				high = wide*112/706;
	        	layoutParams = new LinearLayout.LayoutParams(wide, high);
	        	viewHolder.couBg.setLayoutParams(layoutParams);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final CouponObject data = datalist.get(position);
			
			viewHolder.itemSelect.setVisibility(attachPage.fromtype!=3?View.VISIBLE:View.GONE);
			
			ImagePool.getInstance().displayCloudImage(viewHolder.couBg,
					data.icon);
			
			viewHolder.couDay.setText(data.remaindays);
			
			// The time text and the delete icon swap places depending on isdelete.
			viewHolder.couTime.setVisibility(data.isdelete==1?View.GONE:View.VISIBLE);
			viewHolder.couDelete.setVisibility(data.isdelete==1?View.VISIBLE:View.GONE);
			
			String time = data.usabletime;
			viewHolder.couTime.setText(time);
			
			viewHolder.itemSelect.setSelected(data.selected);
			
			// Listeners are set again on every bind because rows are recycled; the final data ties
			// each one to the row being shown.
			viewHolder.couDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(data.isdelete==1){
						deleteCoupons(data);
					}
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(data.isselect==1){
						// Selection counts only when the page's fromtype matches the list shown;
						// otherwise a toast says the coupon can't be used.
						if(fromtype==pages){
							selectCoupons(data);
							
							Bundle bundle = new Bundle();
							// A selected coupon returns its id and price, and a deselected one
							// returns select=false so the caller can clear its choice.
							if(data.selected){
								bundle.putBoolean("select", true);
								bundle.putInt("couponid", data.couponid);
								bundle.putFloat("price", data.price);
							}else{
								bundle.putBoolean("select", false);
							}
							attachPage.close();
							attachPage.setResult(Activity.RESULT_OK,bundle);
						}
						else{
							attachPage.doToast("此优惠券不可使用");
						}
					}else{
						// Coupons that can't be chosen give this toast except in the fromtype 3
						// view, where tapping them does nothing.
						if(fromtype!=3)
							attachPage.doToast("此优惠券不可使用");
					}
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder{
			ImageView itemSelect;
			LinearLayout couLayout;
			ImageView couBg;
			TextView couDay;
			ImageView couDelete;
			TextView couTime;
		}
	}
}
