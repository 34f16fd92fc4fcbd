/*
 * Shows the freight charge for one distribution order and pays it from the user's account balance.
 * onBuild wires the dialogs and calls getLogisData, whose reply fills the shared cost and balance
 * fields. The pay button checks login, then either offers a recharge or asks the server whether a
 * trade password exists. That answer leads either to a set-password prompt or to the submit
 * dialog, whose password callback sends the payment through setPayLogistOrder. A successful
 * payment shows the success dialog, which closes the page with a result. Returning from a recharge
 * reloads the figures.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;

import java.text.MessageFormat;

import org.json.JSONObject;

public class LogisticsPayment extends PageSingle {
	private static final int REQUEST_RECHARGE_CODE=2;
	/**
	 * One instance of each dialog is created in onBuild and reused for every request, so the
	 * callbacks set there stay attached.
	 */
	LoadingDialog loadDialog=null;
	PaySuccessDialog payDialog=null;
	SubmitDialog submintDialog=null;
	ConfirmDialog confDialog=null;
	RechargeDialog rechDialog=null;
	ImageView loadImage=null;
	TextView totalWeight=null;
	TextView totalPay=null;
	TextView mustPay=null;
	TextView logisExplain=null;
	TextView balanceText=null;
	/**
	 * The fields below are filled by onLogisResult and read later by the pay button and the submit
	 * dialog. Until a load succeeds they hold zero, and distributid holds -1 until onBuild reads
	 * the extras.
	 */
	float balance;
	int distributid=-1;
	float Logisticscosts;
	float lastweight;
	float paycosts;
	String fee_description;
	
    @Override
    public void onBuild() {
    	setContentView(R.layout.logistics_payment);
    	loadDialog=new LoadingDialog(this);
    	payDialog=new PaySuccessDialog(this);
    	submintDialog=new SubmitDialog(this);
    	confDialog=new ConfirmDialog(this);
    	rechDialog=new RechargeDialog(this);
    	//关闭界面
		View closeBttn=findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}			
		});
    	//主体部分
		Bundle bundle=getExtras();
		// Bundle.getInt returns 0 when the caller passed no "distributid", so that value would be
		// sent to the server.
		distributid=bundle.getInt("distributid");
		loadImage=(ImageView) findViewById(R.id.loadImage);
    	totalWeight=(TextView) findViewById(R.id.totalWeight);
    	totalPay=(TextView) findViewById(R.id.totalPay);
    	mustPay=(TextView) findViewById(R.id.mustPay);
    	logisExplain=(TextView) findViewById(R.id.logisExplain);
    	balanceText=(TextView) findViewById(R.id.balanceText);
    	Button nowPay=(Button) findViewById(R.id.nowPay);
    	nowPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app=(App) getApplication();
				if(app.getUserToken()==null){
					PageIntent intent=new PageIntent(LogisticsPayment.this, UsrLogin.class);
					startPagement(intent);
				}else{
					// Only a strictly larger charge triggers the recharge prompt. For example, a
					// balance of 10 and a charge of 10 goes on to the password check.
					if(paycosts>balance){
						rechDialog.setMessageColor(false);
						rechDialog.show();
					}else{
						getIsSetTraderPassword();
					}
				}			
			}
		}); 	
    	//充值对话框确定按钮
    	rechDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {	
			@Override
			public void onClick(PageDialog dialog) {
				PageIntent intent=new PageIntent(LogisticsPayment.this, InputAccount.class);
				// The request code ties the recharge page's result to onPagementResult, which
				// reloads the balance.
				startPagementForResult(intent,REQUEST_RECHARGE_CODE);
				dialog.hide();	
			}
		});
    	//设置提交对话框回调接口
    	submintDialog.setOnCallBackListener(new SubmitDialog.onCallBackListener() {
			@Override
			public void onCallBack(String password) {
				// The values passed are those from the last successful load, not a fresh server
				// read.
				setPayLogistOrder(password, distributid, paycosts);
			}
		});		
    	//设置支付成功对话框回调接口
    	payDialog.setSuccessListener(new PaySuccessDialog.onSuccessBack() {			
			@Override
			public void onSuccess() {
				close();
				Bundle extras=new Bundle();
				extras.putBoolean("logist", true);
				// Callers can check the boolean "logist" in the result extras to learn that the
				// freight was paid.
				setResult(Activity.RESULT_OK,extras);
			}
		});
    	getLogisData();
    }
    private void getLogisData(){
    	AnimationDrawable anim;
	 	// The animation keeps running until onLogisResult hides the image, whether the request
	 	// succeeds or fails.
	 	anim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
    	loadImage.setImageDrawable(anim);  
    	anim.start();
        JSONObject obj = new JSONObject();  
    	App app=(App) getApplication();
    	UserToken user= app.getUserToken();
        try {  
        	obj.put("userid",user.getUserid());
        	obj.put("token", user.getUsrToken());
        	obj.put("distributid", distributid);
        } catch (Exception ex) {  
            ex.printStackTrace();  
        }
    	HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Distributorder&a=paycosts",obj, new HttpRequest.ResultListener() {			
            @Override
            public void onRightResult(String response) {
                onLogisResult(response);
            }
            @Override
            public void onErrorResult(String errorMsg) {
                onLogisResult(null);
            }
		});
    }
    private void onLogisResult(String response){
    	loadImage.setVisibility(View.GONE);
	 	loadImage.setImageDrawable(null);
    	// The -1 default means a reply that fails to parse never matches the login-expired code 2,
    	// so the user sees a toast instead.
    	int error_code=-1;
    	String message="";
    	boolean success=false;
    	try {
			// The reply wraps the real payload in a "safejson" string that
			// SafeEncode.decodeZhaocai turns back into JSON text before parsing.
			JSONObject safeobj=new JSONObject(response);
			String safejson=safeobj.getString("safejson");
			safejson=SafeEncode.decodeZhaocai(safejson);
			JSONObject json=new JSONObject(safejson);	
			success=RegHelper.getJSONBoolean(json,"success");
			error_code=RegHelper.getJSONInt(json,"error_code");
			message=RegHelper.getJSONString(json,"message");
			if(success){
				// If the call succeeds but has no "paydata" object, the fields keep their earlier
				// values, which are zero on first load, and those are still displayed.
				if(RegHelper.getJSONObjectText(json,"paydata")){
					json=json.getJSONObject("paydata");		
					Logisticscosts=RegHelper.getJSONFloat(json,"Logisticscosts");
					lastweight=RegHelper.getJSONFloat(json,"lastweight");
					paycosts=RegHelper.getJSONFloat(json,"paycosts");
					fee_description=RegHelper.getJSONString(json,"fee_description");
					balance=RegHelper.getJSONFloat(json,"balance");
				}
			}	
	 	}catch(Exception ex){			
			// A null response comes from onErrorResult, so a failed parse of null is reported as a
			// load failure rather than a format failure.
			if(response==null){
				message=getResources().getString(R.string.load_exception);
			}else{
				message=getResources().getString(R.string.analytical_exception);
			}
			success=false;	
		}
		if(success){
			// MessageFormat applies the default locale's number format, which rounds to three
			// decimals and may add grouping. For example, 1234.5678 shows as "1,234.568kg" in an
			// English locale.
			totalWeight.setText(MessageFormat.format("{0}kg",lastweight));
			totalPay.setText(MessageFormat.format("¥{0}",Logisticscosts));
			mustPay.setText(MessageFormat.format("¥{0}",paycosts));
			logisExplain.setText(fee_description);
			balanceText.setText(MessageFormat.format("¥{0}",balance));
		}else{
        	//登录过期
	 		if(error_code==2){
	 			// Clearing the token makes the next pay tap open the login page through the null
	 			// check in the pay button.
	 			App app= (App) getApplication();
	 			app.setUserToken(null);
	 		}else{
	 			doToast(message);
	 		}
		}
    }
    private void getIsSetTraderPassword(){
    	loadDialog.show();
    	App app=(App) getApplication();
    	UserToken user= app.getUserToken();
        JSONObject obj = new JSONObject();  
        try {  
        	obj.put("userid",user.getUserid());
        	obj.put("token", user.getUsrToken());
        } catch (Exception ex) {  
            ex.printStackTrace();  
        }
    	HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Member&a=isSetTraderPassword",obj, new HttpRequest.ResultListener() {			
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
    private void onIsSetTraderPasswordResult(String response){
    	loadDialog.hide();
    	int error_code=-1;
    	String message="";
    	boolean success=false;
    	// is_set stays -1 unless the call succeeds. A value other than 0 or 1 shows no dialog at
    	// all.
    	int is_set=-1;
    	try {
			JSONObject safeobj=new JSONObject(response);
			String safejson=safeobj.getString("safejson");
			safejson=SafeEncode.decodeZhaocai(safejson);
			JSONObject json=new JSONObject(safejson);	
			// Unlike onLogisResult, a missing key here throws, so the reply is treated as a format
			// failure.
			success=json.getBoolean("success");
			error_code=json.getInt("error_code");
			message=json.getString("message");
			if(success){
				is_set=json.getInt("is_set");
			}	
	 	}catch(Exception ex){
			if(response==null){
				message=getResources().getString(R.string.load_exception);
			}else{
				message=getResources().getString(R.string.analytical_exception);
			}
			success=false;	
		}
		if(success){
			// The anonymous click listener can only capture a final local, hence the copy.
			final int isSet=is_set;
			//0: 未设置交易密码, 1: 已设置
			if(isSet==0){
				String msg="设置交易密码";
				String lable="设置";
				confDialog.setMessage(msg);
				confDialog.setPositiveButton(lable, new PageDialog.OnClickListener() {		
					@Override
					public void onClick(PageDialog dialog) {
						if(isSet==0){
							PageIntent intent=new PageIntent(LogisticsPayment.this, SetPassword.class);
					    	startPagement(intent);
						}
						dialog.hide();
					}
				});
				confDialog.show();
			}else if(isSet==1){
				// The submit dialog is given the current balance and charge, and it reports the
				// entered password through the callback set in onBuild.
				submintDialog.setData(balance,paycosts,0);
				submintDialog.show();
			}
		}else{
        	//登录过期
	 		if(error_code==2){
	 			App app=(App) getApplication();
	 			app.setUserToken(null);
	 		}else{
	 			doToast(message);
	 		}
		}
    }
    private void setPayLogistOrder(String password,int distributid,float paycosts){
    	loadDialog.show();
        JSONObject obj = new JSONObject();  
    	App app=(App) getApplication();
    	UserToken user= app.getUserToken();
        try {  
        	obj.put("userid",user.getUserid());
        	obj.put("token", user.getUsrToken());
        	obj.put("distributid", distributid);
        	// Going through the decimal string keeps the printed value. Direct widening of 12.3f
        	// would send 12.300000190734863, while this sends 12.3.
        	obj.put("paycosts",Double.parseDouble(Float.toString(paycosts)));
        	obj.put("paypassword", password);
        } catch (Exception ex) {  
            ex.printStackTrace();  
        }
        //正在发送数据
    	HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Distributorder&a=recordpayMoney",obj, new HttpRequest.ResultListener() {			
            @Override
            public void onRightResult(String response) {
                onPayLogistResult(response);
            }
            @Override
            public void onErrorResult(String errorMsg) {
                onPayLogistResult(null);
            }
		});
    }
    private void onPayLogistResult(String response){
    	loadDialog.hide();
    	String message="";
    	boolean success=false;
    	try {
			JSONObject safeobj=new JSONObject(response);
			String safejson=safeobj.getString("safejson");
			safejson=SafeEncode.decodeZhaocai(safejson);
			JSONObject json=new JSONObject(safejson);	
			success=json.getBoolean("success");
			// The value is discarded, but a reply without "error_code" throws and is reported as a
			// format failure even when it succeeded.
			json.getInt("error_code");
			// A failed payment shows the server's "message" text in the toast. No login-expired
			// check is made here.
			if(success){
				message=json.getString("data");
			}else{
				message=json.getString("message");
			}
	 	}catch(Exception ex){
			if(response==null){
				message=getResources().getString(R.string.load_exception);
			}else{
				message=getResources().getString(R.string.analytical_exception);
			}
			success=false;	
		}
		if(success){
			payDialog.setMessage("支付成功");
			payDialog.setTimes(3);
			payDialog.show();		
		}else{
			doToast(message);
		}
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
    	// Only the recharge request is handled, and only a RESULT_OK return reloads the charge and
    	// balance shown.
    	if(requestCode==REQUEST_RECHARGE_CODE){
    		if(resultCode==Activity.RESULT_OK){
    			getLogisData();
    		}
        }  
    }
}
