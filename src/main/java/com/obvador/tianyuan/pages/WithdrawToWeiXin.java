/*
 * Lets the user request a withdrawal of a typed amount to a WeChat account. On build it fetches
 * the account name and balance; the name is kept unmasked in cashto for the request, while the
 * screen masks an 11-character name. A text watcher limits the amount field to two decimal places
 * and a single leading zero. The withdraw button posts the amount, cashto and fixed pay_type and
 * phonetype values, then shows the server's message. Error code 2 from either call clears the
 * stored token and opens login, but only the balance load reloads after login.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import java.text.MessageFormat;

import org.json.JSONObject;

public class WithdrawToWeiXin extends PageSingle {
	LoadingDialog loadDialog;
	/**
	 * Request code given to login from the balance load, checked in onPagementResult.
	 */
	final int REQUEST_LOGIN=1;
	/**
	 * Account name from the balance reply, sent as the withdrawal destination; it stays null until
	 * that reply succeeds.
	 */
	String cashto;
	
	ImageView loadImage;
 
	TextView accountText;
	TextView balanceText;
	EditText withAccount;
	TextView weixinID;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.widthdraw_weixin);
		
		loadDialog = new LoadingDialog(this);
	
		 Button closeBttn=(Button)findViewById(R.id.closeBttn);
		 closeBttn.setOnClickListener(new View.OnClickListener(){
		  @Override
		  public void onClick(View v) {
		   close();
		  }
		 });
		 
		accountText=(TextView)findViewById(R.id.accountText);
		balanceText=(TextView)findViewById(R.id.balanceText);
		withAccount=(EditText)findViewById(R.id.withAccount);
		weixinID=(TextView)findViewById(R.id.weixinID);
		loadImage=(ImageView)findViewById(R.id.loadImage);
		
		//文本框只能输入小数点等于两位小数
		withAccount.addTextChangedListener(new TextWatcher(){
		         // Examples: "12.345" is cut to "12.34", "." becomes "0." and "05" becomes "0";
		         // each setText fires the watcher again, but the rewritten text passes every
		         // check, so it does not loop.
		         public void onTextChanged(CharSequence s, int start, int before, int count) {
		             if(s.toString().contains(".")) {   //判断字符串中是否包含小数点
		                 if(s.length()-1-s.toString().indexOf(".")>2) {  //判断小数点后几位
		                     s = s.toString().subSequence(0,s.toString().indexOf(".")+3);  //截取小数点后两位
		                     withAccount.setText(s);
		                     withAccount.setSelection(s.length());  //将光标移至文字末尾
		                 }
		             }
		             // substring(0) returns the whole string, so this matches only when the
		             // trimmed text is exactly ".".
		             if(s.toString().trim().substring(0).equals(".")) {  //如果第一个字符就是小数点，自动在前面补“0”
		                 s= "0" + s;
		                 withAccount.setText(s);
		                 withAccount.setSelection(2);
		             }
		             // "0.5" is kept; "05" is cut back to "0", so a leading zero can only be
		             // followed by a point.
		             if(s.toString().startsWith("0")&&s.toString().trim().length()>1) {  //如果首字符是“0”总长度大于1，强制输入第二位为小数点
		                 if(!s.toString().substring(1, 2).equals(".")) {
		                     withAccount.setText(s.subSequence(0,1));
		                     withAccount.setSelection(1);
		                 }
		             }
		         }
		             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		             }
		             public void afterTextChanged(Editable s) {
		             }
		     });
		
		//微信提现
		Button weiWithdraw=(Button)findViewById(R.id.weiWithdraw);
		weiWithdraw.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 String account=withAccount.getText().toString().trim();
				 if(TextUtils.isEmpty(account))
				 {
					 doToast("请输入提现金额");
					 return;
				 }
				 doToast("微信提现");
				 // Float.valueOf works on the trimmed text; the watcher has already limited it to
				 // two decimals.
				 getWeiXinData(Float.valueOf(account));
			}
		});
		
		
		getRechargeData();
	}
	
	/**
	 * Loads the account name and balance for display, and shows the loading animation until the
	 * reply arrives.
	 */
	private void getRechargeData()
	{
		AnimationDrawable anim=(AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(anim);
		anim.start();
		
		App app=(App)getApplication();
		UserToken user = app.getUserToken();
		
		JSONObject obj=new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.server.example/apisecond.php?c=Member&a=recharge"
				, obj, new HttpRequest.ResultListener(){

					@Override
					public void onRightResult(String response) {
						onRechargeResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onRechargeResult(null);
					}			
			
		});
		
	}
	
	private void onRechargeResult(String response)
	{
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		int error_code=-1;
		String message="";
		boolean success=false;
		String username = "";
		float balance=0;
		try {
			JSONObject json=new JSONObject(response);
			String safejson=json.getString("safejson");
			safejson=SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1=new JSONObject(safejson );
			success=json1.getBoolean("success");
			error_code=json1.getInt("error_code");
			if(success)
			{
				username=json1.getString("username");
				
				String balance_t=(json1.getString("balance"));
				// The balance string is parsed to a float and shown by string concatenation, e.g.
				// "12.5" is shown as 12.5.
				balance=Float.valueOf(balance_t);
			}
			
		} catch (Exception e) {
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message=getResources().getString(R.string.analytical_exception);
			
			success=false;
		}
			
		if(success)			
		{
			cashto=username;
			// Example: the 11-character name "abcdefghijk" is shown as "abc****hijk"; names of any
			// other length are shown in full.
			if(username.length()==11){
				// mask the middle digits of an 11-digit phone number
				username = username.substring(0, 3) + "****" + username.substring(username.length()-4, username.length());	
			}
			accountText.setText(MessageFormat.format("账户 : {0}", username));
			balanceText.setText("余额(元) :  "+balance);
			// The WeChat line shows the same masked name as the account line.
			weixinID.setText(MessageFormat.format("微信 : {0}", username));
		}
		else if(error_code==2)
		{
			App app=(App)getApplication();
			app.setUserToken(null);
			
			PageIntent intent=new PageIntent(this,UsrLogin.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		}
		else
		{
			doToast(message);
		}
	}
	
	//提交微信提现
	private void getWeiXinData(float amount)
	{
		loadDialog.show();
		App app=(App)getApplication();
		UserToken user = app.getUserToken();
		
		JSONObject obj=new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("amount", Double.parseDouble(Float.toString(amount)));
			// pay_type and phonetype are sent as fixed numbers on every request.
			obj.put("pay_type", 3);
			obj.put("cashto", cashto);
			obj.put("phonetype", 2);
		}  catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.server.example/apisecond.php?c=Member&a=applyCash"
				, obj, new HttpRequest.ResultListener(){

					@Override
					public void onRightResult(String response) {
						onWeiXinResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onWeiXinResult(null);
					}			
			
		});
		
		
	}
	
	private void onWeiXinResult(String response)
	{
		loadDialog.hide();
		int error_code=-1;
		
		boolean success=false;
		String message="";
		try {
			  
			JSONObject json=new JSONObject(response);
			String safejson=json.getString("safejson");
			safejson=SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1=new JSONObject(safejson );
			success=json1.getBoolean("success");
			error_code=json1.getInt("error_code");			
			
			// The server's message is read whether or not success is true, so the toast shows the
			// server's own text.
			message=json1.getString("message");
				
		} catch (Exception e) {
			if(response==null)
				message=getResources().getString(R.string.load_exception);
			else
				message=getResources().getString(R.string.analytical_exception);
			
			success=false;
		}	

			
		// Unlike the balance load, login opens here without a request code, so no reload follows
		// it.
		if(!success&&error_code==2)
		{
			App app=(App)getApplication();
			app.setUserToken(null);
			
			PageIntent intent=new PageIntent(this,UsrLogin.class);
			startPagement(intent);
		}
		
		// With code 2 no toast is shown, because the login page is opened instead.
		if(error_code!=2){
			doToast(message);
		}	

	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// After a successful login the name and balance are fetched again.
		if(requestCode==REQUEST_LOGIN&&resultCode==Activity.RESULT_OK)
		{
			getRechargeData();
		}
	}	
}
