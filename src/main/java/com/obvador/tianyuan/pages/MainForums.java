/*
 * Shows a paged, pull-to-refresh list of forum posts, and opens a post's detail page or the
 * publish page when tapped. getForumsData sends a request for one page and cancels any request
 * still pending. The HTTP callback passes the reply to onForumsResult while holding the shared
 * lock syncObjec. onForumsResult decodes the wrapped JSON, replaces or extends forumslist, tells
 * FreshLayout how the refresh or load-more ended, and feeds ForumsAdapter. If the detail or
 * publish page returns with an "update" flag, the list reloads from page 1.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.FreshLayout;
import com.obvador.tianyuan.view.ViewImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区帖子列表页
 */
public class MainForums extends PageSingle implements AdapterView.OnItemClickListener, FreshLayout.RefreshOrLoadListener {

	/**
	 * Used for both the publish page and the detail page, so an update reported by either one
	 * reloads the list.
	 */
	private static final int REQUEST_NEW_WORD = 2;
	
	FreshLayout freshLayout;
	ListView listview;
	HttpSubtask mRequest;
	
	/**
	 * Lock held both while a request is issued and while its reply is handled, so mRequest and
	 * load_page do not change in the middle of handling a reply.
	 */
	Object syncObjec;
	
	final int PAGE_FROM = 1;
	/**
	 * Sent as countperpage; a reply with fewer items than this marks the end of the data.
	 */
	final int PAGE_SIZE = 5;
	/**
	 * curr_page is the last page that loaded successfully (0 before any); load_page is the page of
	 * the latest request, and replies tagged with any other page are ignored.
	 */
	int curr_page = 0;
	int load_page = 0;
	/**
	 * Stays true until the first reply, stale or not, arrives; while it is true every request
	 * shows the loading animation.
	 */
	boolean isFrist = true;
	
	/**
	 * Holds every loaded post in display order; the adapter is given this same list object, so
	 * list positions match row positions.
	 */
	List<ForumsData> forumslist;
	LoadingDialog loadDialog;
	
	ForumsAdapter forumsAdapter;
	ImageView loadImage;
	
