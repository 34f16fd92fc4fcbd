/*
 * Shows paged reviews for one product, with a header giving the total count and an average star
 * rating. getEvaluation posts the goods id and page number; the first load and pull-to-refresh ask
 * for page 1, and load-more asks for the page after curr_page. Each request cancels the previous
 * one and tags its callback with the requested page. onVegetableEvaluationResult ignores any reply
 * whose page no longer matches load_page. Accepted rows are appended to datalists, and the list is
 * cleared first when page 1 arrives. The star row views are held in the shared scoreViews field:
 * initScoreEvent fills it and setScoreSelect lights it, for the header and for each list row in
 * turn.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @描述：商品评论列表界面
 */

public class EvaluationList extends PageSingle implements FreshLayout.RefreshOrLoadListener{

	final int REQUEST_LOGIN = 1;
	/**
	 * Paging starts at 1. PAGE_SIZE is sent as list_row and is also compared with each page's row
	 * count to detect the last page.
	 */
	final int PAGE_FROM = 1;
	final int PAGE_SIZE = 10; //10条数据

	int goods_id;
	String goods_name;
	String goods_img_path;
	
	FrameLayout noMessage;
	ListView listview;
	EvaluListAdapter adapter;
	List<Evaluations> datalists;
	FreshLayout freshLayout;
	ImageView loadImage;
	/**
	 * Lock held while the running request is cancelled, replaced and load_page is updated, so
	 * those three steps stay together.
	 */
	Object syncObjec;
	HttpSubtask mRequest;
	
	View headerView;
	TextView evalu_Number;
	View[] scoreViews;
		
	/**
	 * curr_page is the last page that loaded successfully, and load_page is the page most recently
	 * requested.
	 */
	int curr_page = 0;
	int load_page = 0;

	
	@Override
	public void onBuild() {
		setContentView(R.layout.evaluation_list);
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		goods_id =  getExtras().getInt("id");
		goods_name = getExtras().getString("goods_name");
		goods_img_path = getExtras().getString("goods_img_path");
		
		syncObjec = new Object();
		datalists = new ArrayList<Evaluations>();
		
		noMessage = (FrameLayout) findViewById(R.id.noMessage);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
		freshLayout.setRefreshOrLoadListener(this);
		listview = (ListView) findViewById(R.id.listview);
		
		getEvaluation(true);
	}
	
	
	/**
	 * 初始化评分控件
	 * 
	 * @param view
	 * @param resid
	 */
	public void initScoreEvent(View view,int... resid) {
		// Replaces the shared scoreViews field, so setScoreSelect lights whichever star row was
		// initialised last; each init must come right before its set.
		scoreViews = new View[resid.length];
		for (int i = 0, c = scoreViews.length; i < c; i++) {
			scoreViews[i] = view.findViewById(resid[i]);
		}
	}
	
	/**
	 * 设置评分状态
	 * 
	 * @param selectStar
	 */
	public void setScoreSelect(int selectStar) {
		for (int i = 0, c = scoreViews.length; i < c; i++) {
			// Star i is lit when i+1 <= selectStar; a value of 4 lights the first four stars and
			// -1 lights none.
			scoreViews[i].setSelected(i + 1 <= selectStar);
		}
	}
	
	@Override
	public void onRefresh() {
		getEvaluation(true);
	}

	@Override
	public void onGetmore() {
		getEvaluation(false);
	}
	
	private void showHeaderView(String num,int dian) {
		// The header is inflated and added to the list once; later calls only update its count
		// text and stars.
		if(headerView == null){
			headerView = getLayoutInflater().inflate(R.layout.ui_header_evaluationlist, null);
			//评价总数
			evalu_Number = (TextView)headerView.findViewById(R.id.evalu_Number);
			initScoreEvent(headerView, R.id.evalu_Img1, R.id.evalu_Img2, R.id.evalu_Img3, R.id.evalu_Img4, R.id.evalu_Img5);
			listview.addHeaderView(headerView);  //添加头
		}
		evalu_Number.setText(MessageFormat.format("全部评价（{0}）", num));
		setScoreSelect(dian);
		
	}
	
