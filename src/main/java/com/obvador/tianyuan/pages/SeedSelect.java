/*
 * Shows a seed catalogue page. One POST loads banners, the plan ids already in the cart and a list
 * of seed plans; the result fills two pagers and turns on the cart, add-to-cart and sow-area
 * buttons only when that load succeeds. Each time the seed pager changes page, the current plan's
 * id, price, output range and area units are copied into fields that the add-to-cart request and
 * the sow-area picker read later. The cart badge count and idslist change together: a successful
 * add updates them locally, and results returned from the cart or details pages replace them.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickerOption;
import com.obvador.tianyuan.dialog.SowAreaDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.PageIndicator;
import com.obvador.tianyuan.view.ScaledImage;
import com.obvador.tianyuan.view.UiPagerView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class itself is the seed pager's position listener and the sow-area dialog's picker
 * listener; the banner pager gets its own anonymous listener.
 */
public class SeedSelect extends PageSingle implements UiPagerView.PositionListener,SowAreaDialog.OnPickerListener {
	/**
	 * Request code for the details page. Its result is handled the same way as the cart page's
	 * result, keyed by RESULT_CAR_NUMBER.
	 */
	private final static int REQUEST_DETAILS=3;
	UiPagerView pageview;
	PageIndicator indicator;
	BannerAdapter imgAdapter;
	ImageView shopcarButton;
	int RESULT_CAR_NUMBER=1;
	PageIndicator seedind;
	UiPagerView seedpage;
	TextView shopcarNumber;
	View growmenu;
	LoadingDialog loadDialog;
	List<BannerObject> imagelist;
	/**
	 * Plan ids the server reports as already in the cart. add-to-cart checks this list so that
	 * adding the same plan twice does not raise the badge count.
	 */
	List<Integer> idslist;
	View addshopcar;
	List<SeedObject> seedlist;
	SeedAdapter seedAdapter;
	/**
	 * planid, seedPrice, seedMin, seedMax and unitList describe the seed page currently shown.
	 * Only onPositionChange sets them, so they keep their defaults until the seed pager reports a
	 * position.
	 */
	int planid;
	TextView pageIndex;
	ImageView loadImage;
	float seedPrice,seedMin,seedMax;
	List<Integer> unitList;
	/**
	 * Cart item count shown on the badge. It starts from the server's "count" and is then changed
	 * by adds and by returned id lists.
	 */
	int count=0;
	