	@Override
	public void onBuild() {
		super.onBuild();
		syncObjec = new Object();
		forumslist = new ArrayList<MainForums.ForumsData>();
		setContentView(R.layout.main_forums);
		loadDialog = new LoadingDialog(this);
		StatService.onEvent(getApplicationContext(), "click_forums", "eventLabel", 1);
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		freshLayout = (FreshLayout)findViewById(R.id.freshLayout);
		freshLayout.setRefreshOrLoadListener(this);
		
		listview = (ListView)findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		
		ImageView publicWord = (ImageView)findViewById(R.id.publicWord);
		publicWord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App app = (App)getApplication();
				// Posting needs a login, so without a token the login page opens and no result is
				// awaited.
				if(app.getUserToken()==null){
					PageIntent intent = new PageIntent(MainForums.this, UsrLogin.class);				
					startPagement(intent);
				}else{
					PageIntent intent = new PageIntent(MainForums.this, NewPublishWord.class);
					startPagementForResult(intent, REQUEST_NEW_WORD);
				}
			}
		});
		
		getForumsData(true);
	}

	public void onRefresh() {
		getForumsData(true);//刷新
	}
	public void onGetmore() {
		getForumsData(false);//加载数据
	}

	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View child, int position, long id) {
		// The position indexes forumslist directly, which works because the adapter shows that
		// same list in the same order.
		ForumsData data = forumslist.get(position);
		PageIntent intent = new PageIntent(this, ForumDetails.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", data.id);
		intent.setExtras(bundle);
		startPagementForResult(intent, REQUEST_NEW_WORD);
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Reloads only when the result code is -1 and the returned bundle has update set to true.
		if(requestCode==REQUEST_NEW_WORD && resultCode==-1){
			boolean isupdate = data.getBoolean("update");
			if(isupdate)
				getForumsData(true);
		}
	}

	public void getForumsData(boolean isrefresh){
		if(isFrist){
			// The frame animation is shown only before the first reply; later loads rely on
			// FreshLayout's own indicators.
			AnimationDrawable frameAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setImageDrawable(frameAnim);
			loadImage.setVisibility(View.VISIBLE);
			frameAnim.start();
		}
		synchronized (syncObjec) {
			if(mRequest!=null)
				mRequest.cancle();
			
			// A refresh always asks for page 1. A load-more after curr_page 3 asks for page 4; if
			// that fails, curr_page stays 3 and the next attempt asks for page 4 again.
			load_page = isrefresh?1:curr_page+1;
			
			JSONObject params = new JSONObject();
			try {
				params.put("pageno", load_page);//当前页，从1开始
				params.put("countperpage", PAGE_SIZE);//每页的数目
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Each callback keeps its own page number, which onForumsResult compares with
			// load_page to drop replies that a newer request has replaced.
			final int taskid = load_page;
			mRequest = HttpRequest.getInstance().executePost("https://api.example/apisecond.php?c=community&a=index", params, new HttpRequest.ResultListener() {
				
				public void onRightResult(String response) {
					synchronized (syncObjec) {
						onForumsResult(response, taskid);
					}
				}
				
				public void onErrorResult(String errormsg) {
					synchronized (syncObjec) {
						onForumsResult(null, taskid);
					}
				}
			});
			
		}
	}
	
	
	public void onForumsResult(String response, int taskid){
		// The loading image is cleared for every reply, including a stale one that is then
		// ignored.
		isFrist = false;
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		// 忽略过期请求的结果
		if(taskid != load_page) return;
		// These defaults describe a failure; error_code stays -1 unless the server supplies one.
		boolean success = false;
		int error_code = -1;
		String message = "";
		int count = 0;
		try {
			// On the error path the response is null, so parsing throws and the catch picks the
			// load-error message rather than the parse-error one.
			JSONObject json = new JSONObject(response);
			// The useful payload is a string under "safejson" that must be decoded with SafeEncode
			// before it is parsed as JSON.
			json = new JSONObject(SafeEncode.decodeZhaocai(json.getString("safejson")));
			success = RegHelper.getJSONBoolean(json, "success");
			error_code = RegHelper.getJSONInt(json, "error_code");
			message = RegHelper.getJSONString(json, "message");
			
			// If the server reports success but sends no data, the list is left unchanged and
			// count stays 0, so FreshLayout is told that all data is loaded.
			if(success && RegHelper.getJSONObjectText(json, "data")){
				json = json.getJSONObject("data");
				// Items are parsed into a temporary list so that a parse error partway through
				// leaves forumslist as it was.
				List<ForumsData> parsed = new ArrayList<ForumsData>();
				JSONArray jlist = new JSONArray(RegHelper.getJSONArrayText(json, "list"));
				count = jlist.length();
				for (int i = 0; i < count; i++) {
					JSONObject jobject = jlist.getJSONObject(i);
					List<String> arrimg = new ArrayList<String>();
					JSONArray jimgs = new JSONArray(RegHelper.getJSONArrayText(jobject, "imgs"));
					for (int j = 0, jcount = jimgs.length(); j < jcount; j++) {
						arrimg.add(jimgs.getString(j));
					}
					
					ForumsData data = new ForumsData(
							RegHelper.getJSONInt(jobject, "id"),
							RegHelper.getJSONString(jobject, "title"),
							RegHelper.getJSONString(jobject, "yinyan"),
							RegHelper.getJSONString(jobject, "content"),
							RegHelper.getJSONString(jobject, "shows"),
							RegHelper.getJSONString(jobject, "top"),
							RegHelper.getJSONString(jobject, "viewcount"),
							RegHelper.getJSONString(jobject, "adminid"),
							RegHelper.getJSONString(jobject, "fabutime"),
							RegHelper.getJSONString(jobject, "dingshi"),
							RegHelper.getJSONInt(jobject, "fine"),
							RegHelper.getJSONString(jobject, "uname"),
							RegHelper.getJSONString(jobject, "logo"),
							RegHelper.getJSONInt(jobject, "is_admin"),
							RegHelper.getJSONInt(jobject, "praisecount"),
							RegHelper.getJSONInt(jobject, "commentcount"),
							arrimg
							);
					parsed.add(data);
				}
				// A reply for page 1 replaces the list; any later page is appended.
				if(taskid==1)
					forumslist.clear();
				forumslist.addAll(parsed);
			}
		} catch (Exception e) {
			success = false;
			message = response==null?getResources().getString(R.string.load_exception)
					:getResources().getString(R.string.analytical_exception);
		}
		// Both completion notices are sent, because this method cannot tell whether a refresh or a
		// load-more started the request.
		freshLayout.noticeRefreshDone(success);
		freshLayout.noticeGetmoreDone(success);
		// With PAGE_SIZE 5, a reply of 3 items ends paging, while a reply of 5 keeps it open; when
		// the total is an exact multiple of 5, one more empty page is needed before paging ends.
		freshLayout.noticeDataAllLoad(success && count<PAGE_SIZE);
		
		if(success){
			curr_page = load_page;
			if(forumsAdapter==null){
				LayoutInflater inflater = getLayoutInflater();
				forumsAdapter = new ForumsAdapter(inflater, forumslist);
				listview.setAdapter(forumsAdapter);
			}else{
				forumsAdapter.update(forumslist);
			}
		}else if(error_code == 2){
			App app = (App)getApplication();
			app.setUserToken(null);
		}else{
			doToast(message);
		}
	}
	
	
	/**
	 * One post as parsed from a list item; the int fields come from getJSONInt and the rest from
	 * getJSONString.
	 */
	class ForumsData{
		public ForumsData(int id,String title,String yinyan,String content,String shows,String top,String viewcount,String adminid,
		String fabutime,String dingshi,int fine,String uname,String logo,int is_admin,int praisecount,int commentcount, List<String> imglist){
			this.id = id;
			this.title = title;
			this.yinyan = yinyan;
			this.content = content;
			this.shows = shows;
			this.top = top;
			this.viewcount = viewcount;
			this.adminid = adminid;
			this.fabutime = fabutime;
			this.dingshi = dingshi;
			this.fine = fine;
			this.uname = uname;
			this.logo = logo;
			this.is_admin = is_admin;
			this.praisecount = praisecount;
			this.commentcount = commentcount;
			this.imglist = imglist;
		}
		int id;
		String title;
		String yinyan;
		String content;
		String shows;
		String top;
		String viewcount;
		String adminid;
		String fabutime;
		String dingshi;
		int fine;
//		是否精华0不是 1 是 
		String uname;
		String logo;
		int is_admin;
//		帖子发布者  管理员 ID 为 1，发布者为0
		int praisecount;
		int commentcount;
		List<String> imglist;
	}
	
	/**
	 * Shows the posts in datalist; since update is passed the same forumslist, it mainly triggers
	 * notifyDataSetChanged.
	 */
	class ForumsAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<ForumsData> datalist;
		public ForumsAdapter(LayoutInflater inflater, List<ForumsData> datalist){
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void update(List<ForumsData> datalist){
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
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so the text, visibility and images below are set again each time
			// a row is bound.
			if(view==null){
				view = inflater.inflate(R.layout.item_forum_list, null);
			}
			ForumsData data = datalist.get(position);
			ImageView userIcn = (ImageView)view.findViewById(R.id.userIcn);
			TextView userName = (TextView)view.findViewById(R.id.userName);
			ImageView userJing = (ImageView)view.findViewById(R.id.userJing);
			TextView time = (TextView)view.findViewById(R.id.time);
			TextView content = (TextView)view.findViewById(R.id.content);
			
			if(data.is_admin==1)
				userIcn.setImageResource(R.drawable.ic_launcher);
			else if(data.is_admin==0)
				ImagePool.getInstance().displayCloudImage(userIcn, data.logo);
			userName.setText(data.is_admin==1?"田园说":data.uname);
			userJing.setVisibility(data.fine==1?View.VISIBLE:View.INVISIBLE);
			time.setText(data.fabutime);
			// Trimmed content is cut to 150 characters plus "..."; for example, 200 characters
			// become 153.
			content.setText(data.content.trim().length()>150?data.content.trim().substring(0, 150)+"...":data.content.trim());
			
			LinearLayout imageLayout = (LinearLayout)view.findViewById(R.id.imageLayout);
			ViewImage item_img1 = (ViewImage)view.findViewById(R.id.item_img1);
			ViewImage item_img2 = (ViewImage)view.findViewById(R.id.item_img2);
			ViewImage item_img3 = (ViewImage)view.findViewById(R.id.item_img3);
			// At most three thumbnails are shown; a post with five images shows only its first
			// three.
			int imgcount = data.imglist.size();
			imageLayout.setVisibility(imgcount==0?View.GONE:View.VISIBLE);
			if(imgcount == 1){
				item_img2.setVisibility(View.VISIBLE);
				item_img2.setVisibility(View.INVISIBLE);
				item_img3.setVisibility(View.INVISIBLE);
				ImagePool.getInstance().removeImageView(item_img1);
				ImagePool.getInstance().removeImageView(item_img2);
				ImagePool.getInstance().removeImageView(item_img3);
				ImagePool.getInstance().displayCloudImage(item_img1, data.imglist.get(0));
			}else if(imgcount == 2){
				item_img1.setVisibility(View.VISIBLE);
				item_img2.setVisibility(View.VISIBLE);
				item_img3.setVisibility(View.INVISIBLE);
				ImagePool.getInstance().removeImageView(item_img1);
				ImagePool.getInstance().removeImageView(item_img2);
				ImagePool.getInstance().removeImageView(item_img3);
				ImagePool.getInstance().displayCloudImage(item_img1, data.imglist.get(0));
				ImagePool.getInstance().displayCloudImage(item_img2, data.imglist.get(1));
			}else if(imgcount > 2){
				item_img1.setVisibility(View.VISIBLE);
				item_img2.setVisibility(View.VISIBLE);
				item_img3.setVisibility(View.VISIBLE);
				ImagePool.getInstance().removeImageView(item_img1);
				ImagePool.getInstance().removeImageView(item_img2);
				ImagePool.getInstance().removeImageView(item_img3);
				ImagePool.getInstance().displayCloudImage(item_img1, data.imglist.get(0));
				ImagePool.getInstance().displayCloudImage(item_img2, data.imglist.get(1));
				ImagePool.getInstance().displayCloudImage(item_img3, data.imglist.get(2));
			}
			
			TextView zanText = (TextView)view.findViewById(R.id.zanText);
			TextView pingText = (TextView)view.findViewById(R.id.pingText);
			// A zero count shows a label instead of the number.
			zanText.setText(data.praisecount==0?"点赞":data.praisecount+"");
			pingText.setText(data.commentcount==0?"评论":data.commentcount+"");
			return view;
		}
		
	}

}
