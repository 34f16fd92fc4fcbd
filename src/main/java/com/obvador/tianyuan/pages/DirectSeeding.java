/*
 * Drives a purchase page for a seeding plan: onBuild wires the views and listeners, then calls
 * getSeedingData, which posts the plan id and quantity with the user's token and fills the page
 * from the reply. Submitting checks the address and the agreement box, then asks the server
 * whether a trade password exists; if it does, SubmitDialog collects it and setCommitOrder places
 * the order. Each reply is unwrapped the same way: an outer JSON whose safejson field goes through
 * SafeEncode.decodeZhaocai and is parsed again. An error_code of 2 clears the stored token and
 * opens login, and the coupon, address, recharge and login sub-pages report back through
 * onPagementResult.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PaySuccessDialog;
import com.obvador.tianyuan.dialog.RechargeDialog;
import com.obvador.tianyuan.dialog.SubmitDialog;
import com.obvador.tianyuan.object.AddressObject;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.ScrollLayout;

import java.text.DecimalFormat;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectSeeding extends PageSingle  {
	/**
	 * Request codes that onPagementResult matches. Only the login, recharge and coupon codes come
	 * back from flows that reload or recompute; the address code just replaces addressA.
	 */
	final int REQUEST_LOGIN =1;
	final int REQUEST_ADDRESS_CODE =3;
	final int REQUEST_RECHARGE_CODE =4;
	final int REQUEST_COUPONS_CODE =5;
	ScrollLayout directLayout;
	FrameLayout clickAddress,hasAddress;
	TextView noAddress,nameText,mobileText,addressText;
										      
	ImageView seedImage,agreeImag,loadImage;					 
	TextView seedName,seedGrow,seedHarvest,seedPrice;
	TextView agreeText,seedCommit,balanceText,payable,tishiTotal;
	LinearLayout tishiLayout;
	TextView tishiTitle,tishiMoney,tishiContent;
	FrameLayout couponsFrame;
	TextView couponsText;							
	
	/**
	 * The delivery address. It is null when the server sends an empty consignee, and submission is
	 * refused while it is null. Its id is sent as addressid with the order.
	 */
	AddressObject addressA;
				
	/**
	 * Both come from the page extras first and are then overwritten by the load reply, so the
	 * order request sends the server's values.
	 */
	int planid,number;
	
	LoadingDialog loadDialog;
	SubmitDialog submintDialog;
	RechargeDialog rechDialog;
	PaySuccessDialog payDialog;
	ConfirmDialog confDialog;
	
	String url;  //播地协议网址
	
	/**
	 * allmoneys is the plan total, balances is the account balance, and upmoney is the payable
	 * amount left after discounts. upmoney is only recomputed by setPagMoney and is what both the
	 * submit dialog and the order request use.
	 */
	float allmoneys=0,balances=0,upmoney=0;
	Handler handler = new Handler();
	float youhuimoney=0;
	/**
	 * couponnums stays -1 when the reply has no coupons object, and that -1 is what the coupon
	 * label shows. A couponid of 0 means no coupon is applied.
	 */
	int couponnums = -1,couponid=0;
	
	/**
	 * Posted 3000 ms after a successful purchase so the page closes itself while the success
	 * dialog counts down. onClose removes it so it cannot run after the page has closed.
	 */
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			close();	
		}
	};
	
	
	@Override
	public void onBuild() {
		setContentView(R.layout.direct_seeding);
		
		loadDialog = new LoadingDialog(this);
		submintDialog  = new SubmitDialog(this);
		rechDialog = new RechargeDialog(this); 
		payDialog = new PaySuccessDialog(this);
		confDialog = new ConfirmDialog(this);

		// Extras with no entry for these keys read as 0 through getInt.
		planid = getExtras().getInt("planid");
		number = getExtras().getInt("number");
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		
		directLayout = (ScrollLayout) findViewById(R.id.directLayout);
		clickAddress = (FrameLayout) findViewById(R.id.clickAddress);
		hasAddress = (FrameLayout) findViewById(R.id.hasAddress);
		noAddress = (TextView) findViewById(R.id.noAddress);
		
		nameText = (TextView) findViewById(R.id.nameText);
		mobileText = (TextView) findViewById(R.id.mobileText);
		addressText = (TextView) findViewById(R.id.addressText);;

		seedImage = (ImageView) findViewById(R.id.seedImage);
		seedName = (TextView) findViewById(R.id.seedName);
		seedGrow = (TextView) findViewById(R.id.seedGrow);
		seedHarvest = (TextView) findViewById(R.id.seedHarvest);
		seedPrice = (TextView) findViewById(R.id.seedPrice);
		agreeText = (TextView) findViewById(R.id.agreeText);
		agreeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		agreeText.getPaint().setAntiAlias(true);
		agreeImag  = (ImageView)findViewById(R.id.agreeImag);
		// The agreement box starts ticked; tapping the image toggles it, and the submit handler
		// requires it to be selected.
		agreeImag.setSelected(true);
		balanceText = (TextView)findViewById(R.id.balanceText);
		payable = (TextView)findViewById(R.id.payable);
		tishiTotal = (TextView)findViewById(R.id.tishiTotal);
		
		loadImage = (ImageView)findViewById(R.id.loadImage);
		tishiLayout = (LinearLayout)findViewById(R.id.tishiLayout);
		tishiTitle = (TextView)findViewById(R.id.tishiTitle);
		tishiMoney = (TextView)findViewById(R.id.tishiMoney);
		tishiContent = (TextView)findViewById(R.id.tishiContent);
		
		couponsFrame = (FrameLayout)findViewById(R.id.couponsFrame);
		couponsText = (TextView)findViewById(R.id.couponsText);
		couponsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the current couponid so the picker can mark the coupon already applied.
				// The picked coupon comes back under REQUEST_COUPONS_CODE.
				PageIntent intent = new PageIntent(DirectSeeding.this,SelectCoupons.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fromtype", 2);
				bundle.putString("goods_ids", String.valueOf(planid));
				bundle.putInt("couponid", couponid);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_COUPONS_CODE);
			}
		});
		
		clickAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App app = (App) getApplication();
				UserToken user = app.getUserToken();
				// This login is started without a request code, so returning from it does not
				// reload the page data.
				if(user==null){
					PageIntent intent = new PageIntent(DirectSeeding.this,UsrLogin.class);
					startPagement(intent);
					return ;
				}
				
				PageIntent intent = new PageIntent(DirectSeeding.this,ReceiveAddress.class);
				Bundle bundle = new Bundle();
				bundle.putInt("style", 1);
				bundle.putParcelable("addressObject", addressA);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_ADDRESS_CODE);
			}
		});
		
		
		FrameLayout seedFrame = (FrameLayout)findViewById(R.id.seedFrame);
		seedFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent  = new PageIntent(DirectSeeding.this,SeedDetails.class);
				Bundle bundle  = new Bundle();
				bundle.putInt("id",planid);
				intent.setExtras(bundle);
				startPagement(intent);
			}
		});
		
		agreeImag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				agreeImag.setSelected(!agreeImag.isSelected());
			}
		});
		agreeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(DirectSeeding.this,WebViewPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "种植协议");
				// url is null until a successful load sets it from the reply.
				bundle.putString("url", url);
				bundle.putBoolean("isShare", false);
				intent.setExtras(bundle);
				startPagement(intent); 
			}
		});
		
		seedCommit  = (TextView)findViewById(R.id.seedCommit);
		// Stays disabled until onSeedingResult enables it on a successful load, so an order cannot
		// be started before the amounts and planid are known.
		seedCommit.setEnabled(false);
		seedCommit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(addressA == null){
					doToast("请填写收货地址");
					return ;
				}
				
				if(agreeImag.isSelected() == false){
					doToast("请同意种植协议");
					return ;
				}
				
				// Both local checks pass before any network call. The trade-password check then
				// decides whether the password dialog or the set-password prompt appears.
				getIsSetTraderPassword();
				
			}
		});
		
		rechDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
			@Override
			public void onClick(PageDialog dialog) {
				 
		            // Recharge is started for a result so that a completed recharge reloads the
		            // page and picks up the new balance.
		            PageIntent intent = new PageIntent(DirectSeeding.this,InputAccount.class);
		            startPagementForResult(intent, REQUEST_RECHARGE_CODE);
		            dialog.hide();
		        
				
			}
		});
		
		
		submintDialog.setOnCallBackListener(new SubmitDialog.onCallBackListener() {			
			@Override
			public void onCallBack(String password) {
				// The password entered in the dialog goes straight into the order request.
				setCommitOrder(password);
			}
		});
	
		
		getSeedingData();
		
	}
		
	private void getSeedingData() {
		// The loading animation runs until onSeedingResult hides it, or until the missing-token
		// branch below hides it before returning.
		AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(anim); 
		anim.start(); 
		
		String path = "https://www.farmapp.example/apisecond.php?c=seedorder&a=buy1";
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		if(user==null){
			loadImage.setVisibility(View.GONE);
			loadImage.setImageDrawable(null);
			PageIntent intent = new PageIntent(DirectSeeding.this,UsrLogin.class);
			// Login is started for a result, so a successful login calls getSeedingData again and
			// the page retries with the new token.
			startPagementForResult(intent,REQUEST_LOGIN);
			return ;
		}
		 try {
				obj.put("userid",user.getUserid() );
				obj.put("token", user.getUsrToken());
				obj.put("planid", planid);
				obj.put("number", number);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		// Both outcomes go to onSeedingResult. An error passes null so the parser can tell a
		// failed request from an unreadable reply.
		HttpRequest.getInstance().executePost(path, obj, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onSeedingResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onSeedingResult(null);
			}
		});
	}
	
	
	
	
	
	
	/**
	 * Parses the load reply and fills the page. Any exception inside the try, such as a missing
	 * key or a non-numeric price, turns the whole load into a failure: the submit button stays
	 * disabled and the content layout becomes invisible.
	 */
	private void onSeedingResult(String response) {
		
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		String message = null;
		boolean success=false;
		int error_code = -1;
		JSONObject json = null;
		JSONObject body = null;
		
		String seedname="";
		String minoutput="";
		String maxouput="";
		String defalutpic="";
		
		float price = 0;
		
		String youhuitishi1="";
		String youhuitishi2="";
		
		int addressid;
		
		boolean tishi = false;  //是否有优惠卷提示
		int usecoupon = -1; // 下边是否需要显示优惠券
		
		
		try {
			json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			if(success && RegHelper.getJSONObjectText(json, "data")){
				body = json.getJSONObject("data");
				
				// An empty addressid string becomes -1 instead of letting getInt throw on it.
				if(body.getString("addressid").equals("")){
					addressid = -1; 
				}else{
					addressid = body.getInt("addressid");
				}
				String consignee = body.getString("consignee");
				String mobile = body.getString("mobile");
				String province = body.getString("province");
				String city = body.getString("city");
				String district = body.getString("district"); 
				String address = body.getString("address");
					
				if(consignee.equals("")){
					addressA = null;
				}else{
					addressA = new AddressObject(addressid,consignee,mobile,province,city,district,address,-1);
				}
				
				seedname = body.getString("seedname");
				price = Float.parseFloat(body.getString("price"));
				minoutput = body.getString("minoutput");
				maxouput =  body.getString("maxouput");
				defalutpic = body.getString("defalutpic");
				
				String allmoney = body.getString("allmoney");
				// Empty amounts are read as zero; for example, a blank balance shows as ¥0.0
				// instead of failing the parse.
				if(allmoney.equals("")) allmoney = "0";
				allmoneys = Float.parseFloat(allmoney);
				
				planid = body.getInt("planid");
				number = body.getInt("number");
				
				tishi = RegHelper.getJSONObjectText(body, "youhuitishi1");
				youhuitishi1 = body.getString("youhuitishi1");
				youhuimoney = Float.valueOf(body.getString("youhuimoney"));
				
				youhuitishi2 = body.getString("youhuitishi2");
				
				String balance = body.getString("balance");
				if(balance.equals("")) balance = "0";
				balances = Float.parseFloat(balance);
				 
				url = body.getString("url");
				// Coupon details are optional. Without them usecoupon stays -1, which hides the
				// coupon row, and couponnums keeps its previous value.
				if(RegHelper.getJSONObjectText(body, "coupons")){
					JSONObject coupobj = body.getJSONObject("coupons");
					usecoupon = RegHelper.getJSONInt(coupobj, "usecoupon");
					couponnums = RegHelper.getJSONInt(coupobj, "couponnums");
				}
			}
		} catch (Exception e) {
			success = false;
			// A null response can only come from onErrorResult, so it picks the load message; a
			// response that arrived but failed to parse picks the analytical message.
			if(response == null){
				message = getResources().getString(R.string.load_exception);
			}else{
				message = getResources().getString(R.string.analytical_exception);
			}
		}
		
		seedCommit.setEnabled(success);	
		directLayout.setVisibility( success? View.VISIBLE : View.INVISIBLE);
		if(success){			
			hasAddress.setVisibility( (addressA==null)? View.GONE : View.VISIBLE);
			noAddress.setVisibility( (addressA==null)? View.VISIBLE : View.GONE);		
			
			ImagePool.getInstance().displayCloudImage(seedImage,defalutpic );
			seedName.setText(MessageFormat.format("{0}",seedname));
			seedGrow.setText("¥"+price+"/㎡ X "+number+"㎡");
			seedHarvest.setText(MessageFormat.format("预计收获:{0}~{1}kg",minoutput,maxouput));	
			// Formats the total with two decimals; for example, 100 becomes 100.00 and 12.5
			// becomes 12.50.
			DecimalFormat decimalFormat=new DecimalFormat("########0.00");
			String p = decimalFormat.format(allmoneys); 
			seedPrice.setText(MessageFormat.format("¥{0}",p));	
			// A reload drops any coupon chosen earlier, so the payable amount is recomputed from
			// the server discount alone.
			couponid = 0;
			setPagMoney(allmoneys,youhuimoney,0);
			balanceText.setText(MessageFormat.format("¥{0}",balances));
			
			if(addressA!=null){
				nameText.setText(MessageFormat.format("姓名:{0}",addressA.getConsignee()));
				mobileText.setText(addressA.getMobile());
				addressText.setText(MessageFormat.format("地址:{0}",
						addressA.getProvince()+addressA.getCity()+addressA.getDistrict()+addressA.getAddress()));
			}
			
			tishiLayout.setVisibility((tishi)? View.VISIBLE:View.GONE);
			tishiTitle.setText(youhuitishi1);
			tishiMoney.setText(MessageFormat.format("-¥{0}",youhuimoney));
			tishiContent.setText(youhuitishi2);
			
			
			couponsFrame.setVisibility( (usecoupon==1)? View.VISIBLE:View.GONE);
			// The label shows the coupon count and a not-yet-used note. onPagementResult rebuilds
			// the same label when a coupon is picked or cleared.
			couponsText.setText(Html.fromHtml(
					MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\n<font color=#928f8a>{1}</font>",
					couponnums,"尚未使用优惠券")));
			
		}else{
			 
			 
			// Error code 2 clears the stored token before sending the user to login, and login
			// success triggers a reload through REQUEST_LOGIN.
			if(error_code == 2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(DirectSeeding.this,UsrLogin.class);
				startPagementForResult(intent,REQUEST_LOGIN);
				return ;
			}
			doToast(message); 	
		}
		
	}
	
	/**
	 * Adds the coupon price to the server discount and subtracts the sum from the total, clamping
	 * the payable amount at zero. For example, a total of 100, a server discount of 10 and a
	 * coupon of 5 give a payable of 85 and show a discount of 15. The discount note is hidden
	 * unless the shown discount is above zero.
	 */
	private void setPagMoney(float allmoneys,float youhuimoneys,float couponPrice){
		youhuimoneys += couponPrice;
		upmoney = allmoneys-youhuimoneys>0 ? allmoneys-youhuimoneys:0;
		youhuimoneys = (couponPrice)>=(allmoneys-youhuimoneys)? (allmoneys-youhuimoneys):youhuimoneys;
		payable.setText(MessageFormat.format("应付款:¥{0}",upmoney));		
		tishiTotal.setVisibility((youhuimoneys>0)?View.VISIBLE:View.GONE );
		tishiTotal.setText(MessageFormat.format("(已优惠¥{0}元)",youhuimoneys));
		
	}
	
	private void getIsSetTraderPassword(){

		// The loading dialog stays up until onIsSetTraderPasswordResult hides it, for both success
		// and error replies.
		loadDialog.show();
		String path = "https://www.farmapp.example/apisecond.php?c=Member&a=isSetTraderPassword";
		
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(path, obj, new HttpRequest.ResultListener() {
			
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
	 * is_set is read only on success. A 0 prompts the user to set a trade password, a 1 opens the
	 * password dialog with the balance and payable amount, and any other value does nothing
	 * visible.
	 */
	private void onIsSetTraderPasswordResult(String response){
		loadDialog.hide();
		String message = null;
		boolean success=false;
		int error_code = -1;
		int is_set = -1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			if(success){
				is_set = json.getInt("is_set");
			}
			
			
		} catch (Exception e) {
			success = false;
			if(response == null){
				message = getResources().getString(R.string.load_exception);
			}else{
				message = getResources().getString(R.string.analytical_exception);
			}
		}
		if(success){
			
			if(is_set == 0){  // 未设置交易密码
			  	 
			    String message1="设置交易密码";
			    String lable = "设置";
				confDialog.setMessage(message1);
				// is_set is copied into a final local so the anonymous listener can read it. In
				// this branch its value is always 0.
				final int isSet = is_set;
		        confDialog.setPositiveButton(lable, new PageDialog.OnClickListener() {  
		            @Override  
		            public void onClick(PageDialog dialog) { 
		            	 if(isSet==0){
		            		 PageIntent intent = new PageIntent(DirectSeeding.this,SetPassword.class);
		            		 startPagement(intent);
		            	 }
		            	 dialog.hide(); 
		            }  
		        });
		        
		        confDialog.show();
			}else if(is_set==1){
				submintDialog.setData(balances, upmoney, 0); 
				submintDialog.show();
			}
			
		}else{
			if(error_code == 2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(DirectSeeding.this,UsrLogin.class);				
				// Unlike the load path, this login is not started for a result, so the page is not
				// reloaded afterwards.
				startPagement(intent);
				return ;
			}
			doToast(message); 	
		}
	}
	
	

	
	/**
	 * Sends the order using the amounts and ids set by the latest load and by any coupon choice.
	 * It relies on addressA and the user token being present, which the submit checks and the
	 * earlier load provide.
	 */
	void setCommitOrder(String password){
		loadDialog.show();
		String path = "https://www.farmapp.example/apisecond.php?c=seedorder&a=buy2";
		JSONObject obj = new JSONObject(); 
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("planid", planid);
			obj.put("number", number);
			// Going through the float's decimal string keeps the sent price as it reads. For
			// example, 85.1f becomes 85.1, whereas widening the float directly would give
			// 85.09999847412109.
			obj.put("price", Double.parseDouble(Float.toString(upmoney)));    
			obj.put("message", ""); 
			obj.put("addressid", addressA.getId());
			obj.put("paypassword",password);
			obj.put("couponid", couponid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(path, obj, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onCommitResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onCommitResult(null); 
			}
		});
	}
	
	/**
	 * Handles the order reply. On success, the pay dialog counts down from 3 and the page closes
	 * after 3 seconds. Error code 2 sends the user to login, code 8 opens the recharge dialog, and
	 * any other failure shows the message as a toast.
	 */
	private void onCommitResult(String response) {
		loadDialog.hide();
		String message = null;
		boolean success=false;
		int error_code = -1;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			
		} catch (Exception e) {
			success = false;
			if(response == null){
				message = getResources().getString(R.string.load_exception);
			}else{
				message = getResources().getString(R.string.analytical_exception);
			}
		}
		
		if(success){
			payDialog.setMessage("购买成功");
			payDialog.setTimes(3);
			payDialog.show();
			handler.postDelayed(runnable, 3000); 
		}else{
			if(error_code == 2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(DirectSeeding.this,UsrLogin.class);				
				startPagement(intent);
				return ;
			}else if(error_code==8){		
				rechDialog.setMessageColor(false);
				rechDialog.show();
				
			}else{
				doToast(message); 	
			}
		}
	}
	
	
	/**
	 * Returns the text after the last occurrence of res, skipping one character past its start.
	 * For example, "a/b/c" with "/" gives "c". If res is absent, lastIndexOf gives -1, so the
	 * whole string is returned.
	 */
	public String getStringText(String context,String res){
		context = context.substring(context.lastIndexOf(res)+1, context.length()); 
		return context;
	}
	@Override
	public void onClose() {
		super.onClose();
		handler.removeCallbacks(runnable);
	}

	@Override 
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		
		if(requestCode == REQUEST_ADDRESS_CODE && resultCode == Activity.RESULT_OK){
			// The address page returns the chosen address under the key object. A null value
			// switches the view back to the no-address state.
			addressA = data.getParcelable("object");
			hasAddress.setVisibility( (addressA==null)? View.GONE : View.VISIBLE);
			noAddress.setVisibility( (addressA==null)? View.VISIBLE : View.GONE);	
			if(addressA!=null){
				nameText.setText("姓名:" + addressA.getConsignee());
				mobileText.setText(addressA.getMobile());
				addressText.setText("地址:" + addressA.getProvince() + addressA.getCity() + 
						addressA.getDistrict() + addressA.getAddress());
			}
			
			
		}
		
		if(requestCode == REQUEST_RECHARGE_CODE && resultCode == Activity.RESULT_OK){
			getSeedingData();
		}
		
		if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
			getSeedingData();
		}
		
		// A chosen coupon's price is added on top of the server discount. Clearing the selection
		// resets couponid to 0 and restores the discount without the coupon.
		if(requestCode == REQUEST_COUPONS_CODE && resultCode == Activity.RESULT_OK){
			
			if(data==null)return ;
			
			// A reply without the select flag is treated as no coupon selected.
			boolean select = data.getBoolean("select",false);
			String text;
			if(select){
				couponid = data.getInt("couponid");
				float price = data.getFloat("price");
				setPagMoney(allmoneys,youhuimoney,price);
				text = MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\t\t\t<font color=#928f8a>已使用优惠券{1}元</font>",
						couponnums,price);		
			}else{
				couponid = 0;
				setPagMoney(allmoneys,youhuimoney,0);
				text = MessageFormat.format("<font color=#ee9b00>优惠券（{0}张）</font>\n<font color=#928f8a>{1}</font>",
						couponnums,"尚未使用优惠券");	
			}
			
			couponsText.setText(Html.fromHtml(text));
			
			
		}
	}

}
