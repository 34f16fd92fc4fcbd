/*
 * Shows a home page that downloads the user's farm summary and lays out up to three rotated fruit
 * cards over a downsampled full-screen background. onBuild binds views and click handlers, decodes
 * the background, then calls freshHomeUi. freshHomeUi starts initHomeData, whose POST reply
 * reaches onDataResult; that method refills the shared fields (farmname, bigtext, smalltext,
 * tooladdress, fruitlist) and calls initChildren to rebuild the cards. Tapping a card opens an
 * AnimatorDialog whose callbacks hide and restore the card, report the click through clickNumber,
 * and choose the next page from havedone. Pages returning result -1, or message 1, refresh the
 * page again.
 */
package com.obvador.tianyuan.pages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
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
import com.obvador.tianyuan.dialog.AnimatorDialog;
import com.obvador.tianyuan.object.HomeData;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.HomeImage;
import com.obvador.tianyuan.view.HomeLayout;
import com.nineoldandroids.view.ViewHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 *
 */
public class MainDefault extends PageSingle implements AnimatorDialog.Callback{
	//登录
	final int REQUEST_LOGIN = 1;
	//庄园
	final int REQUEST_FARM = 2;
	//选种返回
	final int REQUEST_SEEDSELECT = 3;

	TextView homeTitle;
	Button usrButton;

	HomeLayout homeLayout;
	HomeImage homeImage;
	View titleView;
	ImageView loadImage;

	TextView master;
	TextView masterMessage;
	LinearLayout messageLayout;

	Bitmap background;

	/**
	 * Null until the first card tap; initChildren writes the message panel itself only while this
	 * is still null.
	 */
	AnimatorDialog dialog;
	/**
	 * Filled by onDataResult with at most three entries; initChildren adds a single seed-buying
	 * placeholder when it is empty.
	 */
	List<HomeData> fruitlist;
	/**
	 * The home request in flight, cancelled by initHomeData before a new one is started.
	 */
	HttpSubtask currentTask;

	/**
	 * These start empty; initChildren and setMessage show fallback texts while they stay empty.
	 */
	String farmname = "";
	String bigtext = "";
	String smalltext = "";
	String versionfortool;
	String tooladdress;
	/**
	 * The card tapped last: onStartAnim hides it and onCloseAnim shows it again.
	 */
	View animChild;
	//线程锁
	Object taskLocker = new Object();

