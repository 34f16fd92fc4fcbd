/*
 * Shows the details of one planting plan, chosen by the planid extra. onBuild wires the views and
 * buttons, then getFruitDefaultData shows a loading animation and posts the user's id, token and
 * planid. The reply arrives in onFruitDefaultResult. It fills imagelist and toolslist and then
 * does one of three things: it fills the stat labels, image pager and tool buttons; on error code
 * 2 it clears the token and opens the login page; otherwise it toasts the message. Each tool
 * button carries its ToolsObject as a tag, so showAnimation can match a cached tool asset and open
 * ToolsDialog. Results from the video and login pages come back through onPagementResult, which
 * either closes this page or reloads it.
 */
package com.obvador.tianyuan.pages;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.ToolsDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.object.ToolAsset;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.ScrollLayout;
import com.obvador.tianyuan.view.ToolGroup;
import com.obvador.tianyuan.view.UiPagerView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the pager's position listener so that pageIndex follows the visible image.
 */
public class FruitDetails extends PageSingle implements UiPagerView.PositionListener, AdapterView.OnItemClickListener {
	
	/**
	 * Request codes told apart in onPagementResult: 1 for the video page, 2 for the login page.
	 */
	final int REQUEST_VIDEO_CODE=1;
	final int REQUEST_LOGIN=2;
	
	TextView pageTitle;	
	ScrollLayout frameLayout;
	
	int planid;
	String title;
	/**
	 * URL handed to the operation-instructions page; it is set only by a successful detail
	 * response, so it holds null until one arrives.
	 */
	String howtowork;
	
	UiPagerView pageview;
	TextView pageIndex;
	ImageView videoImage;
	
	ImageView loadImage;
	
	TextView growArea;
	TextView growCount;
	TextView buyTime;
	TextView harvest;
	
	TextView rewardText;
	ToolGroup toolGroup;
		
	List<ImageObject> imagelist;
	List<ToolsObject> toolslist;
	
