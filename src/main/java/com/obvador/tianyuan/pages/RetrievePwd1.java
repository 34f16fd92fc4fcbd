/*
 * Runs the first step of a password reset: it requests an SMS code for a phone number, then has
 * the server check that code before opening RetrievePwd2 with both values. The code button is
 * disabled while the send request runs and, after a successful reply, for a 60-second countdown.
 * verifyTimer and verifyTask are kept so onClose can stop them. When RetrievePwd2 reports success
 * with -1, this page closes too.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;

import org.json.JSONObject;

public class RetrievePwd1 extends PageSingle{

	EditText rp_phone;
	EditText rp_verify;
	Button rp_verifyBttn;
	
	CountDownTimer verifyTimer;
	HttpSubtask verifyTask;
	
	/**
	 * Request code for RetrievePwd2; onPagementResult closes this page when that page returns -1.
	 */
	final int REQUEST_RESET_CODE = 1;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.retrieve_pwd1);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		rp_phone = (EditText) findViewById(R.id.rp_phone);

		// Prefills the phone field with the application's stored user name when there is one.
		App app = (App) getApplication();
		if (app.getUserName() != null) {
			rp_phone.setText(app.getUserName());
		}		
		
		rp_verify = (EditText) findViewById(R.id.rp_verify);
		
		rp_verifyBttn = (Button) findViewById(R.id.rp_verifyBttn);
		rp_verifyBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String phonenumber = rp_phone.getText().toString().trim();
				
				if (TextUtils.isEmpty(phonenumber)) {
					doToast("对不起，请输入手机号");
				} else if (!RegHelper.isMobileNO(phonenumber)) {
					doToast("对不起，您输入手机号格式有误");
				} else {
					startYanZheng(phonenumber);
				}
			}
		});
		
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickNext();
			}
		});
	}

	/**
	 * Checks that the phone is present and valid, then that the code is present and exactly 4
	 * characters, with a toast for the first failure. Only then does it ask the server to verify
	 * the code.
	 */
	private 	void onClickNext(){
		String phonenumber = rp_phone.getText().toString().trim();
		String messagecode = rp_verify.getText().toString().trim();
		
		if (TextUtils.isEmpty(phonenumber)) {
			doToast("对不起，请输入手机号");
		} else if (!RegHelper.isMobileNO(phonenumber)) {
			doToast("对不起，您输入手机号错误");
		} else if(TextUtils.isEmpty(messagecode)){
			doToast("对不起，请输入验证码");
		} else if(messagecode.length() != 4){
			doToast("对不起，您输入验证码错误");
		} else {
			startVerifyYZM(phonenumber,messagecode);
		}
	}
	
	/**
	 * Disables the button and shows a waiting label before posting. onYZMResult enables it again
	 * either at once on failure or when the countdown ends. The returned task is stored so onClose
	 * can cancel it.
	 */
	private void startYanZheng(String phone){
		
		rp_verifyBttn.setEnabled(false);
		rp_verifyBttn.setText("获取中...");
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("phonenumber", phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		verifyTask = HttpRequest.getInstance().executePost("https://www.app.example/apisecond.php?c=Member&a=sendResetpasswordCode", obj, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onYZMResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onYZMResult(null);
			}
		});
	}
	
	/**
	 * A null response gives the load-error text, and a reply that fails to decode or parse gives
	 * the analysis-error text.
	 */
	private void onYZMResult(String response){
		boolean success = false;
		String message = null;

		try {

			String safejson = new JSONObject(response).getString("safejson");
        	safejson = SafeEncode.decodeZhaocai(safejson);
        	
			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			message = json.getString("message");

		} catch (Exception e) {
			if (response == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		if (success) {
			
			// Counts down 60 seconds in 1-second ticks; integer division shows 59980 ms as "59s".
			// The button stays disabled until onFinish.
			verifyTimer = new CountDownTimer(60000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					rp_verifyBttn.setText(millisUntilFinished/1000 + "s");
				}
				
				@Override
				public void onFinish() {
					rp_verifyBttn.setEnabled(true);
					rp_verifyBttn.setText("获取验证码");
				}
			};
			
			verifyTimer.start();
			
		} else {
			rp_verifyBttn.setEnabled(true);
			rp_verifyBttn.setText("获取验证码");
			doToast(message);
		}
	}

	/**
	 * Phone and code are final so the callbacks can pass them to onVerifyResult, which forwards
	 * them to RetrievePwd2.
	 */
	private void startVerifyYZM(final String phonenumber,final String messagecode){
		JSONObject obj = new JSONObject();
		try {
			obj.put("phonenumber", phonenumber);
			obj.put("messagecode", messagecode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.app.example/apisecond.php?c=Member&a=verifyMessageCode", obj, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onVerifyResult(response,phonenumber,messagecode);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onVerifyResult(null,phonenumber,messagecode);
			}
		});
	}
	
	private void onVerifyResult(String response,String phonenumber,String messagecode){
		boolean success = false;
		String message = null;

		try {

			String safejson = new JSONObject(response).getString("safejson");
        	safejson = SafeEncode.decodeZhaocai(safejson);
        	
			JSONObject json = new JSONObject(safejson);
			
			success = json.getBoolean("success");
			message = json.getString("message");

		} catch (Exception e) {
			if (response == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		if (success) {
			
			// Passes the verified phone and code as extras; RetrievePwd2 sends them again along
			// with the new password.
			PageIntent intent = new PageIntent(this, RetrievePwd2.class);
			Bundle bundle = new Bundle();
			bundle.putString("phonenumber", phonenumber);
			bundle.putString("messagecode", messagecode);
			intent.setExtras(bundle);
			startPagementForResult(intent, REQUEST_RESET_CODE);
			
		} else {
			doToast(message);
		}
		
	}
	
	@Override
	public void onClose() {
		if (verifyTimer != null) {
			verifyTimer.cancel();
		}
		
		if(verifyTask != null){
			verifyTask.cancle();
			verifyTask = null;
		}
		
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_RESET_CODE) {
			if (resultCode == -1) {
				close();
			}
		}
	}
}
