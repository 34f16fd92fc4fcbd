/*
 * Shows one goods item: it posts the item id to fetch its details, unwraps the reply into
 * headerJson, then asks for the reviews. Once the reviews arrive it builds the list header (image
 * pager, price, service note, delivery check, star row and HTML detail) and fills the review list.
 * The header request runs once from onBuild; the review request runs after the header reply, on
 * pull-to-refresh, on load-more and after a successful login return. Review replies are matched to
 * the newest request through load_page, with syncObjec held around the request state. Cart adds
 * post to the server and update the static basket badge, and closing hands the basket page's
 * result bundle back to the caller.
 */
package com.obvador.tianyuan.pages;

import static com.obvador.tianyuan.utils.RegHelper.getJSONBoolean;
import static com.obvador.tianyuan.utils.RegHelper.getJSONFloat;
import static com.obvador.tianyuan.utils.RegHelper.getJSONInt;
import static com.obvador.tianyuan.utils.RegHelper.getJSONString;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickerOption;
import com.obvador.tianyuan.dialog.ProvinceCityDialog;
import com.obvador.tianyuan.object.AddrObject;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.ImageAdapter;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.HtmlImageGetter;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;
import com.obvador.tianyuan.view.PageIndicator;
import com.obvador.tianyuan.view.RotTextView;
import com.obvador.tianyuan.view.UiPagerView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the refresh listener of freshLayout, so both pull-down and load-more route
 * to getDetailsData.
 */
public class VegetableDetails extends PageUMSingle implements FreshLayout.RefreshOrLoadListener{
	
	/**
	 * Request codes told apart in onPagementResult: a login return reloads the reviews, and a
	 * basket return may close this page.
	 */
	final int REQUEST_LOGIN = 1;
	final int REQUEST_CARTBACK = 5;
	
	/**
	 * Read from the extras before the header request, then overwritten by the "id" in the detail
	 * reply.
	 */
	int goods_id;
	/**
	 * Static so the static setMarketCart can reach it; it holds the badge of the instance whose
	 * onBuild ran last.
	 */
	static TextView basketNumber;
	ImageView loadImage;
	TextView pageTitle = null;
	FreshLayout freshLayout;
	ListView listView;
	View headerView;
	PageIndicator indicator = null;
	TextView vegetAddress = null;
	TextView vegetHas = null;
	/**
	 * Stays null until a successful detail reply carries a data object. findHeaderView reads it,
	 * and a null here ends in that method's catch before any view is filled.
	 */
	JSONObject headerJson = null;
	/**
	 * Cleared and refilled in place on every header build, so the ImageAdapter created once keeps
	 * reading the same list.
	 */
	List<String> imglist = new ArrayList<String>();
	/**
	 * Delivery provinces, each with its city list, which checkArea matches the chosen location
	 * against.
	 */
	List<AddrObject> arealist = new ArrayList<AddrObject>();
	final int PAGE_FROM = 1;
	/**
	 * A review reply with fewer entries than this marks the list as fully loaded.
	 */
	final int PAGE_SIZE = 5;
	int curr_page = 0;
	/**
	 * Page number of the newest review request; a reply tagged with any other value is ignored.
	 */
	int load_page = 0;
	/**
	 * Lock held while a review request is set up and while its reply is handled.
	 */
	Object syncObjec;
	/**
	 * Newest review request, cancelled before the next one starts.
	 */
	HttpSubtask mRequest;
	PingAdapter pingAdapter = null;
	/**
	 * Replaced by a new list for each accepted review reply.
	 */
	List<PingObject> pinglist = null;
	ImageAdapter imageAdapter = null;
	LoadingDialog loadDialog;
	ProvinceCityDialog proCityDialog;
	
	
	
