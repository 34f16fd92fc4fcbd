/*
 * Shows the member page: the user's avatar, nickname, balance, score and unread markers, plus a
 * grid of menu entries that open other pages. onBuild wires the views and listeners, then starts
 * three loads: local user info from the App token, the balance request, and the trader-password
 * query. Avatar changes run as pick photo or album, copy to a fixed file, crop, then upload, with
 * results coming back through onActivityResult and onPagementResult. Nickname edits toggle an edit
 * box and post the new name to the server. Server replies that carry error_code 2 clear the stored
 * token and open the login page.
 */
package com.obvador.tianyuan.pages;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickimgDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.FileHelper;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.CircleImage;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainMember extends PageSingle implements PickimgDialog.OnPickerListener {
	/**
	 * Codes 1 and 2 go through startActivityForResult and onActivityResult; the rest go through
	 * startPagementForResult and onPagementResult, so equal values on the two paths would not
	 * clash.
	 */
	private static final int CODE_TAKE_PHOTO = 1;
	private static final int CODE_PICK_PHOTO = 2;
	private static final int REQUEST_COPRER=3;
	private static final int BALANCE_CODE=4;
	private static final int REQUEST_LOGIN=5;
	private static final int REQUEST_MESSAGE=6;
	private static final int REQUEST_COUPONS=7;
	private static final int REQUEST_INTEGRAL=9;
	private static final int REQUEST_ORDER=8;
	ImageView bgLogo;
	TextView bgTopLogo;
	LinearLayout userParent;
	CircleImage userImage;
	LinearLayout textParent;
	TextView userName;
	EditText nameEdit;
	ImageView comitBttn;
	
	TextView scoreText;
	TextView accountText;
	ImageView messageRead;
	ImageView couponsRead;
	ImageView orderRead;
	
	LoadingDialog loadDialog;
	PickimgDialog pickDialog;
	/**
	 * True while the nickname edit box is open; menu clicks are ignored while it is set, so the
	 * user cannot leave the page mid-edit.
	 */
	boolean changeName = false;
	@Override
	public void onBuild() {
		setContentView(R.layout.main_member);
		loadDialog = new LoadingDialog(this);
		pickDialog = new PickimgDialog(this);
		pickDialog.setOnPickerListener(this);
		bgLogo=(ImageView)findViewById(R.id.bgLogo);
		bgTopLogo=(TextView)findViewById(R.id.bgTopLogo);
		userParent=(LinearLayout)findViewById(R.id.userParent);
		userImage=(CircleImage)findViewById(R.id.userImage);
		textParent = (LinearLayout)findViewById(R.id.textParent);
		userName=(TextView)findViewById(R.id.userName);
		nameEdit = (EditText)findViewById(R.id.nameEdit);
		// The filter caps the nickname at 10 units, counting ASCII as 1 and other characters as 2.
		nameEdit.setFilters(new InputFilter[]{filter});
		comitBttn=(ImageView)findViewById(R.id.comitBttn);
		userImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App app=(App)getApplication();
				UserToken user=app.getUserToken();
				if(user==null){
					PageIntent intent=new PageIntent(MainMember.this,UsrLogin.class);
					startPagement(intent);
				}else{
					pickDialog.show();
				}
			}
		});
		comitBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App app=(App)getApplication();
				UserToken user=app.getUserToken();
				if(user!=null){
					// The first press opens the edit box with the current nickname as its hint and
					// shows the keyboard; the second press submits or cancels.
					if(nameEdit.getVisibility()==View.GONE){
						changeName = true;
						userName.setVisibility(View.GONE);
						nameEdit.setVisibility(View.VISIBLE);
						nameEdit.setHint(user.getNickname());
						nameEdit.setFocusable(true);
						nameEdit.setFocusableInTouchMode(true);
						nameEdit.requestFocus();
						InputMethodManager imm=(InputMethodManager)nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(nameEdit, 0);
					}else{
						changeName = false;
						final String nickname = nameEdit.getText().toString().trim();
						// An empty entry or an unchanged name just restores the label. A real
						// change waits for the server reply, and only onChangeNicknameResult
						// restores the label on success.
						if(!TextUtils.isEmpty(nickname) && !nickname.equals(user.getNickname())){//更改
							updateNikeName(nickname,user);
						}else{
							userName.setVisibility(View.VISIBLE);
							comitBttn.setVisibility(View.VISIBLE);
							nameEdit.setVisibility(View.GONE);

							userName.setText(user.getNickname());
						}
						hideInputMethod();
					}
					
				}
			}
		});
		// setupMenuList binds the badge and score views that freshBalance writes, so it must run
		// before freshBalance.
		setupMenuList();
		freshUserInfo();
		freshBalance();
		getIsSetTraderPassword();
	}
	@Override
	public void onMessage(int message) {
		if(1==message){
			freshUserInfo();
			freshBalance();
			getIsSetTraderPassword();
		}else if(2==message){
			App app=(App)getApplication();
			String url=app.getUserToken().getUsrImage();
			bgTopLogo.setVisibility(View.VISIBLE);
			ImagePool.getInstance().displayCloudImage(userImage, url);
			// The blurred background loads from the avatar URL with "1" appended, matching
			// freshUserInfo.
			ImagePool.getInstance().displayBlurImage(bgTopLogo, url+"1");
		}else if(3==message){
			App app=(App)getApplication();
			userName.setText(app.getUserToken().getNickname());
		}
		
	}
	
	/**
	 * Redraws the avatar, background and name from the App token. With no token it detaches the
	 * avatar from ImagePool first, so an image still loading is not drawn over the default. It
	 * always ends in display mode with the edit box hidden.
	 */
	public void freshUserInfo(){
		App app=(App)getApplication();
		UserToken token= app.getUserToken();
		if(token!=null){
			// An empty image URL means the user has no avatar, so the bundled default drawables
			// are used and the blur layer is hidden.
			if(token.getUsrImage().equals("")){
				userImage.setImageResources(R.drawable.usr_default);
				bgTopLogo.setVisibility(View.INVISIBLE);
				BitmapFactory.decodeResource(getResources(), R.drawable.usr_icon_bg);
				bgLogo.setImageResource(R.drawable.usr_icon_bg);
			}else{
				bgTopLogo.setVisibility(View.VISIBLE);
				ImagePool.getInstance().displayCloudImage(userImage, token.getUsrImage());
				ImagePool.getInstance().displayBlurImage(bgTopLogo, token.getUsrImage()+"1");
			}
			userName.setText(token.getNickname());
		}else{
			ImagePool.getInstance().removeImageView(userImage);
			bgTopLogo.setVisibility(View.INVISIBLE);
			userImage.setImageResources(R.drawable.usr_default);
			bgLogo.setImageResource(R.drawable.usr_icon_bg);
			userName.setText("请点击登录");
		}
		// The edit-name button exists only for a logged-in user.
		comitBttn.setVisibility(token==null? View.GONE : View.VISIBLE);
		nameEdit.setVisibility(View.GONE);
	}
	public void setupMenuList(){
		scoreText = (TextView)findViewById(R.id.scoreText);
		accountText = (TextView)findViewById(R.id.accountText);
		messageRead=(ImageView)findViewById(R.id.messageRead);
		couponsRead=(ImageView)findViewById(R.id.couponsRead);
		orderRead=(ImageView)findViewById(R.id.orderRead);
		
		
		// Each entry pairs a view with its target page, whether login is required, and a request
		// code that openChild interprets.
		ArrayList<MenuInfo> menulist=new ArrayList<MenuInfo>();
		View menu_forums=findViewById(R.id.menu_forums);
		menulist.add(new MenuInfo(menu_forums,false,MainForums.class));
		
		View menu_road = findViewById(R.id.menu_road);
		menulist.add(new MenuInfo(menu_road,false,RoadCityPage.class));
		
		View menu_integral = findViewById(R.id.menu_integral);
		menulist.add(new MenuInfo(menu_integral,false,IntegralMall.class,REQUEST_INTEGRAL));
		
		View menu_center=findViewById(R.id.menu_center);
		menulist.add(new MenuInfo(menu_center,true,UsrCenter.class));
		View menu_account=findViewById(R.id.menu_account);
		menulist.add(new MenuInfo(menu_account,true,UsrAccount.class,BALANCE_CODE));
		
		View menu_message=findViewById(R.id.menu_message);
		menulist.add(new MenuInfo(menu_message,true,MessageList.class,REQUEST_MESSAGE));
		
		View menu_coupons=findViewById(R.id.menu_coupons);
		menulist.add(new MenuInfo(menu_coupons,true,SelectCoupons.class,REQUEST_COUPONS));
		
		View menu_about=findViewById(R.id.menu_about);
		menulist.add(new MenuInfo(menu_about,false,WebViewPage.class,-3));
		
		View menu_order=findViewById(R.id.menu_order);
		menulist.add(new MenuInfo(menu_order,true, UsrOrder.class,REQUEST_ORDER));
		View menu_setting=findViewById(R.id.menu_setting);
		menulist.add(new MenuInfo(menu_setting,true,UsrSetting.class,-2));
		View menu_back=findViewById(R.id.menu_back);
		menulist.add(new MenuInfo(menu_back,true,Feedback.class));
		
		View menu_friend=findViewById(R.id.menu_friend);
		menulist.add(new MenuInfo(menu_friend,true,InviteFriend.class));
		for(final MenuInfo menu:menulist){
			menu.menuChild.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!changeName)
						openChild(menu);
				}
			});
		}
	}
	/**
	 * A request code above 0 starts the page for a result, and onPagementResult then refreshes the
	 * balance. Coupons also receive fromtype 3. Code -2 forwards is_set only once it is known, -3
	 * supplies the fixed about page URL and title, and -1 simply starts the page.
	 */
	public void openChild(MenuInfo menu){
		App app=(App)getApplication();
		if(app.getUserToken()==null && menu.mustLogin){
			PageIntent intent=new PageIntent(this, UsrLogin.class);
			startPagement(intent);
		}else{
			PageIntent intent=new PageIntent(this, menu.openClass);
			if(menu.requestCode>0){
				if(menu.requestCode == REQUEST_COUPONS){
					Bundle bundle = new Bundle();
					bundle.putInt("fromtype", 3);
					intent.setExtras(bundle);
				}
				startPagementForResult(intent, menu.requestCode);
			}else{
				if(menu.requestCode == -2){
					if(is_set!=-1){
						Bundle bundle = new Bundle();
						bundle.putInt("is_set", is_set);
						intent.setExtras(bundle);
					}
				}else if(menu.requestCode == -3){
					Bundle bundle = new Bundle();
					bundle.putString("title", "关于田园说");
					bundle.putString("url", "https://www.appserver.example/apisecond.php?c=Share&a=index");
					bundle.putBoolean("isShare", true);
					intent.setExtras(bundle);
				}
				startPagement(intent);
			}

		}
	}
	
	/**
	 * Describes one menu entry; the three-argument constructor uses request code -1, meaning a
	 * plain start with no result and no extras.
	 */
	class MenuInfo{
		View menuChild;
		boolean mustLogin;
		int requestCode;
		Class<? extends PageSingle> openClass;
		MenuInfo(View menuChild,boolean mustLogin,Class<? extends PageSingle> openClass){
			this(menuChild,mustLogin,openClass,-1);
		}
		public MenuInfo(View menuChild,boolean mustLogin,Class<? extends PageSingle> openClass,int requestCode){
			this.menuChild=menuChild;
			this.mustLogin=mustLogin;
			this.openClass=openClass;
			this.requestCode=requestCode;
		}
	}
	final int maxLen=10;
	// Limits the nickname length, counting non-ASCII characters as two units
	InputFilter filter=new InputFilter() {
		
		// Ignores start, end, dstart and dend, and measures the whole existing text plus the whole
		// insertion. Example: dest is 9 ASCII letters (9 units) and source is one Chinese
		// character; maxleft reaches 11, sindex drops from 1 to 0, and the empty result rejects
		// the character.
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			int maxleft=0;
			int dindex=0;
			for(;maxleft<=maxLen && dindex<dest.length();dindex++){
				if(dest.charAt(dindex)<128)
					maxleft++;
				else
					maxleft+=2;
			}
			CharSequence rtr=null;
			// If the existing text alone is already over 10 units, a prefix of the existing text
			// is returned as the replacement, not the source.
			if(maxleft>maxLen)
				rtr=dest.subSequence(0, dindex-1);
			else{
				int sindex=0;
				for(;maxleft<=maxLen && sindex<source.length();sindex++){
					if(source.charAt(sindex)<128)
						maxleft++;
					else
						maxleft+=2;
				}
				// The loop stops one character after the limit is crossed, so stepping back one
				// keeps only what fits. Example: dest is 8 units and source is "abc"; 9, 10 and 11
				// give sindex 3, reduced to 2, so "ab" is inserted.
				if(maxleft>maxLen){
					sindex--;
				}
				rtr=source.subSequence(0, sindex);
			}
			return rtr;
		}
	};
	/**
	 * Shows the loading dialog, which onChangeNicknameResult hides on either outcome. Both
	 * callbacks go to the same handler, with a network error passed as null.
	 */
	private void updateNikeName(final String nickname,UserToken user) {
		loadDialog.show();
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token",user.getUsrToken());
			obj.put("nickname", nickname);
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.appserver.example/apisecond.php?c=Member&a=changeNickname",obj,
		  new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onChangeNicknameResult(response,nickname);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onChangeNicknameResult(null,nickname);	
			}
		});
	}
	
	/**
	 * The reply's "safejson" field goes through SafeEncode.decodeZhaocai and is parsed as JSON. A
	 * null response yields the load-failure message, and any other parse failure yields the
	 * analytical-error message. On success the App is told the new nickname. Failures leave the
	 * edit box visible.
	 */
	private void onChangeNicknameResult(String response,String nickname) {
		loadDialog.hide();
		String message ="";
		boolean success=false;
		int error_code = -1;
		try{
			JSONObject rtr =new JSONObject(response);
			String safejson = rtr.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json = new JSONObject(safejson);
			success=json.getBoolean("success");
			error_code=json.getInt("error_code");
			message=json.getString("message");
		}catch(Exception e){			
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message=getResources().getString(R.string.analytical_exception);
		}
		App app=(App)getApplication();
		if(success){
			userName.setVisibility(View.VISIBLE);
			comitBttn.setVisibility(View.VISIBLE);
			nameEdit.setVisibility(View.GONE);
			app.updateNickName(nickname);
			doToast(message);
		}else{

			// Error code 2 means the token is no longer accepted: it is cleared and the login page
			// opens without showing the message.
			if(error_code==2){
				app.setUserToken(null);
				PageIntent intent=new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}else{
				doToast(message);
			}
		}
	}
	
	
	
	/**
	 * Every capture or album pick reuses this one file, so each new pick overwrites the last. The
	 * fallback path is used only if reading the external storage directory throws. Parent
	 * directories are created on demand.
	 */
	public String getImageSavePath(){
		String imagepath="/mnt/image.jpg";
		try{
			imagepath=Environment.getExternalStorageDirectory()+"/tianyuan/user/image.jpg";
		}catch(Exception e){
			
		}
		File dir=new File(imagepath).getParentFile();
		if(!dir.exists()){
			dir.mkdirs();
		}
		return imagepath;
	}
	@Override
	public void onPickPhoto() {
		String filepath=getImageSavePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes straight to the save path, so onActivityResult does not need the
		// returned intent for this case.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filepath)));
		startActivityForResult(intent, CODE_TAKE_PHOTO);
	}
	@Override
	public void onPickAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, CODE_PICK_PHOTO);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. A null data intent or a failed copy is caught and logged,
		// and the cropper does not open.
		if (requestCode == CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
			openCroper(getImageSavePath());
		}
		if (requestCode == CODE_PICK_PHOTO && resultCode == RESULT_OK) {
			try {
				ContentResolver cr = getApplicationContext().getContentResolver();
				Uri uri=data.getData();
				String filepath=getImageSavePath();
				InputStream is = cr.openInputStream(uri);
				// The album image is copied into the same save file so the cropper always receives
				// a file path, never a content URI.
				FileHelper.writeToFile(filepath, is);
				is.close();
				openCroper(filepath);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The cropper returns the cropped file's path under CROP_FILE_PATH, which is then
		// uploaded.
		if (requestCode == REQUEST_COPRER && resultCode == RESULT_OK) {
			String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
			uploadImage(filepath);
		}
		// Only a RESULT_OK return from these five pages triggers a balance refresh. REQUEST_LOGIN
		// results are not handled here.
		if((requestCode == BALANCE_CODE && resultCode == RESULT_OK) || (requestCode == REQUEST_MESSAGE && resultCode == RESULT_OK)
				|| (requestCode == REQUEST_COUPONS && resultCode == RESULT_OK)
				|| (requestCode == REQUEST_ORDER && resultCode == RESULT_OK)
				|| (requestCode == REQUEST_INTEGRAL && resultCode == RESULT_OK)){
			freshBalance();
		}
		
	}
	public void openCroper(String filepath){
		Bundle extras = new Bundle();
		extras.putString("filepath", filepath);
		PageIntent intent = new PageIntent(this,ImageCroper.class);
		intent.setExtras(extras);
		startPagementForResult(intent, REQUEST_COPRER);
	}
	
	/**
	 * Reads the token without a null check, so it assumes a logged-in user (see the avatar click
	 * handler). The file is sent as the multipart field "uploadedfile" together with userid and
	 * token.
	 */
	public void uploadImage(String filepath){
		loadDialog.show();
		
		App app=(App)getApplication();
		UserToken token=app.getUserToken();
		HashMap<String,String> params=new HashMap<String, String>();
		params.put("userid", token.getUserid());
		params.put("token", token.getUsrToken());
		HashMap<String, File> files = new HashMap<String, File>();
		files.put("uploadedfile", new File(filepath));
		HttpRequest.getInstance().uploadFile("https://www.appserver.example/apisecond.php?c=Member&a=changeAvatar",params,files,new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				uploadResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				uploadResult(null);
			}
		});
	}
	
	/**
	 * Unlike the other replies, this one is read directly, with no safejson layer. A missing key
	 * or bad JSON leaves success false, so the error toast shows. On success the App is given the
	 * new picture URL.
	 */
	public void uploadResult(String response){
		loadDialog.hide();
		String message ="";
		boolean success=false;
		String pic_url = "";
		try{
			JSONObject rtr =new JSONObject(response);
			success=rtr.getBoolean("success");
			message=rtr.getString("message");
			pic_url=rtr.getString("picurl");
		}catch(Exception e){			
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message="数据格式错误";
		}
		if(success){
			App app=(App)getApplication();
			app.updateUsrImage(pic_url);
			doToast("修改头像成功");
		}else{
			doToast(message);
		}
		
	}
	/**
	 * Guards balanceTask so that a refresh cancels any request still in flight before starting
	 * another, leaving at most one tracked balance request.
	 */
	Object balanceLock=new Object();
	HttpSubtask balanceTask;
	
	/**
	 * Logged out, it clears the numbers and hides all three unread markers instead of calling the
	 * server.
	 */
	public void freshBalance(){
		synchronized (balanceLock) {
			if(balanceTask!=null){
				balanceTask.cancle();
			}
			App app=(App)getApplication();
			UserToken user=app.getUserToken();
			if(user==null){
				accountText.setText("");
				scoreText.setText("");
				messageRead.setVisibility(View.GONE);
				couponsRead.setVisibility(View.GONE);
				orderRead.setVisibility(View.GONE);
			}else{
				requestBalance();
			}
		}
	}
	public void requestBalance(){
		JSONObject obj = new JSONObject();
		try {
			App app=(App)getApplication();
			UserToken user=app.getUserToken();
			obj.put("userid", user.getUserid());
			obj.put("token",user.getUsrToken());
		}catch(Exception e){
			e.printStackTrace();
		}
		// The returned task is stored while freshBalance still holds balanceLock, so a later
		// refresh can cancel it.
		balanceTask=HttpRequest.getInstance().executePost("https://www.appserver.example/apisecond.php?c=Member&a=my",obj,
		  new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				balanceResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				balanceResult(null);	
			}
		});
	}
	

	/**
	 * The defaults apply when the reply is missing or unparsable. With success left false, nothing
	 * on screen changes except the error paths below.
	 */
	public void balanceResult(String response){
		String message ="";
		boolean success=false;
		int error_code = -1;
		float balance = 0;
		int unread_messages = 0;
		int score = -1;
		int orderread = -1;
		int couponnew = -1;
		try{
			JSONObject rtr =new JSONObject(response);
			String safejson = rtr.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json = new JSONObject(safejson);
			success=RegHelper.getJSONBoolean(json, "success");
			error_code = RegHelper.getJSONInt(json, "error_code");
			balance = RegHelper.getJSONFloat(json, "balance");
			unread_messages = RegHelper.getJSONInt(json, "unread_messages");
			score = RegHelper.getJSONInt(json, "score");
			orderread = RegHelper.getJSONInt(json, "orderread");
			couponnew = RegHelper.getJSONInt(json, "couponnew");
		}catch(Exception e){			
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message=getResources().getString(R.string.analytical_exception);
		}
		if(success){
			scoreText.setText(score+"");
			// The pattern always shows two decimals and at least one integer digit: 12.5 becomes
			// "12.50" and 0 becomes "0.00".
			accountText.setText(new DecimalFormat("##########0.00").format(balance));
			// Each marker shows for any nonzero count and hides only on exactly 0.
			messageRead.setVisibility(unread_messages==0?View.GONE:View.VISIBLE);
			couponsRead.setVisibility(couponnew==0?View.GONE:View.VISIBLE);
			orderRead.setVisibility(orderread==0?View.GONE:View.VISIBLE);
		}else{
			App app = (App) getApplication();
			if (error_code == 2) {
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			}
			// After an error_code 2 logout the token is null, so the toast is skipped and only the
			// login page appears.
			if (app.getUserToken()!=null) {
				doToast(message);
			}
		}
	}
	
	/**
	 * Holds the server's is_set value, with -1 meaning not yet known. openChild forwards it to the
	 * settings page only once it is known.
	 */
	int is_set=-1;
	
	private void getIsSetTraderPassword(){
		App app=(App)getApplication();
		UserToken user=app.getUserToken();
		JSONObject obj = new JSONObject();
		try {
			// Logged out, empty strings are sent for userid and token, and the request still goes
			// out.
			obj.put("userid", user==null?"" : user.getUserid());
			obj.put("token",user==null?"" : user.getUsrToken());
		}catch(Exception e){
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.appserver.example/apisecond.php?c=Member&a=isSetTraderPassword",obj,
		  new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onIsSetTraderPasswordResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onIsSetTraderPasswordResult(null);	
			}
		});
	}
	
	/**
	 * Only updates is_set, and only when success is true and is_set parses. On any failure it
	 * stays at its last value, so settings may open without the extra.
	 */
	private void onIsSetTraderPasswordResult(String response) {
		String message ="";
		boolean success=false;
		try{
			JSONObject rtr =new JSONObject(response);
			String safejson = rtr.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json = new JSONObject(safejson);
			success=json.getBoolean("success");
			json.getInt("error_code");
			message=json.getString("message");
			if(success){
				is_set=json.getInt("is_set");
			}
		}catch(Exception e){			
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message=getResources().getString(R.string.analytical_exception);
		}
	}
}