	@Override
	public void onBuild() {
		setContentView(R.layout.main_default);
		fruitlist = new ArrayList<HomeData>();

		homeLayout = (HomeLayout) findViewById(R.id.homeLayout);
		homeImage = (HomeImage) findViewById(R.id.homeImage);
		titleView = findViewById(R.id.titleView);
		homeTitle = (TextView) findViewById(R.id.homeTitle);

		// Without a stored token the title opens login; with one it opens the farm page and
		// records a "farm" statistics event.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App) getApplication();
				UserToken accout = app.getUserToken();
				PageIntent inetnt;
				if(accout == null){
					inetnt = new PageIntent(MainDefault.this, UsrLogin.class);
					startPagementForResult(inetnt, REQUEST_LOGIN);
				}
				else{
					inetnt = new PageIntent(MainDefault.this, FarmDefault.class);
					startPagementForResult(inetnt, REQUEST_FARM);
					StatService.onEvent(getApplicationContext(), "farm", "eventLabel", 1);
				}
			}
		});

		messageLayout = (LinearLayout) findViewById(R.id.messageLayout);
		master = (TextView) findViewById(R.id.master);
		masterMessage = (TextView) findViewById(R.id.masterMessage);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		usrButton = (Button) findViewById(R.id.usrButton);
		usrButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PageIntent inetnt = new PageIntent(MainDefault.this, UsrLogin.class);
				startPagementForResult(inetnt, REQUEST_LOGIN);
			}
		});
		// The background is decoded once here, before the first network refresh adds cards over
		// it.
		iniBigImage();
		freshHomeUi();
	}

	@Override
	public void onClose() {
		// The view drops its reference before the bitmap is recycled, so it never draws recycled
		// pixels.
		homeImage.setImageBitmap(null);
		background.recycle();
		background = null;
	}

	@Override
	public void onMessage(int messageID) {
		if(1 == messageID){
			freshHomeUi();
		}
	}

	/**
	 * 加载各个界面内容
	 */
	public void freshHomeUi(){
		App app = (App) getApplication();
		UserToken account = app.getUserToken();
		// The login button is visible only while no account token is stored.
		usrButton.setVisibility(account ==null ? View.VISIBLE : View.GONE);
		// Holds the same lock as the response callbacks, so cancelling the old request and
		// starting a new one cannot interleave with result handling.
		synchronized (taskLocker) {
			initHomeData();
		}
	}

	/**
	 * 加载大的背景
	 */
	public void iniBigImage(){
		int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.statusbar_height);
		DisplayMetrics dmetrics = getResources().getDisplayMetrics();
		// The target area is the screen minus the status bar height.
		int dst_height = dmetrics.heightPixels - statusBarHeight;
		int dst_width = dmetrics.widthPixels;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode pass reads only the image size and allocates no pixels; the stream is
		// then closed and reopened for the real decode.
		options.inJustDecodeBounds = true;
		try {
			InputStream is = getResources().openRawResource(R.drawable.home_image);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			float scaleX = (float)options.outWidth / dst_width;
			float scaleY = (float)options.outHeight / dst_height;
			// Example: a 2160x3840 image on a 1080x1800 area gives scaleX 2.0 and scaleY 2.13, so
			// the sample size is 2. An image smaller than the area gives a ratio below 1, which
			// truncates to 0, and the next line raises it to 1.
			int scaleRate = (int)Math.min(scaleX, scaleY);
			scaleRate = Math.max(1, scaleRate);
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleRate;
			is = getResources().openRawResource(R.drawable.home_image);
			background = BitmapFactory.decodeStream(is, null, options);
			is.close();
			homeImage.setImageBitmap(background);
		} catch (Exception e) {
			// If decoding fails, background stays null and the image view shows nothing.
			e.printStackTrace();
		}
	}

	/**
	 *  消息的展示
	 * @param title
	 * @param message
	 */
	private void setMessage(String title, String message, boolean isShowing){
		// The panel is hidden while isShowing is true and shown otherwise.
		messageLayout.setVisibility(isShowing ? View.GONE : View.VISIBLE);
		//title
		master.setText(title.equals("") ? "主人" : bigtext);
		//message
		masterMessage.setText(message.equals("") ? "这里还没有任何 农作物，\n赶快去添加吧"
				: RegHelper.setToBig(getApplicationContext(), message));
	}

	/**
	 * 加载孩子
	 */
	public void initChildren(){
		homeTitle.setText(farmname.equals("") ? "登录" : farmname);
		// Once a card has been tapped, only the dialog callbacks update the message panel.
		if(dialog == null){
			setMessage(bigtext, smalltext, false);
		}
		if(fruitlist.size() == 0){
			// The placeholder uses havedone 2, which onClickFruit routes to seed selection without
			// a login check. It takes the first slot's position and angle and uses tooladdress as
			// its picture.
			fruitlist.add(new HomeData(0, "购买种子", tooladdress, "", 2, "", "",
					"", 0.69f, 0.38f, 20f));
		}
		//状态不一样要切换动画效果,重新加载孩子
		homeLayout.removeAllViews();
		int listSize = fruitlist.size();
		for (int i = 0; i < listSize; i++) {
			// Captured for the click handler; it indexes fruitlist, which is rebuilt together with
			// the cards, so the index stays in step.
			final int position = i;
			HomeData data = fruitlist.get(i);
			int width = getResources().getDimensionPixelSize(R.dimen.home_child_width);
			int height = getResources().getDimensionPixelSize(R.dimen.home_child_height);
			View child = getLayoutInflater().inflate(R.layout.item_homechild, null);
			HomeLayout.LayoutParams layoutParams = new HomeLayout.LayoutParams(width, height);
			layoutParams.centerX = data.centerX;
			layoutParams.centerY = data.centerY;
			homeLayout.addView(child, layoutParams);
			FrameLayout viewFrame = (FrameLayout) child.findViewById(R.id.viewFrame);
			// Only the second card gets the alternate frame background.
			if(i == 1){
				viewFrame.setBackgroundResource(R.drawable.home_fruit_bg2);
			}
			else{
				viewFrame.setBackgroundResource(R.drawable.home_fruit_bg1);
			}
			//标题
			TextView title = (TextView) child.findViewById(R.id.title);
			// Longer names get smaller text: 5 characters or fewer use size 12, 6 to 8 use size 8,
			// longer names use size 6; for example, a 7-character name gets size 8.
			if(data.salename.length() <= 5){
				title.setTextSize(12);
			}
			else if(data.salename.length() > 5 && data.salename.length() <= 8){
				title.setTextSize(8);
			}
			else{
				title.setTextSize(6);
			}
			title.setText(data.salename);
			//图片
			ImageView image = (ImageView) child.findViewById(R.id.image);
			ImagePool.getInstance().displayCloudImage(image, data.defalutpic);
			ViewHelper.setRotation(child, data.uiAngle);
			child.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startViewAnim(v, position);
				}
			});
		}
	}

	/**
	 * 开始 动画
	 * @param child
	 * @param position
	 */
	public void startViewAnim(View child, int position){
		HomeData homeData = fruitlist.get(position);
		this.animChild = child;
		dialog = new AnimatorDialog(this, child, homeData);
		dialog.setCallback(this);
		dialog.show();
		// The message panel stays hidden while the dialog is showing.
		messageLayout.setVisibility(dialog.isShowing() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClickFruit(HomeData homeData) {
		// havedone 2 opens seed selection. Any other value needs a login first; then 0 opens the
		// farm with the sale name and 1 opens plant details with spanid passed as planid. Other
		// values open nothing.
		setMessage(bigtext, smalltext, dialog.isShowing());
		StatService.onEvent(getApplicationContext(), "buyseed", "eventLabel", 1);
		//购买种子
		if(homeData.havedone == 2){
			PageIntent intent = new PageIntent(this, SeedSelect.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("footer", true);
			intent.setExtras(bundle);
			startPagementForResult(intent, this.REQUEST_SEEDSELECT);
			return;
		}
		//下一步，判断用户登录情况
		App app = (App) getApplication();
		UserToken account = app.getUserToken();
		if(account == null){
			//登录
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagementForResult(intent, REQUEST_LOGIN);
			return;
		}
		else{
			if(homeData.havedone == 0){
				//计划
				PageIntent intent = new PageIntent(MainDefault.this, FarmDefault.class);
				Bundle bundle = new Bundle();
				bundle.putString("salename", homeData.salename);
				intent.setExtras(bundle);
				startPagement(intent);
				return;
			}
			else if(homeData.havedone == 1){
				//植物详情
				PageIntent intent = new PageIntent(MainDefault.this, FruitDetails.class);
				Bundle bundle = new Bundle();
				bundle.putInt("planid", homeData.spanid);
				bundle.putString("title", homeData.salename);
				intent.setExtras(bundle);
				startPagement(intent);
				return;
			}
		}
	}

	@Override
	public void onStartAnim(HomeData homeData) {
		// Hides the real card while the dialog animates its copy.
		animChild.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCloseAnim(HomeData homeData) {
		setMessage(bigtext, smalltext, dialog.isShowing());
		animChild.setVisibility(View.VISIBLE);
		// Reports the card's spanid; a successful reply makes onNumberResult refresh the whole
		// page.
		clickNumber(homeData.spanid);
	}

	/**
	 * 启动网路操作
	 */
	public void initHomeData(){

		if(currentTask != null){
			currentTask.cancle();
		}
		// Left null when no account is stored, so the request carries no credentials.
		JSONObject jobj = null;
		App app = (App) getApplication();

		UserToken account = app.getUserToken();
		if(account != null){
			try {
				jobj = new JSONObject();
				jobj.put("Userid", account.getUserid());
				jobj.put("token", account.getUsrToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currentTask = HttpRequest.getInstance().executePost("https://www.app-server.example/apisecond.php?c=main&a=index", jobj, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String result) {
				// Both callbacks take taskLocker, so handling a reply never overlaps with
				// freshHomeUi starting a new request.
				synchronized (taskLocker) {
					onDataResult(result);
				}
			}

			@Override
			public void onErrorResult(String msg) {
				synchronized (taskLocker) {
					onDataResult(null);
				}
			}
		});
	}

	/**
	 * 数据结果
	 * @param result
	 */
	public void onDataResult(String result){
		// These defaults stay in place when parsing fails; error_code then remains -1.
		boolean success = false;
		int error_code = -1;
		String message = "";
		try {
			JSONObject root = new JSONObject(result);
			String safejson = root.getString("safejson");
			// The reply holds its real payload as an encoded string under "safejson", which is
			// decoded and parsed a second time.
			safejson = SafeEncode.decodeZhaocai(safejson);
			root = new JSONObject(safejson);
			success = root.getBoolean("success");
			error_code = root.getInt("error_code");
			message = root.getString("message");
			farmname = root.getString("farmname");
			bigtext = root.getString("bigtext");
			smalltext = root.getString("smalltext");
			tooladdress = root.getString("tooladdress");
			versionfortool = root.getString("versionfortool");
			// The list is cleared only after every header field has parsed. If a parse error
			// happens inside the loop, the list keeps only the entries added before it.
			fruitlist.clear();
			String jsonArray = RegHelper.getJSONArrayText(root, "foodlist");
			JSONArray angleList = new JSONArray(jsonArray);
			// Fixed slot table: card i is centred at (fragmentX[i], fragmentY[i]) as fractions of
			// the layout and rotated by fragmentAngle[i]. For example, the second card sits at
			// 0.88, 0.56 and is rotated by 6 degrees.
			float fragmentX[] = new float[]{0.69f, 0.88f, 0.82f};
			float fragmentY[] = new float[]{0.38f, 0.56f, 0.76f};
			float fragmentAngle[] = new float[]{20f, 6f, 24f};
			// Entries beyond the third are ignored, since only three slots exist.
			int listSizw = Math.min((int)3, angleList.length());
			for (int i = 0; i < listSizw; i++) {
				JSONObject jobj = angleList.getJSONObject(i);
				int spanid = jobj.getInt("spanid");
				String salename = jobj.getString("salename");
				String defalutpic = jobj.getString("defalutpic");
				String span = jobj.getString("span");
				int havedone = jobj.getInt("havedone");
				String smalltitle = jobj.getString("smalltitle");
				String smallcontent1 = jobj.getString("smallcontent1");
				String smallcontent2 = jobj.getString("smallcontent2");
				float centerX = fragmentX[i];
				float centerY = fragmentY[i];
				float uiAngle = fragmentAngle[i];
				HomeData homeData = new HomeData(spanid, salename, defalutpic, span, havedone, smalltitle, smallcontent1, smallcontent2, centerX, centerY, uiAngle);
				fruitlist.add(homeData);
			}
		} catch (Exception e) {
			// A null result from the error callback selects the load-failure text; a reply that
			// fails to parse selects the parse-failure text.
			if(result == null){
				message = getResources().getString(R.string.load_exception);
			}
			else{
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		//加载。。。
		initChildren();
		//通用错误处理
		if(!success){
			// Error code 2 clears the stored token without a toast; every other failure, including
			// a parse failure with code -1, shows the message.
			if(error_code == 2){
				//token过期，需要重新登录
				App app = (App) getApplication();
				app.setUserToken(null);
			}
			else{
				doToast(message);
			}
		}
	}

	/**
	 * 上传统计
	 * @param kindid
	 */
	public void clickNumber(int kindid){
		// kindid is always sent; the user id and token are added only when logged in.
		JSONObject jsonObject = new JSONObject();
		App app = (App) getApplication();
		UserToken account = app.getUserToken();
		try {
			jsonObject.put("kindid", kindid);
			if(account != null){
				jsonObject.put("Userid", account.getUserid());
				jsonObject.put("token", account.getUsrToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.app-server.example/apisecond.php?c=main&a=maindata", jsonObject, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String result) {
				onNumberResult(result);
			}

			@Override
			public void onErrorResult(String msg) {
				onNumberResult(null);
			}
		});
	}

	/**
	 * Parses the reply the same way as onDataResult but reads only the status fields; on success
	 * it refreshes the whole home page.
	 */
	public void onNumberResult(String result){
		boolean success = false;
		int error_code = -1;
		String message = "";
		try {
			JSONObject root = new JSONObject(result);
			String safejson = root.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			root = new JSONObject(safejson);
			success = root.getBoolean("success");
			error_code = root.getInt("error_code");
			message = root.getString("message");
		} catch (Exception e) {
			if(result == null){
				message = getResources().getString(R.string.load_exception);
			}
			else{
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		if(success){
			//成功，刷新首页
			freshHomeUi();
		}
		else{
			// As in onDataResult, error code 2 clears the token and other failures show a toast.
			if(error_code == 2){
				//token过期，需要重新登录
				App app = (App) getApplication();
				app.setUserToken(null);
			}
			else{
				doToast(message);
			}
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle bundle) {
		// All three request codes refresh the page only when the result code is -1; any other
		// result is ignored.
		if(requestCode == REQUEST_LOGIN && resultCode == -1){
			freshHomeUi();
		}
		if(requestCode == REQUEST_FARM && resultCode == -1){
			freshHomeUi();
		}
		if(requestCode == REQUEST_SEEDSELECT && resultCode == -1){
			freshHomeUi();
		}
	}
}
