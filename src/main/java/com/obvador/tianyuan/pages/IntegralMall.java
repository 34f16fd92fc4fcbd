/*
 * Shows a points mall page with a lottery wheel, a banner carousel and a two-column list of items
 * that can be exchanged for points. onBuild wires the views and dialogs, then getIntegralData
 * posts to the list endpoint. onIntegralResult decodes the "safejson" payload, builds the wheel at
 * its container's size, fills both adapters and shows the score. Tapping the wheel while logged in
 * and while isClick is true runs getLuckData; onMallResult passes the stop angles to the wheel,
 * and its onBackPlace callback re-enables clicks and shows the prize. The prize, isreal, lotteyid
 * and remainscore fields carry the last draw from onMallResult to the dialogs and that callback,
 * and lottery is only assigned after a successful list load.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.IntegralDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.RemindDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.LotteryTurntable;
import com.obvador.tianyuan.view.PageIndicator;
import com.obvador.tianyuan.view.SwipeListView;
import com.obvador.tianyuan.view.UiPagerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Driven by the PageUMSingle callbacks it overrides: onBuild for setup, onFocus and onPause for
 * statistics, onClose for the result, and onMessage for reloads requested from elsewhere.
 */
public class IntegralMall extends PageUMSingle{
	
	/**
	 * Each dialog is created once in onBuild and reused; intDialog and addDialog share a class but
	 * play different roles.
	 */
	IntegralDialog intDialog = null ;     //中奖结果弹框
	IntegralDialog addDialog = null ;     //填写地址弹框
	RemindDialog  remindDialog = null ;
	ConfirmDialog  confirDialog = null ;   //需要登录时弹框
	LoadingDialog loadDialog = null ;      //加载动画
	
	FrameLayout lotteryFrame ;     //中奖转盘容器
	ImageView lotteryBg ;          //中奖转盘背景
	TextView inteScore ;           //我的积分
	ImageView loadImage ;          //加载动画
	TextView luckText ;            //中奖抽奖规则
	LinearLayout viewLayout ;      //转盘加主页内容ui容器
	
	UiPagerView pageView; 
	SwipeListView listView = null ;
	PageIndicator indicator ;
	LotteryTurntable lottery ;           //中奖转盘
	BannerAdapter bannerAdapter = null;
	IntegralAdapter inAdapter = null ;
	List<BannerObject> bannerlist = null ;
	List<IntegObject> datalist = null ;
	
	/**
	 * The draw fields below are only written when a draw succeeds with a lotterygoods object, so
	 * until the next success they keep the previous draw's values.
	 */
	String prize = "" ;       //中奖结果
	/**
	 * 1 means the prize needs a delivery address, which triggers the address prompts; 0 means the
	 * remaining score is applied directly when the wheel stops.
	 */
	int isreal = -1 ;         //是否需要填写收货地址
	int lotteyid = -1 ;       //中奖后奖品ID
	/**
	 * Written only by changeScore and read by toExchange; while it is still -1, every item with a
	 * non-negative price reports insufficient points.
	 */
	int myScore = -1 ;       //我的积分
	int remainscore = -1 ;     //中奖后剩余积分
	/**
	 * Cleared when a draw request starts and set again on failure, on a missing token, or when the
	 * wheel stops, so only one draw runs at a time.
	 */
	boolean isClick = true ;   //转盘点击控制
	