	Html5Adapter htmlAdapter;
	ImageAdapter imageAdapter;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.fruit_details);
		
		// planid is sent with the detail request and passed on to the video page; title only fills
		// the header.
		planid=getExtras().getInt("planid");
		title=getExtras().getString("title");
		
		Button closeBttn = (Button)findViewById( R.id.closeBttn );
		closeBttn.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				close();
			}
		});
			
		pageTitle=(TextView)findViewById(R.id.pageTitle);
		pageTitle.setText(title);
		frameLayout=(ScrollLayout)findViewById(R.id.frameLayout);
		
		pageview=(UiPagerView)findViewById(R.id.pageview);
		pageIndex=(TextView)findViewById(R.id.pageIndex);
	
		videoImage=(ImageView)findViewById(R.id.videoImage);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
		growArea=(TextView)findViewById(R.id.growArea);
		growCount=(TextView)findViewById(R.id.growCount);
		buyTime=(TextView)findViewById(R.id.buyTime);
		harvest=(TextView)findViewById(R.id.harvest);
		
		rewardText=(TextView)findViewById(R.id.rewardText);
		toolGroup=(ToolGroup)findViewById(R.id.toolGroup);
		
		// The pager is sized to a 4:3 box across the full screen width, e.g. 1080 px wide gives
		// 810 px high.
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		int pwidth=metrics.widthPixels;
		int pheight=(int)(pwidth*0.75f);
		
		FrameLayout.LayoutParams pparams=new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,pheight);
		
		pageview.setPositionListener(this);
		pageview.setLayoutParams(pparams);
		
		
		// The video thumbnail and the watch button both open the same video page.
		videoImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickToVideo();
			}
		});
		
		
		Button watchBttn=(Button)findViewById(R.id.watchBttn);
		watchBttn.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				clickToVideo();
			}
		});
		
		Button operationBttn=(Button)findViewById(R.id.operationBttn);
		
		operationBttn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {//跳转到操作页
				// Opens WebViewPage on howtowork with sharing turned off.
				PageIntent intent=new PageIntent(FruitDetails.this,
						WebViewPage.class);
				Bundle bundle=new Bundle();
				bundle.putString("title", "操作说明");
				bundle.putString("url", howtowork);
				bundle.putBoolean("isShare", false);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});				

		// Runs last, once every view field that the response fills has been looked up.
		getFruitDefaultData();//获取数据
	}
	
	/**
	 * Opens VideoPage on page 1 for this plan and waits for its result; a result code of -1 under
	 * REQUEST_VIDEO_CODE makes onPagementResult close this page as well.
	 */
	private void clickToVideo(){
		PageIntent intent=new PageIntent(FruitDetails.this,
				VideoPage.class);
		Bundle bundle=new Bundle();
		bundle.putInt("page", 1);
		bundle.putInt("planid", planid);
		intent.setExtras(bundle);
		startPagementForResult(intent, REQUEST_VIDEO_CODE);
	}

	/**
	 * Builds one tool_template view per toolslist entry, in list order, tags each with its
	 * ToolsObject, wires its click to showAnimation and hands them all to toolGroup. Tool pictures
	 * are requested only after installChild, in a second pass that pairs toolslist and viewlist by
	 * index. It needs toolslist filled first; an empty list gives toolGroup an empty view list.
	 */
	public void installTools(){
		LayoutInflater inflater=getLayoutInflater();
		
		List<View> viewlist=new ArrayList<View>();
		
		int count=toolslist.size();
		
		for(int index=0;index<count;index++){
			ToolsObject obj=toolslist.get(index);
			View view=inflater.inflate(R.layout.tool_template,null);
		
			TextView title=(TextView)view.findViewById(R.id.title);
			title.setText(obj.thename);
		
			viewlist.add(view);
			// The tag is the only link from a clicked view back to its tool data; showAnimation
			// reads it.
			view.setTag(obj);
		}

		for(View item:viewlist){
			item.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAnimation(v);
				}
			});
		}
		
		toolGroup.installChild(viewlist);
		
		for(int index=0;index<count;index++){
			ToolsObject obj=toolslist.get(index);
			View view=viewlist.get(index);
			
			ImageView image=(ImageView)view.findViewById(R.id.image);
			
			ImagePool.getInstance().displayCloudImage(image,obj.pic);
		}
	}
	
	/**
	 * Searches the application's cached tool assets for one whose kindid, lower-cased, equals "t"
	 * followed by the tool's kindid. For kindid 7 that is "t7", so an asset "T7" also matches, and
	 * the first match wins. If there is no asset list, no match, or the asset's zip is not on
	 * disk, a short toast says the animation resource has not finished downloading. Otherwise a
	 * ToolsDialog opens with that asset.
	 */
	public void showAnimation(View view) {
		ToolsObject obj=(ToolsObject)view.getTag();
		String assetId="t"+obj.kindid;	
		App app= (App) getApplication();
		List<ToolAsset> toolist=app.getToolAssets();
		if(toolist!=null){
			ToolAsset useAsset=null;
			for(ToolAsset asset:toolist){
				if(asset.kindid.toLowerCase(Locale.US).equals(assetId)){
					useAsset=asset;
					break;
				}
			}
			//开始启用动画
			if(useAsset==null){
				Toast.makeText(
						getApplicationContext(), 
						"动画资源还没下载完", 
						Toast.LENGTH_SHORT ).show();
				return;
			}			
			// An asset can be listed while its zip is still absent, so the file itself is checked
			// before the dialog opens.
			final File file=new File(useAsset.zippath);
			boolean exists=file.exists();
			if(!exists){
				Toast.makeText(
						getApplicationContext(), 
						"动画资源还没下载完", 
						Toast.LENGTH_SHORT ).show();
				return;
			}		
			final ToolsDialog dialog=new ToolsDialog(this,useAsset);
			dialog.show();
		}else{
			Toast.makeText(
					getApplicationContext(), 
					"动画资源还没下载完", 
					Toast.LENGTH_SHORT ).show();
		}
	}
	
	@Override
	public void onPositionChange(int position) {
		StringBuilder builder=new StringBuilder();
		builder.append("<");
		builder.append(position+1);
		builder.append("/");
		builder.append(imagelist.size());
		builder.append(">");
		pageIndex.setText(builder);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}

	/**
	 * Starts the looping loading animation and posts a JSON body with Userid, token and planid;
	 * with no signed-in user, Userid and token are both sent as empty strings. Both callbacks end
	 * in onFruitDefaultResult, the error one passing null, which is how that method tells a load
	 * failure from a parse failure.
	 */
	private void getFruitDefaultData(){
		Resources res=getResources();
		AnimationDrawable ad=(AnimationDrawable)res.getDrawable(R.drawable.ui_loading);
		
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(ad);
		ad.start();
		
		String url="https://www.farmapp.example/apisecond.php?c=farm&a=detail";
		JSONObject object=new JSONObject();
		
		App app= (App) getApplication();
		UserToken user=app.getUserToken();
		
		try {
			object.put("Userid", (user==null?"":user.getUserid()));	
			object.put("token", (user==null?"":user.getUsrToken()));
			object.put("planid", planid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		HttpRequest request=HttpRequest.getInstance();
		request.executePost(url,object,new HttpRequest.ResultListener(){
			@Override
			public void onRightResult(String text) {
				onFruitDefaultResult(text);
			}

			@Override
			public void onErrorResult(String exception) {
				onFruitDefaultResult(null);

			}});
	}
	
	/**
	 * Hides the loader, then parses the response. The outer object's safejson string goes through
	 * SafeEncode.decodeZhaocai, and the result is parsed as the payload, whose success, error_code
	 * and message are always read. The plan fields and the imglist and toollist arrays are read
	 * only when success is true. Any exception along the way forces success to false, so the
	 * detail frame stays hidden and control falls to the error branches.
	 */
	private void onFruitDefaultResult(String text){		
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		boolean success=false;
		// Stays -1 when parsing fails before error_code is read, so such failures never take the
		// re-login path.
		int error_code=-1;		
		String plantarea="";
		String plantaccount="";
		String buytime="";
		String getintime="";	
		String toolexplain="";
		String message="";
		
		// New lists on every response, so a reload never piles entries onto those of an earlier
		// one.
		imagelist=new ArrayList<ImageObject>();
		toolslist=new ArrayList<ToolsObject>();

		try {		
			JSONObject json=new JSONObject(text);
			String safejson=json.getString("safejson");

			safejson=SafeEncode.decodeZhaocai(safejson);

			JSONObject object=new JSONObject(safejson);
			success=object.getBoolean("success");
			error_code=object.getInt("error_code");
			message=object.getString("message");
			//数据加载成功后
			if(success){				
				plantarea=object.getString("plantarea");
				plantaccount=object.getString("plantaccount");
				buytime=object.getString("buytime");
				getintime=object.getString("getintime");				
				howtowork=object.getString("howtowork");
				toolexplain=object.getString("toolexplain");
				
				// Arrays are read through RegHelper.getJSONArrayText and re-parsed. Each entry
				// must carry every listed field, because a missing one throws and fails the whole
				// load.
				String values=RegHelper.getJSONArrayText(object,"imglist");
				JSONArray array=new JSONArray(values);
				int length=array.length();
				for(int i=0;i<length;i++){
					JSONObject item=array.getJSONObject(i);
					imagelist.add(new ImageObject(
							item.getInt("id"),		item.getInt("seedplanid"),
							item.getString("smallpicurl"),	item.getString("bigpicurl"),
							item.getString("title"),		item.getString("content")
							));
				}

				values=RegHelper.getJSONArrayText(object,"toollist");
				array=new JSONArray(values);
				length=array.length();
			
				for(int i=0;i<length;i++){
					JSONObject item=array.getJSONObject(i);
					toolslist.add(new ToolsObject(
							item.getInt("kindid"),
							item.getString("thename"),
							item.getString("pic")));
				}				
			}			
		} catch (Exception e) {
			//加载异常
			if(text==null){
				message= getResources().getString(R.string.load_exception);
			}else{//解析异常
				message= getResources().getString(R.string.analytical_exception);
			}
			success=false;
		}
		
		frameLayout.setVisibility((success)?View.VISIBLE:View.GONE);

		if(success){//安装工具
			installTools();
			
			// Each value is dropped into a fixed label, e.g. a plantarea of 120 shows after the
			// area label as 120㎡.
			growArea.setText(MessageFormat.format("种植面积:{0}㎡",plantarea));
			growCount.setText(MessageFormat.format("预计产量:{0}kg",plantaccount));
		
			buyTime.setText(MessageFormat.format("购买时间:{0}",buytime));
			harvest.setText(MessageFormat.format("收获日期:{0}",getintime));
		
			rewardText.setText(MessageFormat.format("（{0}）",toolexplain));
		
			imageAdapter =new ImageAdapter(getLayoutInflater(),imagelist);
			pageview.setAdapter(imageAdapter);
		}else if(error_code==2){
			App app=(App)getApplication();
			app.setUserToken(null);
			
			PageIntent intent=new PageIntent(FruitDetails.this,
					UsrLogin.class);
			startPagementForResult(intent,REQUEST_LOGIN);
		}else{
			doToast(message);
		}		
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {	
		if(requestCode==REQUEST_VIDEO_CODE&&resultCode==-1){
			close();
		}
		if(requestCode==REQUEST_LOGIN&&resultCode==-1){
			App app=(App)getApplication();
			UserToken usrToken=app.getUserToken();
			if(usrToken!=null){
				getFruitDefaultData();
			}
		}
	}
	
	/**
	 * Lists NoeledgeObject titles in item_fruithtml5 rows, refilling a recycled row when one is
	 * given.
	 */
	class Html5Adapter extends BaseAdapter{
		LayoutInflater inflater;
		List<NoeledgeObject> datalist;
		
		public Html5Adapter(LayoutInflater inflater,
				List<NoeledgeObject> datalist){
			this.inflater=inflater;
			this.datalist=datalist;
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
			if(convertView==null) 
				convertView=inflater.inflate(R.layout.item_fruithtml5,null);
			TextView title=(TextView)convertView.findViewById(R.id.title);
			title.setText(datalist.get(position).title);
			return convertView;
		}
	}
	
	/**
	 * Feeds the pager one item_fruitpage view per ImageObject, showing the small picture with the
	 * entry's title and content; a recycled view is refilled instead of inflated again.
	 */
	class ImageAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<ImageObject> datalist;
		
		public ImageAdapter(LayoutInflater inflater,List<ImageObject> datalist){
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
			if(convertView==null) 
				convertView=inflater.inflate(R.layout.item_fruitpage,null);
			ImageObject obj=datalist.get(position);
			
			ImageView image=(ImageView)convertView.findViewById(R.id.image);
			TextView state=(TextView)convertView.findViewById(R.id.state);
			TextView brief=(TextView)convertView.findViewById(R.id.brief);
			
			ImagePool.getInstance().displayCloudImage(image,obj.smallpicurl);
			state.setText(obj.title);
			brief.setText(obj.content);
			return convertView;
		}
	}
	
	/**
	 * One toollist entry: kindid picks the animation asset, thename labels the button and pic is
	 * its picture.
	 */
	class ToolsObject{
		final int kindid;
		final String thename;
		final String pic;
		
		public ToolsObject(int kindid,
				String thename,String pic){
			this.kindid=kindid;
			this.thename=thename;
			this.pic=pic;
		}
		
	}
	
	/**
	 * One imglist entry; the adapter shows smallpicurl, title and content.
	 */
	class ImageObject{
		final int id;
		final int seedplanid;
		final String smallpicurl;
		final String bigpicurl;
		final String title;
		final String content;
		
		public ImageObject(int id,int seedplanid,
				String smallpicurl,String bigpicurl,
				String title,String content){
			this.id				=	id;
			this.seedplanid		=	seedplanid;
			this.smallpicurl	=	smallpicurl;
			this.bigpicurl		=	bigpicurl;
			
			this.title			=	title;
			this.content		=	content;			
		}
	}
	
	/**
	 * Row data for Html5Adapter, which shows only the title.
	 */
	class NoeledgeObject{
		int id;
		String title;
		String gotoaddress;
		
		int planid;
		String content;
		
		public NoeledgeObject(int id,String title,String 
				gotoaddress,int planid,String content){
			this.id=id;
			this.title=title;
			
			this.gotoaddress=gotoaddress;
			
			this.planid=planid;
			this.content=content;
		}
	}
}
