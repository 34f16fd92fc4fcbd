/*
 * Loads an activity feed from the server and shows it in a list: a header with a paged banner
 * carousel, followed by a list of image rows. onBuild sets up the layout and calls getRoadData.
 * Both the success and the error callback of that request end in onRoadResult. That method unwraps
 * the "safejson" field through SafeEncode, rebuilds both lists from scratch, and then creates the
 * adapters or hands them the new lists. Tapping a banner opens a web page. Tapping a row opens the
 * login page when no user token is held, or otherwise a script page whose URL carries the user id
 * and token.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.PageIndicator;
import com.obvador.tianyuan.view.UiPagerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadCityPage extends PageSingle {

	/**
	 * These header views are created once by addHeaderView and reused on every later load; null
	 * means the header has not been built yet.
	 */
	View headerView = null;
	UiPagerView pageView = null;
	PageIndicator indicator = null;
	ListView listView = null;

	BannerAdapter bannerAdapter = null;
	List<BannerObject> bannerlist = null;

	RoadAdapter roadAdapter = null;
	List<RoadObject> roadlist = null;


	@Override
	public void onBuild() {
		super.onBuild();
		this.setContentView(R.layout.road_city_page);
		
		StatService.onEvent(this.getApplicationContext(),
				"click_roadcity", "eventLabel", 1);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		// Must be assigned before getRoadData runs, because the result handler adds the header and
		// the adapter to this list view.
		this.listView =  (ListView) findViewById(R.id.listView);
		getRoadData();
	}
	
	/**
	 * The statistics resume and pause calls follow the page's focus and pause callbacks.
	 */
	public void onFocus() {
		super.onFocus();
		StatService.onResume(this.getApplicationContext());
	}
	
	public void onPause() {
		super.onPause();
		StatService.onPause(this.getApplicationContext());
	}

	private void addHeaderView(List<BannerObject> bannerlist) {
		// The header is inflated and attached to the list only on the first successful load; later
		// loads only change its visibility and refresh the pager.
		if (this.headerView == null) {
			this.headerView = getLayoutInflater().inflate(R.layout.ui_header_roadcity, null);
			this.pageView = (UiPagerView) headerView.findViewById(R.id.pagerView);
			this.indicator = (PageIndicator) headerView.findViewById(R.id.indicator);

			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// Keeps the pager at 8/23 of the screen width: a 1080 px wide screen gives 8640 / 23 =
			// 375 px after integer division.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenWidth * 8 / 23);
			pageView.setLayoutParams(params);

			listView.addHeaderView(headerView);
		}
		// An empty banner list hides the header but leaves it attached, so a later load with
		// banners can show it again.
		headerView.setVisibility(bannerlist.size() == 0 ? View.GONE : View.VISIBLE);

		this.pageView.setPositionListener(new UiPagerView.PositionListener() {
			@Override
			public void onPositionChange(int position) {
				indicator.setPageIndex(position);
			}
		});
		this.indicator.setPageCount(bannerlist.size());

		// The first load creates the adapter; later loads swap in the new list and notify the
		// pager.
		if (this.bannerAdapter == null) {
			this.bannerAdapter = new BannerAdapter(getLayoutInflater(), bannerlist);
			this.pageView.setAdapter(bannerAdapter);
		} else {
			this.bannerAdapter.update(bannerlist);
		}
	}
	
	public void getRoadData() {
		String url = "https://www.sample-host.example/apisecond.php?c=Activity&a=index";
		// Sends no body parameters. An error passes null on to onRoadResult so that the failure
		// path there picks the load-failure message.
		HttpRequest.getInstance().executePost(url, null, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onRoadResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onRoadResult(null);	
			}
		});
	}
	
	public void onRoadResult(String response) {
		boolean success = false;
		String message = null;
		int erroe_code = -1;
		
		// Fresh lists are created on every result, so an adapter keeps showing its old list until
		// update hands it the new one.
		this.bannerlist = new ArrayList<BannerObject>();
		this.roadlist = new ArrayList<RoadObject>();
		
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			json = new JSONObject(safejson);
			success = RegHelper.getJSONBoolean(json, "success");
			erroe_code = RegHelper.getJSONInt(json, "error_code");
			message = RegHelper.getJSONString(json, "message");
			
			// Items are parsed only when the server reports success and a "data" object is
			// present; success without data leaves both lists empty and hides the header.
			if (success && RegHelper.getJSONObjectText(json, "data")) {
				json = json.getJSONObject("data");
								
				String data = RegHelper.getJSONArrayText(json, "banners");
				JSONArray array = new JSONArray(data);
				JSONObject child = null;
				for (int i=0,len=array.length(); i<len; i++) {
					child = array.getJSONObject(i);
					bannerlist.add(new BannerObject( RegHelper.getJSONInt(child, "id"), RegHelper.getJSONString(child, "img"),  RegHelper.getJSONString(child, "name"), RegHelper.getJSONString(child, "url")));
				}
				
				data = RegHelper.getJSONArrayText(json, "list");
				array = new JSONArray(data);
				child = null;
				for (int i=0,len=array.length(); i<len; i++) {
					child = array.getJSONObject(i);
					roadlist.add(new RoadObject( RegHelper.getJSONString(child, "title"), RegHelper.getJSONString(child, "describe"), RegHelper.getJSONString(child, "img"), RegHelper.getJSONString(child, "url")));
				}
			}
		} catch (Exception e) {
			// Any exception marks the whole load as failed, including one thrown partway through
			// the item loops. The message is the load error when no response arrived and the parse
			// error otherwise.
			success = false;
			
			if (response == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
		}
		
		if (success) {
			this.addHeaderView(bannerlist);
			
			if (this.roadAdapter == null) {
				this.roadAdapter = new RoadAdapter(getLayoutInflater(), roadlist);
				this.listView.setAdapter(this.roadAdapter);
			} else {
				this.roadAdapter.update(roadlist);
			}
		} else {
			// Error code 2 clears the stored user token without a toast; every other failure shows
			// the message.
			if (erroe_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
			} else {
				this.doToast(message);
			}
		}
	}
	
	private class BannerAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		List<BannerObject> datalist = null;

		public BannerAdapter(LayoutInflater inflater, List<BannerObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public void update(List<BannerObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders; getView reads rows straight from datalist.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view gets its image and click listener set again on every call, so it
			// never keeps the previous item's target.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_forumbanner, null);
			}
			final BannerObject data = datalist.get(position);
	
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			ImagePool.getInstance().displayCloudImage(imageView, data.img);

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the banner's link in the web page with sharing enabled, passing its
					// name as the title and its id.
					PageIntent intent = new PageIntent(RoadCityPage.this, WebViewPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", data.name);
					bundle.putString("url", data.url);
					bundle.putInt("id", data.id);
					bundle.putBoolean("isShare", true);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds one banner entry as parsed from the "banners" array.
	 */
	private class BannerObject {
		int id;
		String img;
		String name;
		String url;

		public BannerObject(int id, String img, String name, String url) {
			this.id = id;
			this.img = img;
			this.name = name;
			this.url = url;
		}

	}
	
	private class RoadAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		List<RoadObject> datalist = null;

		public RoadAdapter(LayoutInflater inflater, List<RoadObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		public void update(List<RoadObject> datalist) {
			this.datalist = datalist;
		}

		@Override
		public int getCount() {
			return datalist.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_road_city, null);
			}
			final RoadObject data = datalist.get(position);

			ImageView itemImage = (ImageView) convertView.findViewById(R.id.itemImage);
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// Each row image is 230/750 of the screen width: a 1080 px screen gives 248400 / 750 =
			// 331 px after integer division.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenWidth * 230 / 750);
			itemImage.setLayoutParams(params);
			ImagePool.getInstance().displayCloudImage(itemImage, data.img);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App app = (App) getApplication();
					UserToken user = app.getUserToken();

					// Without a user token the login page opens with no extras; with a token the
					// script page opens with the item's URL and title.
					PageIntent intent = new PageIntent(RoadCityPage.this, user == null ? UsrLogin.class : JavaScriptPage.class);
					if (user != null) {
						Bundle extras = new Bundle();
						// Appends the user id and token with "&", which expects data.url to
						// already carry a query string.
						extras.putString("url", data.url + "&uid=" + user.getUserid() + "&token=" + user.getUsrToken());
						extras.putString("title", data.title);
						intent.setExtras(extras);
						
						// Logs one event per row position, such as "game0" for the first row.
						StatService.onEvent(getApplicationContext(),"game"+position, "eventLabel", 1);
					}
					startPagement(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one list entry as parsed from the "list" array; describe is stored but not shown by
	 * getView.
	 */
	private class RoadObject {
		String title;
		String describe;
		String img;
		String url;

		public RoadObject(String title, String describe, String img, String url) {
			this.title = title;
			this.describe = describe;
			this.img = img;
			this.url = url;
		}

	}
}