	/**
	 * Read from the extras. When true, the close button is shown and the layout adjustment below
	 * is skipped.
	 */
	boolean footer=false;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.seed_select);
		loadDialog=new LoadingDialog(this);
		unitList=new ArrayList<Integer>();
		Bundle bundle=getExtras();
		if(bundle!=null){
			footer=bundle.getBoolean("footer");
		}
		final Button closeBttn=(Button) findViewById(R.id.closeBttn);
		closeBttn.setVisibility(footer?View.VISIBLE:View.GONE);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		if(!footer){
			final LinearLayout pageFrame=(LinearLayout) findViewById(R.id.pageFrame);
			final LinearLayout pageBottom=(LinearLayout) findViewById(R.id.pageBottom);
			// Runs after the first layout pass, when the measured sizes are known.
			pageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first. setLayoutParams triggers a new layout, so
					// without this the frame would shrink and the bar would double on every pass.
					pageFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// shrink the frame by the bottom bar height and double the bar, anchored at the bottom
					FrameLayout.LayoutParams lyParams=new FrameLayout.LayoutParams(pageFrame.getMeasuredWidth(), pageFrame.getMeasuredHeight()-pageBottom.getMeasuredHeight());
					pageFrame.setLayoutParams(lyParams);
					FrameLayout.LayoutParams bottomParams=new FrameLayout.LayoutParams(pageBottom.getMeasuredWidth(), pageBottom.getMeasuredHeight()*2);
					bottomParams.gravity=Gravity.BOTTOM;
					pageBottom.setLayoutParams(bottomParams);
				}
			});
		}
		
		shopcarButton=(ImageView) findViewById(R.id.shopcarButton);
		// The cart, add-to-cart and sow-area controls stay disabled until onSeedResult reports a
		// successful load.
		shopcarButton.setEnabled(false);
		shopcarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App app=(App) getApplication();
				if(app.getUserToken()==null){
					PageIntent pageInten=new PageIntent(SeedSelect.this, UsrLogin.class);
					startPagement(pageInten);
				}else{
					PageIntent pageInten=new PageIntent(SeedSelect.this, SeedShopcar.class);
					// The cart page's result comes back to onPagementResult under
					// RESULT_CAR_NUMBER and replaces the cart ids and count.
					startPagementForResult(pageInten, RESULT_CAR_NUMBER);
					StatService.onEvent(getApplicationContext(), "seedcar_click", "eventLabel", 1);
				}
			}
		});
		loadImage=(ImageView) findViewById(R.id.loadImage);
		pageIndex=(TextView) findViewById(R.id.pageIndex);
		int widths=getResources().getDisplayMetrics().widthPixels;
		// Banner height keeps a 306:750 ratio to the screen width. For example, a width of 1080
		// gives 1080*306/750 = 440 pixels after integer division.
		int height=widths*306/750;
		LinearLayout.LayoutParams imgParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		FrameLayout topPageView=(FrameLayout) findViewById(R.id.topPageView);
		topPageView.setLayoutParams(imgParams);
		pageview=(UiPagerView) findViewById(R.id.pageview);
		indicator=(PageIndicator) findViewById(R.id.indicator);
		pageview.setPositionListener(new UiPagerView.PositionListener() {
			
			@Override
			public void onPositionChange(int position) {
				indicator.setPageIndex(position);
			}
		});
		seedpage=(UiPagerView) findViewById(R.id.seedpage);
		seedind=(PageIndicator) findViewById(R.id.seedind);
		// Paging the seed pager calls onPositionChange on this page, which updates the
		// current-plan fields.
		seedpage.setPositionListener(this);
		shopcarNumber=(TextView) findViewById(R.id.shopcarNumber);
		addshopcar=findViewById(R.id.addshopcar);
		addshopcar.setEnabled(false);
		addshopcar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App app=(App) getApplication();
				UserToken usrToken=app.getUserToken();
				if(usrToken==null){
					PageIntent pageInten=new PageIntent(SeedSelect.this, UsrLogin.class);
					startPagement(pageInten);
				}else{
					// The logged-in path sends the add request for whichever plan planid currently
					// holds.
					getAddShoppingData(usrToken);
				}
			}
		});
		growmenu=findViewById(R.id.growmenu);
		growmenu.setEnabled(false);
		growmenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// unitList is empty until a seed page has been selected, or when the selected plan
				// has no units. In that case no dialog opens.
				int len=unitList.size();
				if(len==0){
					return;
				}
				SowAreaDialog dialog=new SowAreaDialog(SeedSelect.this);
				List<PickerOption> picklist=new ArrayList<PickerOption>();
				for(int i=0;i<len;i++){
					int area=unitList.get(i);
					// Each option pairs a 1-based index with the area text, e.g. unit 20 becomes
					// "20㎡". onPickerOption later parses that number back out.
					picklist.add(new PickerOption(String.valueOf(i+1), area+"㎡"));
				}
				dialog.setOnPickerListener(SeedSelect.this);
				// The current plan's price and output range go to the dialog together with the
				// area options.
				dialog.setOptionData("㎡", picklist,seedPrice,seedMin,seedMax);
				dialog.setCloseTouchOutSide(true);
				dialog.show();
				StatService.onEvent(getApplicationContext(), "seedbuynow", "eventLabel", 1);
			}
		});
		getSeedData();
	}

	@Override
	public void onFocus() {
		super.onFocus();
		StatService.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(getActivity());
	}

	@Override
	public void onClose() {
		super.onClose();
		// Always reports RESULT_OK to the caller, with no extras.
		setResult(Activity.RESULT_OK, null);
	}

	public void openSeedDtails(SeedObject seed){
		App app=(App) getApplication();
		if(app.getUserToken()==null){
			PageIntent pageInten=new PageIntent(SeedSelect.this, UsrLogin.class);
			startPagement(pageInten);
		}else{
			PageIntent pageInten=new PageIntent(SeedSelect.this, SeedDetails.class);
			Bundle bundle=new Bundle();
			bundle.putInt("id", seed.id);
			pageInten.setExtras(bundle);
			// Opened for a result, so any cart changes made on the details page come back through
			// onPagementResult.
			startPagementForResult(pageInten,REQUEST_DETAILS);
		}
	}
	
	@Override
	public void onPositionChange(int position) {
		seedind.setPageIndex(position);
		// The position indexes seedlist directly, so it must lie within the list the seed adapter
		// was built from.
		SeedObject seedObj=seedlist.get(position);
		int len=seedlist.size();
		// The label is 1-based, e.g. position 0 of 4 seeds shows "<1/4>".
		pageIndex.setText("<"+(position+1)+"/"+len+">");
		planid=seedObj.id;
		unitList=seedObj.unitlist;
		seedPrice=seedObj.plantprice;
		seedMin=seedObj.minoutput;
		seedMax=seedObj.maxouput;
	}

	@Override
	public void onPickerOption(PickerOption option) {
		App app=(App) getApplication();
		UserToken userToken=app.getUserToken();
		if(userToken==null){
			PageIntent pageNt=new PageIntent(this, UsrLogin.class);
			startPagement(pageNt);
		}else{
			PageIntent pageNt=new PageIntent(this, DirectSeeding.class);
			Bundle bundle=new Bundle();
			bundle.putInt("planid", planid);
			// The area is the text before the last "㎡", parsed as an int, e.g. "20㎡" gives 20.
			// Text with no "㎡" makes lastIndexOf return -1, and substring then throws.
			bundle.putInt("number", Integer.parseInt(option.pickerVal.substring(0, option.pickerVal.lastIndexOf("㎡"))));
			pageNt.setExtras(bundle);
			startPagement(pageNt);
		}
	}
	
	private void getSeedData(){
		// A loading animation plays in loadImage until onSeedResult clears it.
		AnimationDrawable anim=(AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(anim);
		anim.start();
		App app=(App) getApplication();
		String url="https://api.example/apisecond.php?c=seed&a=index";
		JSONObject postData=new JSONObject();
		UserToken token=app.getUserToken();
		try {
			// Guests send empty userid and token strings, so the catalogue still loads without a
			// login.
			postData.put("userid", token==null?"":token.getUserid());
			postData.put("token", token==null?"":token.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both callbacks go to onSeedResult. A null argument marks a network failure, which
		// selects the load-error message.
		HttpRequest.getInstance().executePost(url, postData, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onSeedResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onSeedResult(null);
			}
		});
	}
	
	private void onSeedResult(String json){
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int error_code=-1;
		String message="";
		boolean success=false;
		// The lists are rebuilt on every result. On failure they stay empty or partly filled, but
		// adapters are attached only on success.
		seedlist=new ArrayList<SeedSelect.SeedObject>();
		imagelist=new ArrayList<SeedSelect.BannerObject>();
		idslist=new ArrayList<Integer>();
		try{
			// The response wraps its real payload in "safejson", which SafeEncode decodes into a
			// second JSON object that holds success, error_code, message and data.
			JSONObject root=new JSONObject(json);
			String safe=root.getString("safejson");
			String decodeJson=SafeEncode.decodeZhaocai(safe);
			root=new JSONObject(decodeJson);
			success=root.getBoolean("success");
			error_code=root.getInt("error_code");
			message=root.getString("message");
			if(success){
				if(RegHelper.getJSONObjectText(root, "data")){
					root=root.getJSONObject("data");
					String cont=root.getString("count");
					// An empty "count" string counts as zero. Any other value is read as an int,
					// and a non-numeric value throws into the catch below.
					count=cont.equals("")?0:root.getInt("count");
					String bannerUrl=RegHelper.getJSONArrayText(root,"banners");
					JSONArray bannList=new JSONArray(bannerUrl);
					int len=bannList.length();
					for(int i=0;i<len;i++){
						JSONObject temp=bannList.getJSONObject(i);
						imagelist.add(new BannerObject(
								RegHelper.getJSONInt(temp, "id"), 
								temp.getString("img"), 
								temp.getString("name"), 
								temp.getString("url")));
					}
					bannerUrl=RegHelper.getJSONArrayText(root,"ids");
					bannList=new JSONArray(bannerUrl);
					len=bannList.length();
					for(int i=0;i<len;i++){
						idslist.add(bannList.getInt(i));
					}
					
					bannerUrl=RegHelper.getJSONArrayText(root,"list");
					bannList=new JSONArray(bannerUrl);
					len=bannList.length();
					for(int i=0;i<len;i++){
						JSONObject seedobj=bannList.getJSONObject(i);
						// Any missing key or non-numeric price or output string throws. The whole
						// load then fails instead of skipping that seed.
						SeedObject seedTemp=new SeedObject(
								seedobj.getInt("state"),
								seedobj.getInt("id"),
								seedobj.getInt("days"),
								seedobj.getString("salename"), 
								seedobj.getString("plantdate"), 
								seedobj.getString("matureperiod"), 
								Float.parseFloat(seedobj.getString("plantprice")), 
								Float.valueOf(seedobj.getString("minoutput")), 
								Float.valueOf(seedobj.getString("maxouput")),
								seedobj.getString("defalutpic"),
								seedobj.getInt("buycount"),
								seedobj.getString("tishi"),
								seedobj.getString("zhouqiname")
								);
						// Allowed sow areas for this plan, read into the plan's own unitlist.
						String unitStr=RegHelper.getJSONArrayText(seedobj, "unit");
						JSONArray unitAr=new JSONArray(unitStr);
						int slen=unitAr.length();
						for(int j=0;j<slen;j++){
							seedTemp.unitlist.add(unitAr.getInt(j));
						}
						seedlist.add(seedTemp);
					}
				}
			}
		} catch (Exception e) {
			// Any parse failure, including a null json from a network error, ends up here. A null
			// response gets the load-error text; a bad payload gets the analytical-error text.
			if(json==null){
				message=getResources().getString(R.string.load_exception);
			}else{
				message=getResources().getString(R.string.analytical_exception);
			}
			success=false;
		}
		// The three action controls are enabled or disabled together, matching the load result.
		shopcarButton.setEnabled(success);
		addshopcar.setEnabled(success);
		growmenu.setEnabled(success);
		if(success){
			indicator.setPageCount(imagelist.size());
			// The banner pager turns pages automatically only when there is more than one banner.
			if(imagelist.size()>1){
				pageview.startAutoTurn();
			}
			imgAdapter=new BannerAdapter(getLayoutInflater(), imagelist);
			pageview.setAdapter(imgAdapter);
			seedind.setPageCount(seedlist.size());
			seedAdapter=new SeedAdapter(getLayoutInflater(), seedlist);
			seedpage.setAdapter(seedAdapter);
			setCarNumber(count);
		}else if(error_code==2){
			App app=(App) getApplication();
			app.setUserToken(null);
		}else
			doToast(message);
	}
	
	private void setCarNumber(int counts){
		// A count of zero or less hides the badge but keeps its space (INVISIBLE, not GONE).
		shopcarNumber.setVisibility(counts>0?View.VISIBLE:View.INVISIBLE);
		shopcarNumber.setText(counts>0?counts+"":"");
	}
	
	void getAddShoppingData(UserToken token){
		// The loading dialog is hidden again in onAddShoppingResult, on both the success and the
		// error path.
		loadDialog.show();
		String urlStr="https://api.example/apisecond.php?c=seedorder&a=addpurchase";
		JSONObject postData=new JSONObject();
		try {
			postData.put("userid", token.getUserid());
			postData.put("token", token.getUsrToken());
			// planid comes from the last onPositionChange, i.e. the seed page on screen.
			postData.put("planid", planid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(urlStr, postData, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onAddShoppingResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onAddShoppingResult(null);
			}
		});
	}
	
	private void onAddShoppingResult(String json){
		loadDialog.hide();
		int error_code=-1;
		String message="";
		boolean success=false;
		try{
			// Decodes the response the same way onSeedResult does; only success, error_code and
			// message are used.
			JSONObject root=new JSONObject(json);
			String safe=root.getString("safejson");
			String decodeJson=SafeEncode.decodeZhaocai(safe);
			root=new JSONObject(decodeJson);
			success=root.getBoolean("success");
			error_code=root.getInt("error_code");
			message=root.getString("message");
		} catch (Exception e) {
			if(json==null){
				message=getResources().getString(R.string.load_exception);
			}else{
				message=getResources().getString(R.string.analytical_exception);
			}
			success=false;
		}
		if(success){
			StatService.onEvent(getApplicationContext(), "seedcar", "eventLabel", 1);
			boolean isHas=false;
			// The count goes up only for a plan not already in idslist. For example, with ids [5,
			// 7], adding plan 7 leaves the count at 2, while adding plan 9 makes it 3 and appends
			// 9.
			for(int ids:idslist){
				if(ids==planid){
					isHas=true;
				}
			}
			if(!isHas){
				count++;
				setCarNumber(count);
				idslist.add(planid);
			}
			doToast(message);
		}else if(error_code==2){
			App app=(App) getApplication();
			app.setUserToken(null);
			PageIntent pageInten=new PageIntent(SeedSelect.this, UsrLogin.class);
			startPagement(pageInten);
		}else
			doToast(message);
	}
	
	@Override
	public void onPagementResult(int RequestCode, int resultCode, Bundle bundle) {
		// The returned "ids" list replaces both the count and idslist. A null bundle or a missing
		// list throws inside the try and leaves both unchanged.
		if(RequestCode==RESULT_CAR_NUMBER&&resultCode==Activity.RESULT_OK){
			try{
				ArrayList<Integer> array=bundle.getIntegerArrayList("ids");
				count=array.size();
				setCarNumber(count);
				idslist.clear();
				idslist.addAll(array);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(RequestCode==REQUEST_DETAILS&&resultCode==Activity.RESULT_OK){
			try{
				ArrayList<Integer> array=bundle.getIntegerArrayList("ids");
				count=array.size();
				setCarNumber(count);
				idslist.clear();
				idslist.addAll(array);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private class SeedObject{
		int state;
		int id;
		int days;
		String salename;
		String plantdate;
		String matureperiod;
		float plantprice;
		float minoutput;
		float maxouput;
		String defalutpic;
		int buycount;
		String tishi;
		String zhouqiname;
		List<Integer> unitlist;
		/**
		 * date and time are stored as plantdate and matureperiod. unitlist starts empty and
		 * onSeedResult fills it after construction.
		 */
		public SeedObject(int state,int id,int days,String salename,String date,String time,float price,float min,float max,String defalutpic,int buycount,String tishi,String zhouqiname){
			this.state=state;
			this.id=id;
			this.days=days;
			this.salename=salename;
			this.plantdate=date;
			this.matureperiod=time;
			this.plantprice=price;
			this.minoutput=min;
			this.maxouput=max;
			this.defalutpic=defalutpic;
			this.buycount=buycount;
			this.tishi=tishi;
			this.zhouqiname=zhouqiname;
			this.unitlist=new ArrayList<Integer>();
		}
	}
	
	/**
	 * Builds one banner page per BannerObject. A tap opens the banner's url in WebViewPage with
	 * its name as the title.
	 */
	class BannerAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<BannerObject> datalist;
		public BannerAdapter(LayoutInflater inflater,List<BannerObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
		}
		
		public void update(List<BannerObject> datalist){
			this.datalist=datalist;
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
			// Recycled views are reused and only their image and click listener are replaced.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_forumbanner, null);
			}
			final BannerObject data=datalist.get(position);
			ScaledImage imageView=(ScaledImage) convertView.findViewById(R.id.imageView);
			ImagePool.getInstance().displayCloudImage(imageView, data.img);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PageIntent pageInten=new PageIntent(SeedSelect.this, WebViewPage.class);
					Bundle bundle=new Bundle();
					bundle.putString("title", data.name);
					bundle.putString("url", data.url);
					bundle.putInt("id", data.id);
					bundle.putBoolean("isShare", true);
					pageInten.setExtras(bundle);
					startPagement(pageInten);
					StatService.onEvent(getApplicationContext(), "banner_seedselect", "eventLabel", 1);
				}
			});
			return convertView;
		}
		
	}
	
	private class BannerObject{
		int id;
		String img;
		String name;
		String url;
		public BannerObject(int id,String img,String name,String url){
			this.id=id;
			this.img=img;
			this.name=name;
			this.url=url;
		}
	}
	
	/**
	 * Builds one seed page per SeedObject. A tap opens the details page through openSeedDtails,
	 * which requires a login.
	 */
	private class SeedAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<SeedObject> datalist;
		public SeedAdapter(LayoutInflater inflater,List<SeedObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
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
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_seedpager, null);
			}
			final SeedObject seed=datalist.get(position);
			ScaledImage image=(ScaledImage) convertView.findViewById(R.id.seedImage);
			ImagePool.getInstance().displayCloudImage(image, seed.defalutpic);
			TextView seedName=(TextView) convertView.findViewById(R.id.seedName);
			seedName.setText(seed.salename);
			
			Button tishi=(Button) convertView.findViewById(R.id.tishi);
			// An empty tishi string hides the tip button.
			tishi.setVisibility(seed.tishi.equals("")?View.GONE:View.VISIBLE);
			tishi.setText(seed.tishi);
			TextView sowtime=(TextView) convertView.findViewById(R.id.sowtime);
			String showContent="";
			// The sign of days picks the date suffix. 0 shows only the date, 3 shows the future
			// form with 3, and -5 shows the past form with Math.abs giving 5.
			if(seed.days==0){
				showContent=MessageFormat.format("种植日期:{0}", seed.plantdate);
			}else if(seed.days>0){
				showContent=MessageFormat.format("种植日期:{0}(还有{1}天)", seed.plantdate,seed.days);
			}else if(seed.days<0){
				showContent=MessageFormat.format("种植日期:{0}(已种{1}天)", seed.plantdate,Math.abs(seed.days));
			}
			sowtime.setText(showContent);
			
			LinearLayout growFeame=(LinearLayout) convertView.findViewById(R.id.growFeame);
			// An empty zhouqiname hides the growth-stage row.
			growFeame.setVisibility(seed.zhouqiname.equals("")?View.GONE:View.VISIBLE);
			TextView growStatu=(TextView) convertView.findViewById(R.id.growStatu);
			growStatu.setText(seed.zhouqiname);
			TextView growtime=(TextView) convertView.findViewById(R.id.growTime);
			growtime.setText(seed.matureperiod);
			TextView sowprice=(TextView) convertView.findViewById(R.id.sowprice);
			sowprice.setText(seed.plantprice+"");
			TextView sowprofit=(TextView) convertView.findViewById(R.id.sowprofit);
			String str="预期收获:¥ @num${subffix}";
			// Both output bounds use two decimals, e.g. 3.5 and 6 give "3.50~6.00". The unit text
			// then replaces the ${subffix} placeholder.
			String content=str.replace("@num", new DecimalFormat("########0.00").format(seed.minoutput)+"~"+new DecimalFormat("########0.00").format(seed.maxouput))
					.replace("${subffix}", "kg/㎡");
			sowprofit.setText(content);
			TextView sowcount=(TextView) convertView.findViewById(R.id.sowcount);
			sowcount.setText("已有@num人种植".replace("@num", seed.buycount+""));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openSeedDtails(seed);
				}
			});
			return convertView;
		}
		
	}
}