	//是否是第一次进来了。。
		boolean isFrist = true;
		private void getEvaluation(boolean isRefresh) {
			// The full-screen animation is shown only until the first reply arrives; later loads
			// do not show it.
			if(isFrist){
				AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
				loadImage.setVisibility(View.VISIBLE);
				loadImage.setImageDrawable(drawable);
				drawable.start();
			}
			
			synchronized (syncObjec) {
				if(mRequest!=null){
					// Cancelling the request still running keeps only the newest one in flight.
					mRequest.cancle();
				}
				// Refresh asks for page 1; load-more after curr_page 2 asks for page 3.
				load_page = isRefresh ? PAGE_FROM : (curr_page+1);
				
				JSONObject sendObject = new JSONObject();
				try {
					sendObject.put("goods_id", goods_id);
					sendObject.put("p", load_page);
					sendObject.put("list_row", PAGE_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so each callback reports the page it asked for, which
				// the result handler compares with load_page.
				final int taskid = load_page; 
				mRequest = HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Shop&a=goods_review", sendObject, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String data) {
						onVegetableEvaluationResult(data,taskid);
					}
					@Override
					public void onErrorResult(String msg) {
						onVegetableEvaluationResult(null,taskid);
					}
				});
			}
		}
		
		private void onVegetableEvaluationResult(String data,int taskid){
			isFrist = false;
			loadImage.setImageDrawable(null);
			loadImage.setVisibility(View.GONE);
			// A reply for a page other than the latest one requested is dropped, although the
			// loading image above is still hidden.
			if(taskid==load_page){
				int error_code = -1;
				int datasize = 0;
				boolean success = false;
				String message = "";
				String review_num = "";
				int review_star = -1;
				
				try {
					JSONObject json = new JSONObject(data);
					String safejson = json.getString("safejson");
					safejson = SafeEncode.decodeZhaocai(safejson);
					
					json = new JSONObject(safejson);
					success = json.getBoolean("success");
					error_code = json.getInt("error_code");
					// When success is true but the check on "data" fails, no rows are read and
					// datasize stays 0.
					if(success && RegHelper.getJSONObjectText(json, "data")){
						json = json.getJSONObject("data");
						review_num = json.getString("review_num");
						review_star = json.getInt("review_star");
						String review_list = RegHelper.getJSONArrayText(json, "review_list");
						JSONArray datas = new JSONArray(review_list);
						datasize= datas.length();
						//刷新时先清空旧数据
						if (taskid == PAGE_FROM) {
							datalists.clear();
						}
						for (int i = 0; i < datasize; i++) {
							JSONObject doc = datas.getJSONObject(i);
							/**
					                    id, uid, goods_id, phone, start, review_content, reply_content, retime, nickname, user_icon
							 */
							datalists.add(new Evaluations( doc.getString("id"), 
									doc.getString("uid"),
									doc.getString("goods_id"), 
				    				doc.getString("phone"),
				    				doc.getString("start"),
				    				doc.getString("review_content"),
				    				doc.getString("reply_content"),
				    				doc.getString("retime"),
				    				doc.getString("nickname"),
				    				doc.getString("user_icon")));
						}
					}
					
				} catch (Exception e) {
					if (data == null) {
						message = getResources().getString(R.string.load_exception);
					} else {
						message = getResources().getString(R.string.analytical_exception);
					}
					success = false;
				}
				
				freshLayout.noticeRefreshDone(success);
				freshLayout.noticeGetmoreDone(success);
				// A page shorter than PAGE_SIZE marks the list as fully loaded; 7 rows against 10
				// ends paging. A successful reply with zero rows also ends it.
				freshLayout.noticeDataAllLoad(success && datasize < PAGE_SIZE);
				noMessage.setVisibility(datalists.size() == 0 ? View.VISIBLE : View.GONE);
				
				if (success) {
					// The header count and stars are set only when the adapter is first created;
					// later replies only swap the row data.
					if(adapter==null){
						showHeaderView(review_num, review_star);
						adapter = new EvaluListAdapter(getLayoutInflater(), datalists);
						listview.setAdapter(adapter);
					}else{
						adapter.update(datalists);
					}
					// The page counter advances only on success, so a failed load-more asks for
					// the same page again.
					curr_page = load_page;
				} else {
					if (error_code == 2) {
						App app = (App)getApplication();
						app.setUserToken(null);
						PageIntent intent = new PageIntent(this, UsrLogin.class);
						startPagementForResult(intent,REQUEST_LOGIN);
					}
					doToast(message);
				}
			}
		}
		
	@Override
	public void onPagementResult(int id, int resultCode, Bundle data) {
		if (id == REQUEST_LOGIN && resultCode == -1) {
			getEvaluation(true);
		}
	}
	
	class EvaluListAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<Evaluations> datalist;

		public EvaluListAdapter(LayoutInflater inflater,List<Evaluations> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		/**
		 * Replaces the held list reference and redraws; callers pass datalists, the same list the
		 * page appends to.
		 */
		public void update(List<Evaluations> datalist){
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_evalulist, null);
			}
			Evaluations objecst = datalist.get(position);

			ImageView evalu_Icn = (ImageView) convertView.findViewById(R.id.evalu_Icn); //用户的图片
			TextView evalu_Name = (TextView) convertView.findViewById(R.id.evalu_Name); //用户的昵称
			TextView evalu_Time = (TextView) convertView.findViewById(R.id.evalu_Time);  //评价的时间
			TextView evalu_content = (TextView) convertView.findViewById(R.id.evalu_content);  //评价的文字内容
			
			/**
			 * 评分控件事件
			 */
			initScoreEvent(convertView, R.id.evalu_Image1, R.id.evalu_Image2, R.id.evalu_Image3, R.id.evalu_Image4, R.id.evalu_Image5);
			
			ImagePool.getInstance().displayCloudImage(evalu_Icn,objecst.user_icon);
			evalu_Name.setText(objecst.nickname);
			evalu_Time.setText(objecst.retime);
			evalu_content.setText(objecst.review_content);
			// The star count arrives as a string and is parsed to an int before the stars are lit.
			setScoreSelect(Integer.parseInt(objecst.start));
			
			return convertView;
		}
	}
	
	/**
	 * 评论实体
	 */
	class Evaluations{

		/**
     * id
     */
    String id;

    /**
     * 用户uid
     */
    String uid;

    /**
     * 商品（服务）ID
     */
    String goods_id;

    /**
     * 用户手机电话
     */
    String phone;

    /**
     * 评论星级
     */
    String start;

    /**
     * 评论内容
     */
    String review_content;

    /**
     * 商家回复
     */
    String reply_content;

    /**
     * 评论时间
     */
    String retime;

    /**
     * 用户的昵称
     */
    String nickname;

    /**
     * 用户图片地址
     */
    String user_icon;

		public Evaluations(String id, String uid, String goods_id, String phone, String start, String review_content, String reply_content, String retime, String nickname, String user_icon) {
        super();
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
}