	@Override
	public void onBuild(){
		super.onBuild();
		setContentView( R.layout.integral_mall);
		intDialog = new IntegralDialog(this);
		addDialog = new IntegralDialog(this);
		remindDialog = new RemindDialog(this);
		confirDialog = new ConfirmDialog(this);
		loadDialog = new LoadingDialog(this);
		StatService.onEvent(getApplicationContext(), "click_integral", "eventLabel", 1);
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				close();
			}
		});
		lotteryFrame = (FrameLayout)findViewById(R.id.lotteryFrame);
		lotteryBg = (ImageView)findViewById(R.id.lotteryBg);
		viewLayout = (LinearLayout)findViewById(R.id.viewLayout);
		lotteryFrame.setOnClickListener(new FrameLayout.OnClickListener(){
			@Override
			public void onClick(View v){
				App app = (App)getApplication();
				// Without a token, a wheel tap opens the login page instead of drawing.
				if(app.getUserToken() == null){
					PageIntent intent = new PageIntent(IntegralMall.this,UsrLogin.class);
					startPagement(intent);
					return ;
				}
				if(isClick){
					isClick = false ;
					getLuckData();
					StatService.onEvent(getApplicationContext(), "click_luck", "eventLabel", 1);
				}
			}
		});
		
		confirDialog.setPositiveButton("登录",new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog) {
				PageIntent intent = new PageIntent(IntegralMall.this,UsrLogin.class);
				startPagement(intent);
				dialog.hide();
			}
        });
		
		// Closing the prize dialog chains to the address dialog for physical prizes, which warns
		// that closing it gives up the prize.
		intDialog.setDissmissButton(new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog){
				dialog.hide();
				if(isreal == 1){    //填写收货资料
					addDialog.setTitle("请填写收货信息");
					addDialog.setMessage("如您关闭视为您放弃\n领取资格！");
	        		addDialog.show();
				}
			}
        });
		intDialog.setPositiveButton("分享有惊喜",new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog) {
				// Shares through the inherited UMSharedInterface with the arguments passed as they
				// are.
				UMSharedInterface(8,-4);
				dialog.hide();
			}
        });
		addDialog.setPositiveButton("确认关闭", new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog) {
				dialog.hide();
			}
        });
		// The address page gets item 1 and the prize's lotteyid here, whereas a physical exchange
		// in onExchangeResult passes item 2 with jifenexid.
		addDialog.setNegativeButton("填写地址",new PageDialog.OnClickListener(){
			@Override
			public void onClick(PageDialog dialog) {
				PageIntent intent = new PageIntent(IntegralMall.this,ReceiveAddress.class);
				Bundle bundle = new Bundle();
				bundle.putInt("style", 2);
				bundle.putInt("item", 1);
				bundle.putInt("lotteyid", lotteyid);
				intent.setExtras(bundle);
				startPagement(intent);
			}
        });
		
		luckText = (TextView)findViewById(R.id.luckText);
		inteScore = (TextView)findViewById(R.id.inteScore);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		pageView = (UiPagerView)findViewById(R.id.pagerView);
		listView = (SwipeListView)findViewById(R.id.listView);
		indicator = (PageIndicator)findViewById(R.id.indicator);
		inteScore.setOnClickListener(new TextView.OnClickListener(){
			@Override
			public void onClick(View view) {
				PageIntent intent = new PageIntent(IntegralMall.this,MyIntegral.class);
				startPagement(intent);
			}
		});
		// The banner height is 8/25 of the screen width, multiplied before dividing so the integer
		// result is not truncated early; e.g. 1080 px gives 8640/25 = 345 px.
		int widhLength = getResources().getDisplayMetrics().widthPixels * 8/25 ;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,widhLength);
		pageView.setLayoutParams(params);
		// Keeps the page indicator in step with the pager's current page.
		pageView.setPositionListener(new UiPagerView.PositionListener(){
			@Override
			public void onPositionChange(int index) {
				indicator.setPageIndex(index);
			}
		});
		getIntegralData();   //获得 积分商城总数据
	}
	
	@Override
	public void onClose(){ 
		// Closing always reports RESULT_OK with no data.
		setResult(Activity.RESULT_OK,null);
	}
	
	@Override
	public void onFocus(){
		super.onFocus();
		StatService.onResume(getApplicationContext());
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(getApplicationContext());
	}
	
	@Override
	public void onMessage(int code){
		// Code 1 reloads the whole mall, for example after login or a change of score made
		// elsewhere.
		if(1 == code){
			getIntegralData();
		}
	}	
	
	/******************************* 抽奖系统 外部接口 **************************/
    public void getLuckData(){
    	loadDialog.show();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
	    
	    JSONObject params = new JSONObject();
		try{
			params.put("userid",user.getUserid());
			params.put("token",user.getUsrToken());
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://api.example/apisecond.php?c=Integral&a=lottery",params,new HttpRequest.ResultListener(){
			@Override
			public void onRightResult(final String date){	
				onMallResult(date);
			}
			@Override
			public void onErrorResult(final String errorMsg){
				onMallResult(null);
			}
		});
    }
    
    /**
     * Hides the loading dialog, then parses the response; any exception, including the one from
     * parsing a null date, lands in the catch, which picks the load-error text for null and the
     * parse-error text otherwise.
     */
    public void onMallResult(String date){
    	loadDialog.hide();
    	boolean success = false ;
    	String message = null ;
    	int error_code = -1 ;
    	int firstangle = -1 ;
    	int endangle = -1 ;
    	try{
    		JSONObject ja = new JSONObject(date);
    		String json = ja.getString("safejson");   
			json = SafeEncode.decodeZhaocai(json);

    		JSONObject js = new JSONObject(json);
    		success = RegHelper.getJSONBoolean(js, "success");
    		error_code = RegHelper.getJSONInt(js, "error_code");
    		message = RegHelper.getJSONString(js, "message");
    		// The draw fields are filled only when the server reports success and includes a
    		// lotterygoods object.
    		if(success && RegHelper.getJSONObjectText(js, "lotterygoods")){
    			remainscore = RegHelper.getJSONInt(js, "remainscore");
    			JSONObject item = js.getJSONObject("lotterygoods");
    			prize = RegHelper.getJSONString(item, "prize");
    			firstangle = RegHelper.getJSONInt(item, "firstangle");
    			endangle = RegHelper.getJSONInt(item, "endangle");
    			isreal = RegHelper.getJSONInt(item, "isreal");           //是否需要填写收获地址
    			lotteyid = RegHelper.getJSONInt(item, "lotteyid");       //奖品id 用来标记 领取地址所用
    		}
     	}catch(Exception e){
    		success = false;
        	if( date == null){
            	message = getResources().getString(R.string.load_exception);
            }else{
                message = getResources().getString(R.string.analytical_exception);
            }
    	}
    	// A failed draw makes the wheel clickable again at once; a successful one waits for the
    	// wheel's callback.
    	if( success == false){
    		isClick = true ;
    	}
    	if( success == true){
    		App app = (App)getApplication();
	    	if(app.getUserToken() == null){
	    		isClick = true ;
	    		confirDialog.setMessage("您还没有登录");
	    		confirDialog.show();
	    	}else{
	    		// Hands the server's angles to the wheel; the prize dialog is shown later from the
	    		// wheel's onBackPlace callback, not here.
	    		lottery.setStopPlace(firstangle,endangle);
	    	    lottery.setStopRoter(false);
	    	}
	    	if(isreal == 1){
	    		// This listener reads lotteyid when clicked, so it uses whichever draw is current
	    		// at that moment.
	    		intDialog.setNegativeButton("填写地址",new PageDialog.OnClickListener(){
	    			@Override
	    			public void onClick(PageDialog dialog) {
	    				PageIntent intent = new PageIntent(IntegralMall.this,ReceiveAddress.class);
	    				Bundle bundle = new Bundle();
	    				bundle.putInt("style", 2);
	    				bundle.putInt("item", 1);
	    				bundle.putInt("lotteyid", lotteyid);
	    				intent.setExtras(bundle);
	    				startPagement(intent);
	    			}
	            });
	    	}
    	}else if(error_code == 4){
    		remindDialog.setMessage(message);
    		remindDialog.show();
    	}else if(error_code == 1){
    		App app = (App)getApplication();
    		app.setUserToken(null);
    	}else if(error_code == 2){
    		doToast(message);
    	}
    }

    /************************* 获取商城中 转盘  banner  积分兑换列表等 信息列表 外部接口 ************************/
	public void getIntegralData(){
		// Starts the loading animation; onIntegralResult hides it and drops the drawable whatever
		// the outcome.
		AnimationDrawable animdraw = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(animdraw);
		animdraw.start();
		
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
	    
	    JSONObject params = new JSONObject();
		try{
			// Empty strings replace userid and token when logged out, so guests can still load the
			// mall.
			params.put("userid",user == null ? "" : user.getUserid());
			params.put("token",user == null ? "" : user.getUsrToken());
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://api.example/apisecond.php?c=Integral&a=integralList",params,new HttpRequest.ResultListener(){
			@Override
			public void onRightResult(final String date){	
				onIntegralResult(date);
			}
			@Override
			public void onErrorResult(final String errorMsg){
				onIntegralResult(null);
			}
		});
	}
	
	public void onIntegralResult(String date){
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		boolean success = false ;
		String message = null ;
		int erroe_code = -1 ;
		// Both lists are replaced on every call, and the adapters are later given the new
		// instances.
		datalist = new ArrayList<IntegObject>();
		bannerlist = new ArrayList<BannerObject>();
		String sweepsrules = "";
		String sweepsicon = "";
		int scores = -1 ;
    	try{
    		JSONObject jdata = new JSONObject(date);
    		String json = jdata.getString("safejson");   
			json = SafeEncode.decodeZhaocai(json);

    		JSONObject js = new JSONObject(json);
    		success = RegHelper.getJSONBoolean(js, "success");
    		erroe_code = RegHelper.getJSONInt(js, "error_code");
    		message = RegHelper.getJSONString(js, "message");
    		if(success && RegHelper.getJSONObjectText(js,"integralgoods")){
    			JSONObject object = js.getJSONObject("integralgoods");
    			sweepsrules = RegHelper.getJSONString(object, "sweepsrules");   //转盘下积分规则
    			sweepsicon = RegHelper.getJSONString(object, "sweepsicon");     //转盘背景地址
    			scores = RegHelper.getJSONInt(object, "totalscore") ;           //我的积分
    			String array = RegHelper.getJSONArrayText(object, "integralgoods");  //积分结构部分
    			JSONArray ar =new JSONArray(array);
    			IntegObject intObj = null ;
    			// itemObj is never assigned, so it serves as the null marker for an empty
    			// right-hand slot.
    			ItemObject itemObj = null ;    //奇数个商品时右侧留空
    			int vLength = ar.length();
    			// Packs items two per row: 5 items give rows [0,1], [2,3] and [4,null], three rows
    			// in all. Every row therefore holds exactly two slots.
    			for(int i =0; i < vLength ; i++){
    				JSONObject jitem = ar.getJSONObject(i);
    				// An even index starts a new row; if it is also the last item, the null slot
    				// is added and the row is stored at once.
    				if(i % 2== 0){
    					intObj = new IntegObject();
        				intObj.list.add(new ItemObject(RegHelper.getJSONInt(jitem, "id"),RegHelper.getJSONString(jitem, "title"),
    	    					RegHelper.getJSONInt(jitem, "type"),RegHelper.getJSONInt(jitem,"score"),
    	    					RegHelper.getJSONString(jitem,"icon"),RegHelper.getJSONInt(jitem,"status")));
        				if(i+1 == vLength){
        					intObj.list.add(itemObj);
        					datalist.add(intObj);
        				}
    				}else{
        				// An odd index completes the row started at i-1 and stores it.
        				intObj.list.add(new ItemObject(RegHelper.getJSONInt(jitem, "id"),RegHelper.getJSONString(jitem, "title"),
    							RegHelper.getJSONInt(jitem, "type"),RegHelper.getJSONInt(jitem,"score"),
    							RegHelper.getJSONString(jitem,"icon"),RegHelper.getJSONInt(jitem,"status")));
        				datalist.add(intObj);
    				}
    			}
    			/********* 获得顶部 banner  *****/
    			String Bvalue = RegHelper.getJSONArrayText(object, "bannerList");
    			JSONArray bar =new JSONArray(Bvalue);
    			int bLength = bar.length();
    			for(int j = 0 ; j < bLength ; j++){
    				JSONObject jobj = bar.getJSONObject(j);
    				bannerlist.add(new BannerObject(RegHelper.getJSONInt(jobj,"id"),RegHelper.getJSONString(jobj, "img"),RegHelper.getJSONString(jobj,"name"),RegHelper.getJSONString(jobj,"url")));
    			}
    		}
    	}catch(Exception e){
    		success = false;
        	if( date == null){
            	message = getResources().getString(R.string.load_exception);
            }else{
                message = getResources().getString(R.string.analytical_exception);
            }
    	}
    	if( success == true){
    		// Both the background and the wheel use the frame's measured width for width and
    		// height, so both are square.
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lotteryFrame.getMeasuredWidth(),lotteryFrame.getMeasuredWidth());
    		lotteryBg.setLayoutParams(params);
    		// The wheel is built here rather than in onBuild, so draws can only use it after the
    		// first successful load.
    		lottery = new LotteryTurntable(getActivity(),lotteryFrame.getMeasuredWidth());
    		lotteryFrame.addView(lottery,new FrameLayout.LayoutParams(lotteryFrame.getMeasuredWidth(),lotteryFrame.getMeasuredWidth()));
    		lottery.setCallBackListener(new LotteryTurntable.callBackLintener(){
    			@Override
    			public void onBackPlace(float angle){
    				isClick = true ;
    				// Only points prizes update the score here, from remainscore; physical prizes
    				// leave the shown score unchanged.
    				if(isreal == 0){   //虚拟货币，直接改变 剩余积分
    					changeScore(remainscore);
    				}
    				intDialog.setTitle("恭喜您获得了");
	        		intDialog.setMessage(prize);
	        		intDialog.show();
    			}
    		});
    		viewLayout.setVisibility(View.VISIBLE);	
    		ImagePool.getInstance().displayCloudImage(lotteryBg, sweepsicon);   //加载转盘背景图
    		changeScore(scores);           //改变我的积分
    		// The banner pager is hidden when the server sends no banners.
    		pageView.setVisibility(bannerlist.size() == 0 ? View.GONE : View.VISIBLE);
    		indicator.setPageCount(bannerlist.size());            //设置banner个数
    		// The adapters are created on the first load and only given new lists on later loads.
    		if(bannerAdapter == null){                           //设置 banner适配器
    			bannerAdapter = new BannerAdapter(getLayoutInflater(),bannerlist);
    			pageView.setAdapter(bannerAdapter);
    		}else{
    			bannerAdapter.update(bannerlist);
    		}
    		if(inAdapter == null){
    			inAdapter = new IntegralAdapter(getLayoutInflater(),datalist);
    			listView.setAdapter(inAdapter);
    		}else{
    			inAdapter.update(datalist);
    		} 
    		luckText.setText(sweepsrules);   //设置转盘下方文字规则 
        }else{
        	// On this endpoint, error code 2 means the login expired and clears the token; every
        	// other failure shows a toast.
        	if(erroe_code == 2){   //登陆失效 重新登陆
        		App app = (App)getApplication();
        		app.setUserToken(null);
        	}else{
        		doToast(message);
        	}
        }
	}
	
	/**
	 * Stores the score even when logged out and only hides the label, so toExchange still sees the
	 * value.
	 */
	private void changeScore(int scores){
		App app = (App)getApplication();
		inteScore.setVisibility(app.getUserToken() == null ? View.GONE : View.VISIBLE);
		myScore = scores ;
		// MessageFormat formats the int with locale grouping, e.g. 12345 becomes "12,345" in
		// locales that group with commas.
		inteScore.setText(MessageFormat.format("我的积分{0}",scores));
	}
	
	
    /************************************  根据积分类型  判断兑换方法  ***********************/
	private void toExchange(ItemObject obj){
		App app = (App)getApplication();
		if(app.getUserToken() != null){
			if(myScore >= obj.score){
				getIntegralExchange(obj);
				StatService.onEvent(getApplicationContext(), "click_exchange", "eventLabel", 1);
			}else{
				remindDialog.setMessage("积分不足，无法兑换");
    			remindDialog.show();
			}
		}else{
			confirDialog.setMessage("您还没有登录");
    		confirDialog.show();
		}
	}
	
	
    /************************* 积分兑换列表兑换东西  外部接口 ***********************************/
	public void getIntegralExchange(final ItemObject obj){
		loadDialog.show();
		App app = (App)getApplication();
		UserToken user = app.getUserToken();
	    
	    JSONObject params = new JSONObject();
		try{
			params.put("userid",user.getUserid());
			params.put("token",user.getUsrToken());
			params.put("id",obj.id);
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://api.example/apisecond.php?c=Integral&a=exchange",params,new HttpRequest.ResultListener(){
			@Override
			public void onRightResult(final String date){	
				onExchangeResult(date,obj);
			}
			@Override
			public void onErrorResult(final String errorMsg){
				onExchangeResult(null,obj);
			}
		});
	}
	
	/**
	 * On success the shown score becomes the server's remainscore before the type decides what
	 * follows.
	 */
	public void onExchangeResult(String date,ItemObject obj){
		loadDialog.hide();
		boolean success = false ;
		String message = null ;
		int error_code = -1 ;
		int scores = -1 ;
    	try{
    		JSONObject jdata = new JSONObject(date);
    		String json = jdata.getString("safejson");   
			json = SafeEncode.decodeZhaocai(json);

    		JSONObject js = new JSONObject(json);
    		success = RegHelper.getJSONBoolean(js, "success");
    		error_code = RegHelper.getJSONInt(js, "error_code");
    		message = RegHelper.getJSONString(js, "message");
    		if(success){
    			scores = RegHelper.getJSONInt(js, "remainscore");
    		}
    	}catch(Exception e){
    		success = false;
        	if( date == null){
            	message = getResources().getString(R.string.load_exception);
            }else{
                message = getResources().getString(R.string.analytical_exception);
            }
    	}
    	if( success == true){
    		changeScore(scores);
    		// Type 1 needs a delivery address and type 2 only a toast; any other type just updates
    		// the score.
    		if(obj.type == 1){   //实物
    			PageIntent intent = new PageIntent(IntegralMall.this,ReceiveAddress.class);
				Bundle bundle = new Bundle();
				bundle.putInt("style", 2);
				bundle.putInt("item", 2);
				bundle.putInt("jifenexid", obj.id);
				intent.setExtras(bundle);
				startPagement(intent);
    		}else if(obj.type == 2){   //虚拟
    			doToast("恭喜您，兑换成功");
    		}
    	}else{
        	// Error code 1 clears the token, 2 and 3 show the server message in a dialog, and
        	// other codes show nothing.
        	if(error_code == 1){   //token失效 重新登陆
        		App app = (App)getApplication();
        		app.setUserToken(null);
        	}else if(error_code == 2 || error_code == 3 ){
        		remindDialog.setMessage(message);
        		remindDialog.show();
        	}
        }
	}
	
	/******************** 商城  banner  适配器 ****************************************/
	private class BannerObject{
		final int id ;
		final String img ;
		final String name ;	
		final String url;
		public BannerObject(int id, String img, String name,String url){
			this.id = id;
			this.img = img ;
			this.name = name ;
			this.url =url ;
		}
	}
	
	/**
	 * Only getCount and getView carry data; getItem always returns null and getItemId always
	 * returns 0.
	 */
	private class BannerAdapter extends BaseAdapter{
		LayoutInflater inflater ;
		List<BannerObject> datalist ;
		public BannerAdapter(LayoutInflater inflater,List<BannerObject> datalist){
			this.inflater = inflater ;
			this.datalist = datalist ;
		}
		public void update(List<BannerObject> array){
			datalist = array ;
			notifyDataSetChanged();
		}
		@Override
		public int getCount(){
			return datalist.size();
		}
		@Override
		public Object getItem(int i){
			return null;
		}
		@Override
		public long getItemId(int i){
			return 0;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewgroup){
			// Recycled views get their image and click listener rebound on every call, so a tap
			// always opens the banner now shown.
			if(view == null){
				view = inflater.inflate(R.layout.item_forumbanner, null);
			}
			final BannerObject data = datalist.get(i);
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			ImagePool.getInstance().displayCloudImage(imageView,data.img);
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					PageIntent intent = new PageIntent(IntegralMall.this,WebViewPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", data.name);
					bundle.putString("url",data.url);
					bundle.putInt("id",data.id);
					bundle.putBoolean("isShare",true);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			});
			return view ; 
		}
	}
	
	/**************************  积分兑换列表 适配器*************************************/
	private class IntegObject{
		List<ItemObject> list = new ArrayList<ItemObject>();
		public IntegObject(){
		
		}
	}
	
	/**
	 * Immutable data for one exchangeable item; toExchange compares score against myScore, and
	 * onExchangeResult branches on type.
	 */
	private class ItemObject{
		final int id ;
		final String title ;
		final int type ;
		final int score ;
		final String icon ;
		final int status ;
		public ItemObject(int id,String title,int type,int score,String icon,int status){
			this.id = id ;
			this.title = title ;
			this.type = type ;
			this.score = score ;
			this.icon = icon ;
			this.status = status ;
		}
	}
	/**
	 * Each list position is a pair of items; getItemId returns the position itself.
	 */
	private class IntegralAdapter extends BaseAdapter{
		LayoutInflater inflater ;
		List<IntegObject> datalist ;
		public IntegralAdapter(LayoutInflater inflater ,List<IntegObject> datalist){
			this.inflater = inflater ;
			this.datalist = datalist ;
		}
		public void update(List<IntegObject> array){
			datalist = array ;
			notifyDataSetChanged();
		}
		@Override
		public int getCount(){
			return datalist.size();
		}
		@Override
		public Object getItem(int i){
			return datalist.get(i);
		}
		@Override
		public long getItemId(int i){
			return i;
		}
		@Override
		public View getView(int i,View view,ViewGroup viewgroup){
			if(view == null){
				view = inflater.inflate(R.layout.item_integral_mal, null);
			}
			LinearLayout itemLayoutL  = (LinearLayout)view.findViewById(R.id.itemLayoutL);
			ImageView imagePicL = (ImageView)view.findViewById(R.id.imagePicL);
			TextView nameTitleL = (TextView)view.findViewById(R.id.nameTitleL);
			TextView standardL = (TextView)view.findViewById(R.id.standardL);
			TextView grtNowL = (TextView)view.findViewById(R.id.grtNowL);
			
			LinearLayout itemLayoutR = (LinearLayout)view.findViewById(R.id.itemLayoutR);
			ImageView imagePicR = (ImageView)view.findViewById(R.id.imagePicR);
			TextView nameTitleR = (TextView)view.findViewById(R.id.nameTitleR);
			TextView standardR = (TextView)view.findViewById(R.id.standardR);
			TextView grtNowR = (TextView)view.findViewById(R.id.grtNowR);
			
			// Each image is 35/72 of the screen width and 60/73 of that tall; e.g. 1080 px gives
			// 525 by 31500/73 = 431 px.
			int widthPixel = getResources().getDisplayMetrics().widthPixels * 35/72 ;
			LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(widthPixel,widthPixel*60/73);
			imagePicL.setLayoutParams(paramsL); 
			LinearLayout.LayoutParams paramsR = new LinearLayout.LayoutParams(widthPixel,widthPixel*60/73);
			imagePicR.setLayoutParams(paramsR);
			IntegObject intObj = datalist.get(i);
			
			final ItemObject leftObject = intObj.list.get(0); 
			ImagePool.getInstance().displayCloudImage(imagePicL,leftObject.icon);
			nameTitleL.setText(leftObject.title);
			standardL.setText(MessageFormat.format("{0}积分",leftObject.score));
			// The parser always adds a second slot, so get(1) exists and only needs the null
			// check.
			final ItemObject rightObject = intObj.list.get(1); 
			if(rightObject != null){
				itemLayoutR.setVisibility(View.VISIBLE); 
				ImagePool.getInstance().displayCloudImage(imagePicR,rightObject.icon);
				nameTitleR.setText(rightObject.title);
				standardR.setText(MessageFormat.format("{0}积分",rightObject.score));
				
			}else{
				// INVISIBLE rather than GONE keeps the empty slot's space, so the left item keeps
				// its width.
				itemLayoutR.setVisibility(View.INVISIBLE);
				itemLayoutR.setClickable(false);
			}
			grtNowL.setOnClickListener(new Button.OnClickListener(){
	    		 @Override
	    		 public void onClick(View v){
	    			 toExchange(leftObject);
	    		 }
	    	}); 
			// A recycled row may keep this listener, so the handler checks for the empty slot
			// itself.
			grtNowR.setOnClickListener(new Button.OnClickListener(){
	    		 @Override
	    		 public void onClick(View v){
	    			 if(rightObject != null){
	    				 toExchange(rightObject);
	    			 }
	    		 }
	    	}); 
			return view ;
		}
	}
}