	@Override
	public void onBuild(){
		super.onBuild();
		setContentView(R.layout.vegetable_details);	
		syncObjec = new Object();
		loadDialog = new LoadingDialog(this);
		proCityDialog = new ProvinceCityDialog(this);
		
		// The id extra is set before getHeaderData posts it; the basNumber extra seeds the basket
		// badge.
		Bundle bundle = getExtras();
		goods_id = bundle.getInt("id");
		int basNumber = bundle.getInt("basNumber");
		getHeaderData();
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		pageTitle = (TextView)findViewById(R.id.pageTitle);	
		
		//返回按钮
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		//购物车按钮
		basketNumber = (TextView)findViewById(R.id.basketNumber);
		setMarketCart(basNumber);
		ImageView basketBttn = (ImageView)findViewById(R.id.basketBttn);
		basketBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App)getApplication();
				// The basket needs a login, so a missing token sends the user to the login page
				// instead.
				if( app.getUserToken() == null ){
					PageIntent intent = new PageIntent(VegetableDetails.this, UsrLogin.class);
					startPagement(intent);
				}
				else{
					PageIntent intent = new PageIntent(VegetableDetails.this, VegetableBasket.class);
					// Started for a result so onPagementResult can close this page or refresh the
					// badge.
					startPagementForResult(intent, REQUEST_CARTBACK);
				}
			}
		});
		
		//刷新控件
		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		freshLayout.setRefreshOrLoadListener(this);
		
		//列表控件
		listView = (ListView)findViewById(R.id.listView);
		
	}
	
	@Override
	public void onClose(){				
		// Hands back whatever the basket page returned, or null if it never returned data.
		setResult(RESULT_OK, bundle);
	}
	Bundle bundle = null;
	
	@Override
	public void onRefresh() {
		// Refresh reloads from page 1 and shows the loading animation.
		getDetailsData(true);
	}
	@Override
	public void onGetmore() {
		// Load-more asks for the page after curr_page without the loading animation.
		getDetailsData(false);
	}
		
	/**
	 * The first call inflates the header layout and attaches it to listView; then headerJson is
	 * parsed and its values and click handlers are bound to the header views.
	 */
	private void findHeaderView(){		
		RotTextView labelText = null;
		UiPagerView pagerView = null;
		TextView vegetName = null;
		LinearLayout merchant = null;
		TextView merchantText = null;
		ImageView merchantPic = null;
		TextView vegetPrice = null;
		TextView vegetBrief = null;
		TextView service = null;
		TextView applySee = null;
		TextView appraiseNumber = null;
		ImageView imagePlus = null;
		FrameLayout shareFrame = null;
		
		if( headerView == null){
			LayoutInflater inflater = getLayoutInflater();
			headerView = inflater.inflate(R.layout.ui_header_vegetabledetails, null);
			labelText = (RotTextView)headerView.findViewById(R.id.labelText);
			pagerView = (UiPagerView)headerView.findViewById(R.id.pagerView);
			indicator = (PageIndicator)headerView.findViewById(R.id.indicator);
			int widthPixel = getResources().getDisplayMetrics().widthPixels;
			// The pager is 4/5 of the screen width tall, e.g. 1080 px wide gives 864 px.
			int height = widthPixel*4/5;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, height);
			pagerView.setLayoutParams(params);
			listView.addHeaderView(headerView);
			vegetName = (TextView)headerView.findViewById(R.id.vegetName);
			vegetAddress = (TextView)headerView.findViewById(R.id.vegetAddress);
			vegetHas = (TextView)headerView.findViewById(R.id.vegetHas);
			merchant = (LinearLayout)headerView.findViewById(R.id.merchant);
			merchantText = (TextView)headerView.findViewById(R.id.merchantText);
			merchantPic = (ImageView)headerView.findViewById(R.id.merchantPic);
			vegetPrice = (TextView)headerView.findViewById(R.id.vegetPrice);
			imagePlus = (ImageView)headerView.findViewById(R.id.imagePlus);
			vegetBrief = (TextView)headerView.findViewById(R.id.vegetBrief);
			service = (TextView)headerView.findViewById(R.id.service);
			applySee = (TextView)headerView.findViewById(R.id.applySee);
			htmlText = (TextView)headerView.findViewById(R.id.htmlText);
			shareFrame = (FrameLayout)headerView.findViewById(R.id.shareFrame);
			// The five star views are collected in order, so index i is star i+1.
			initScoreEvent(headerView, R.id.startsImg1,R.id.startsImg2,R.id.startsImg3,R.id.startsImg4,R.id.startsImg5);
			appraiseNumber = (TextView)headerView.findViewById(R.id.appraiseNumber);		
		}
		
		try {
			goods_id = getJSONInt(headerJson, "id");
			final String goods_name = getJSONString(headerJson, "goods_name");
			getJSONInt(headerJson, "goods_weight");
			getJSONInt(headerJson, "goods_bulk");
			final String goods_mark = getJSONString(headerJson, "goods_mark");
			float goods_price = getJSONFloat(headerJson, "goods_price");
			getJSONString(headerJson, "goods_img_path");
			String goods_intro = getJSONString(headerJson, "goods_intro");
			String goods_detail = getJSONString(headerJson, "goods_detail");
			getJSONString(headerJson, "logistics_plan");
			final int stock = getJSONInt(headerJson,"stock");
			getJSONString(headerJson, "business");
			getJSONInt(headerJson, "sales");
			getJSONInt(headerJson, "views");
			int review = getJSONInt(headerJson, "review");
			getJSONString(headerJson, "create_time");
			// Unlike the helper reads, JSONObject.getString throws when service_note is absent,
			// which drops the rest of the header into the catch.
			final String service_note = headerJson.getString("service_note");
			getJSONInt(headerJson, "max_num");
			int star = getJSONInt(headerJson, "star");
			getJSONFloat(headerJson, "shipment");
			final int is_cam = getJSONInt(headerJson, "is_cam");
			
			final String business_name = getJSONString(headerJson, "business_name");
			final String business_title = getJSONString(headerJson, "business_title");
			final String business_logo = getJSONString(headerJson, "business_logo");
			final String business_url = getJSONString(headerJson, "business_url");
			
			final String cam_avid = getJSONString(headerJson, "cam_avid");
			final String cam_bigtitle = getJSONString(headerJson, "cam_bigtitle");
			final String cam_username = getJSONString(headerJson, "cam_username");
			final String cam_password = getJSONString(headerJson, "cam_password");

			
			// Both lists are cleared first so a rebuild replaces the old images and areas instead
			// of adding to them.
			imglist.clear();
			arealist.clear();
			String data = RegHelper.getJSONArrayText(headerJson, "goods_img_list");
			JSONArray array = new JSONArray(data);
			int length = array.length();
			for( int i=0; i<length; ++i ){
				imglist.add(array.getString(i));
			}
			
			
			// Each entry is a province with a city array, e.g. {"provinces":"P","city":["A","B"]}
			// gives an AddrObject P with two cities.
			data = RegHelper.getJSONArrayText(headerJson, "delivery_app");
			array  = new JSONArray(data);
			length = array.length();
			for( int i=0; i<length; ++i ){
				JSONObject cjson = array.getJSONObject(i);
				AddrObject addr = new AddrObject( getJSONString(cjson, "provinces"));
				data = RegHelper.getJSONArrayText(cjson, "city");
				JSONArray carr = new JSONArray(data);
				int citylength = carr.length();
				for( int k=0; k<citylength; ++k ){
					addr.citylist.add(carr.getString(k));
				}
				arealist.add(addr);
			}
			
			
			
			pageTitle.setText(goods_name);
			// The label is hidden when goods_mark is empty.
			labelText.setVisibility(goods_mark.length() > 0 ? View.VISIBLE : View.GONE);
			labelText.setText(goods_mark);
			
			App app = (App)getApplication();
			vegetName.setText(goods_name);
			// The first availability check uses the province and city the app already holds.
			checkArea(app.getBDProvince(), app.getBDCity());
			ImagePool.getInstance().displayCloudImage(merchantPic, business_logo);
			merchantText.setText(business_name);
			merchant.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					PageIntent intent = new PageIntent(VegetableDetails.this, WebViewPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("title",  business_title);
					bundle.putString("url",  business_url);
					bundle.putBoolean("isShare", false);
					intent.setExtras(bundle);
					startPagement(intent);		
				}
			});
			// Two fixed decimals with at least one integer digit: 12.5 shows "12.50" and 0.5 shows
			// "0.50".
			DecimalFormat format = new DecimalFormat("########0.00");
			vegetPrice.setText("¥" + format.format(goods_price));	
			vegetBrief.setText(goods_intro);
			// The "service:" prefix and the note are colored separately through HTML font tags.
			service.setText(Html.fromHtml( MessageFormat.format("<font color=#010101>{0}</font><font color=#9e9a94>{1}</font>", 
			"服务： ", service_note)));
			// The camera button is shown and enabled only when is_cam is 1; its click passes the
			// cam fields and page 2 to VideoPage.
			applySee.setEnabled( is_cam == 1);
			applySee.setVisibility(is_cam == 1 ? View.VISIBLE : View.GONE);
			applySee.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					PageIntent intent = new PageIntent(VegetableDetails.this, VideoPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("page", 2);
					bundle.putString("avid", cam_avid);
					bundle.putString("username", cam_username);
					bundle.putString("password", cam_password);
					bundle.putString("bigtitle", cam_bigtitle);
					intent.setExtras(bundle);
					startPagement(intent);					
				}
			});
			
			Drawable defaultDrawable = getResources().getDrawable(R.drawable.effect_image);
			// Images in the detail HTML are sized to the screen width less 20 dp, e.g. 1080 px at
			// density 3 gives 1080 - 60 = 1020 px.
			Spanned sp = Html.fromHtml(goods_detail, new HtmlImageGetter( htmlText,defaultDrawable,getResources().getDisplayMetrics().widthPixels-dip2px(getApplicationContext(),20)), null);
			htmlText.setText(sp);
			appraiseNumber.setText(MessageFormat.format("{0}人评价", review));
			setScoreSelect(star);
			// With no images the whole header, detail text included, is hidden.
			headerView.setVisibility(imglist.size() == 0 ? View.GONE : View.VISIBLE);
			
			// The adapter is created once; later builds reuse it over the refilled imglist.
			if( imageAdapter == null){
				imageAdapter = new ImageAdapter(getLayoutInflater(), imglist);
				pagerView.setAdapter(imageAdapter);
			}
			indicator.setPageCount(imglist.size());
			pagerView.setPositionListener(new UiPagerView.PositionListener(){
				@Override
				public void onPositionChange(int position) {
					indicator.setPageIndex(position);
				}
			});
			
			// The picker opens only when the app holds a non-empty area list.
			vegetAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App app = (App)getApplication();
					if( app.getAddrArea() != null && app.getAddrArea().size() > 0){
						proCityDialog.setAreaList(app.getAddrArea());
						proCityDialog.show();
					}
				}
			});
			
			// A picked zone re-runs checkArea, so the address and stock labels follow the user's
			// choice.
			proCityDialog.setCallback(new ProvinceCityDialog.Callback() {
				@Override
				public void onZonePicked(PickerOption prov, PickerOption city) {
					checkArea(prov.pickerVal, city.pickerVal);
				}
			});
			
			imagePlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App app = (App)getApplication();
					if( app.getUserToken() != null){
						// Adding needs a login and stock above zero; each add also records a
						// statistics event.
						if( stock > 0 ){
							addBasket(goods_id);
							StatService.onEvent(getApplicationContext(), "add_shopcar", "eventLabel", 1);
						}
						else{
							doToast("该商品已售罄");
						}
					}
					else{
						PageIntent intent = new PageIntent(VegetableDetails.this, UsrLogin.class);
						startPagement(intent);
					}
				}
			});
			
			shareFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					App app = (App)getApplication();
					if( app.getUserToken() != null){
						// Sharing also needs a login; the goods id is passed with the share call.
						UMSharedInterface(7, goods_id);
						StatService.onEvent(getApplicationContext(), "share_shopdetails", "eventLabel", 1);
					}
					else{
						PageIntent intent = new PageIntent(VegetableDetails.this, UsrLogin.class);
						startPagement(intent);
					}
				}
			});
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rounds to the nearest pixel for positive values, e.g. 20 dp at density 2.0 gives 40.5, cast
	 * to 40.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	TextView htmlText;
	View[] scoreViews;
	
	public void initScoreEvent(View headerView, int...resid){
		int length = resid.length;
		scoreViews = new View[length];
		for( int i=0; i<length; ++i ){
			scoreViews[i]= headerView.findViewById(resid[i]);
		}
	}
	
	/**
	 * Selects the first star views, e.g. star 3 selects three of five, 0 selects none, and
	 * anything above 5 selects all.
	 */
	public void setScoreSelect(int star){
		int length = scoreViews.length;
		for( int i=0; i<length; ++i ){
			scoreViews[i].setSelected( (i+1) <= star);
		}
	}
	
	private void getHeaderData(){
		JSONObject object = new JSONObject();
		try {
			object.put("goods_id", goods_id);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
					
		String url = "https://www.farmshop.example/apisecond.php?c=Shop&a=goods_detail";
		// Both outcomes go to onHeaderResult; the error path passes null, which fails parsing and
		// yields the load_exception message.
		HttpRequest.getInstance().executePost(url, object, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onHeaderResult(response);
			}
			@Override
			public void onErrorResult(String errorMsg) {
				onHeaderResult(null);
			}
		});
	}
	
	/**
	 * The outer reply carries its payload as a string under safejson, which SafeEncode turns back
	 * into JSON text before success, error_code and message are read.
	 */
	private void onHeaderResult(String response){	
		boolean success = false;
		int error_code = -1;
		String message = null;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			
			success = getJSONBoolean(json, "success");
			error_code = getJSONInt(json, "error_code");
			message = getJSONString(json, "message");
			if( success ){
				// headerJson changes only when data is present; otherwise the previous value
				// stays.
				boolean hasData = RegHelper.getJSONObjectText(json, "data");
				if(hasData){
					headerJson = json.getJSONObject("data");
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			if( response == null ){
				message = getResources().getString(R.string.load_exception);
			}
			else{
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
	
		if( !success ){
			// error_code 2 clears the stored token and opens login for a result; a successful
			// return reloads the reviews.
			if( error_code == 2 ){
				App app = (App)getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(VegetableDetails.this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			else{
				doToast(message);
			}
		}	
		// the reviews render the header, so they are asked for once the header is in
		getDetailsData(true);
	}
	
	/**
	 * Cancels any review request still running, records the target page in load_page and posts
	 * goods_id, p and list_row; the reply carries that page as its tag.
	 */
	private void getDetailsData(boolean refresh){
		synchronized (syncObjec) {
			if( refresh ){
				AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setVisibility(View.VISIBLE);
				loadImage.setImageDrawable(drawable);
				drawable.start();
			}		
			if( mRequest != null ){
				mRequest.cancle();
			}			
			// Refresh always targets page 1; load-more targets curr_page + 1.
			load_page = refresh ? 1 : curr_page+1;	
			
			
			final JSONObject type = new JSONObject();
			try {
				type.put("goods_id", goods_id);
				type.put("p", 1);
				type.put("list_row", 3);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}			
			// Captured so a reply can be checked against load_page, which a newer request may have
			// changed.
			final int taskid = load_page;
			mRequest = HttpRequest.getInstance().executePost("https://www.farmshop.example/apisecond.php?c=Shop&a=goods_review", type, new HttpRequest.ResultListener() {
				@Override
				public void onRightResult(final String response) {
					// Handled under the same lock, so load_page cannot change between the tag
					// check and the list update.
					synchronized( syncObjec ){
						onDetailsResult(response, taskid);
					}
				}
				@Override
				public void onErrorResult(String errorMsg) {
					synchronized( syncObjec ){
						onDetailsResult(null, taskid);
					}
				}
			});	
		}		
	}
	
	private void onDetailsResult(String response, int taskid){	
		// The spinner is hidden for every reply, even one that is then ignored as stale.
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		if( taskid == load_page ){
			String message = null;	
			int error_code = -1;
			boolean success = false;
			int pageLength = 0;
			// A new list each time, so pingAdapter.update replaces the shown reviews rather than
			// adding to them.
			pinglist = new ArrayList<PingObject>();
			try {
				JSONObject json = new JSONObject(response);
				String safejson = json.getString("safejson");
				safejson = SafeEncode.decodeZhaocai(safejson);
				
				json = new JSONObject(safejson);
				success = getJSONBoolean(json, "success");
				error_code = getJSONInt(json, "error_code");
				message = getJSONString(json, "message");
				if( success ){
					boolean hasData = RegHelper.getJSONObjectText(json, "data");
					if(hasData){
						JSONObject dataJson = json.getJSONObject("data");
						RegHelper.getJSONInt(dataJson,"review_num");
						RegHelper.getJSONInt(dataJson,"review_star");
						String data2 = RegHelper.getJSONArrayText(dataJson, "review_list");
						JSONArray array = new JSONArray(data2);
						int length = array.length();
						pageLength = length;
						for( int i=0; i<length; ++i ){
							JSONObject cjson = array.getJSONObject(i);
							// The constructor takes the review fields in its declared order; start
							// is the star count shown by the adapter.
							PingObject ping = new PingObject(
									getJSONInt(cjson, "id"),
									getJSONInt(cjson, "uid"),
									getJSONString(cjson, "goods_id"),
									getJSONInt(cjson, "phone"),
									getJSONInt(cjson, "start"),
									getJSONString(cjson, "review_content"),
									getJSONString(cjson, "reply_content"),
									getJSONString(cjson, "retime"),
									getJSONString(cjson, "nickname"),
									getJSONString(cjson, "user_icon")
									);
							pinglist.add(ping);
						}
					}
				}
			} 
			catch (Exception e) {
				if( response == null ){
					message = getResources().getString(R.string.load_exception);
				}
				else{
					message = getResources().getString(R.string.analytical_exception);
				}
				success = false;
			}
			
			// Both done notices are sent whichever action started the request, so freshLayout
			// leaves either state.
			freshLayout.noticeRefreshDone(success);
			freshLayout.noticeGetmoreDone(success);
			// A successful reply with fewer than PAGE_SIZE reviews, e.g. 3, marks everything
			// loaded.
			freshLayout.noticeDataAllLoad( success && pageLength < PAGE_SIZE);
			
			if( success ){
				// The header is built only after a successful review reply, so a failed one leaves
				// it unbuilt.
				findHeaderView();
				if( pingAdapter == null ){
					pingAdapter = new PingAdapter(getLayoutInflater(), pinglist);
					listView.setAdapter(pingAdapter);
				}
				else{
					pingAdapter.update(pinglist);
				}
			}
			else{
				// error_code 2 only clears the token here; no login page is opened.
				if( error_code == 2 ){
					App app = (App)getApplication();
					app.setUserToken(null);
				}
				else{
					doToast(message);
				}
			}
		}
	}
	
	/**
	 * Province and city must be non-null, since both are compared with equals; an empty province
	 * leaves the address blank.
	 */
	private void checkArea( String province, String city){
		
		String addrs = "";
		if( province.equals("") ){
			addrs = "";
		}
		else if( city.equals("") ){
			addrs = province;
		}
		else{
			// E.g. province P and city C show "P > C"; with an empty city only "P" is shown.
			addrs = province+" > "+city;
		}
				
		String isHave = "";
		// With no delivery areas every location shows out of stock.
		if( arealist.size() == 0 ){
			isHave = "无货";
		}
		else{
			for( AddrObject pro : arealist ){
				if( pro.province.equals(province) ){
					// A province with no city list counts as in stock everywhere; otherwise the
					// city must match one entry exactly.
					if( pro.citylist.size() > 0 ){
						for( String cit : pro.citylist ){
							if( cit.equals(city) ){
								isHave = "现货";
							}
						}
					}
					else{
						isHave = "现货";
					}
				}
			}
		}

		vegetAddress.setText(MessageFormat.format("{0}", addrs));
		// Any value other than the in-stock text shows out of stock, including the empty default
		// when nothing matched.
		vegetHas.setText(MessageFormat.format("{0}", (isHave.equals("现货") ? "现货" : "无货") ));
		
	}
	
	/**
	 * Needs a logged-in user, since the token is read without a null check; the loading dialog
	 * stays up until appendResult hides it.
	 */
	public void addBasket(int goodid){
		loadDialog.show();
		
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
		
		JSONObject params = new JSONObject();

		try {
			params.put("userid", user.getUserid());
			params.put("token", user.getUsrToken());
			params.put("goods_id", goodid);
			// Posts is_buy 0 and an empty num with the goods id.
			params.put("is_buy", 0);
			params.put("num", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.farmshop.example/apisecond.php?c=Shoporder&a=addCart", 
				params, new HttpRequest.ResultListener() {			
					@Override
					public void onRightResult(String response) {
						appendResult(response);
					}					
					@Override
					public void onErrorResult(String errorMsg) {
						appendResult(null);
					}
				});
	}
	
	/**
	 * On success the returned cartnums updates the badge and the server message is toasted;
	 * error_code 2 clears the token and opens login.
	 */
	public void appendResult(String response){		
		loadDialog.hide();
		String message = null;	
		int error_code = -1;
		boolean success = false;
		int cartnums = -1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			json = new JSONObject(safejson);
			success = getJSONBoolean(json, "success");
			error_code = getJSONInt(json, "error_code");
			message = getJSONString(json, "message");
			if( success ){
				cartnums = getJSONInt(json, "cartnums");
			}
		} 
		catch (Exception e) {
			if( response == null ){
				message = getResources().getString(R.string.load_exception);
			}
			else{
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}		
		
		if( success ){
			setMarketCart(cartnums);
			doToast(message);
		}
		else{
			if( error_code == 2 ){
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}
			else{
				doToast(message);
			}
		}
	}
	

	
	/**
	 * Zero hides the badge and empties its text; any other count is shown as digits, e.g. 3 shows
	 * "3".
	 */
	public static void setMarketCart( int nums ){
		basketNumber.setVisibility(nums == 0 ? View.GONE : View.VISIBLE);
		if( nums == 0 ){
			basketNumber.setText("");
		}
		else{
			basketNumber.setText(nums+"");
		}
	}
	
	
	
	/**
	 * Binds each review to a row; rows are reused, so every call looks up the child views again
	 * and overwrites all four texts.
	 */
	class PingAdapter extends BaseAdapter{

		LayoutInflater inflater;
		List<PingObject> datalist; 
		public PingAdapter( LayoutInflater inflater, List<PingObject> datalist){ 
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Swaps the list reference and redraws; the old list is not changed.
		 */
		public void update( List<PingObject> datalist ){
			this.datalist = datalist;
			notifyDataSetChanged();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.item_vegetable_list, null);
			}	
			PingObject data = datalist.get(position);		
			TextView starName = (TextView)convertView.findViewById(R.id.starName);
			TextView usrName = (TextView)convertView.findViewById(R.id.usrName);
			TextView starBrif = (TextView)convertView.findViewById(R.id.starBrif);
			TextView retime = (TextView)convertView.findViewById(R.id.retime);
			
			

			// The star count is shown as a numeral followed by the star character.
			starName.setText(getSmallToBig(data.start)+"星");	
			usrName.setText(data.nickname);
			starBrif.setText(data.review_content);
			retime.setText(data.retime);
			
			return convertView;
		}
	}
	
	/**
	 * Expects star 0 to 5, since the value indexes the six numerals directly.
	 */
	private String getSmallToBig(int star){
		String[] array = { "零","一","二","三","四","五" };
		return array[star];
	}
	
	
	/**
	 * One review as read from the reply; the adapter shows only start, nickname, review_content
	 * and retime.
	 */
	class PingObject{
		int id;
		int uid;
		String goods_id;
		int phone;
		int start;
		String review_content;
		String reply_content;
		String retime;	
		String nickname;
		String user_icon;
		public PingObject(
				int id,
				int uid,
				String goods_id,
				int phone,
				int start,
				String review_content,
				String reply_content,
				String retime,
				String nickname,
				String user_icon){
			this.id = id;
			this.uid = uid;
			this.goods_id = goods_id;
			this.phone = phone;
			this.start = start;
			this.review_content = review_content;
			this.reply_content = reply_content;
			this.retime = retime;		
			this.nickname = nickname;
			this.user_icon = user_icon;
		}
	}
		
	
	@Override
	public void onPagementResult(int requestCode, int resultCode,Bundle data) {
		// A basket return with data stores it as the result; confirm or continus closes this page,
		// otherwise only the badge is updated from basNumber.
		if( requestCode == REQUEST_CARTBACK && resultCode == RESULT_OK && data!=null){
			
	
			boolean gocart = data.getBoolean("confirm");
			if( gocart ){
				bundle = data;
				close();
			}
			
			boolean nextshop = data.getBoolean("continus");
			if( nextshop ){
				bundle = data;
				close();
			}
			else{
				bundle = data;
				setMarketCart(data.getInt("basNumber"));
			}
		}
		
		// A successful login return reloads the reviews, which also rebuilds the header.
		if( requestCode == REQUEST_LOGIN && resultCode == RESULT_OK ){
			getDetailsData(true);
		}
	}
}
