/*
 * Second step of a password reset: takes the phone number and SMS code from RetrievePwd1's extras,
 * checks the two new password entries and posts them together with those values. onZhuCeResult
 * decodes the reply. On success it returns RESULT_KEY true with result -1 and closes, which also
 * makes RetrievePwd1 close.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

public class RetrievePwd2 extends PageSingle{

	/**
	 * Key of the boolean set to true in the success result bundle.
	 */
	public static final String RESULT_KEY = "success";
	
	EditText rp_passwordOne;
	EditText rp_passwordTwo;

	String phonenumber;
	String messagecode;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.retrieve_pwd2);
		
		phonenumber = getExtras().getString("phonenumber");
		messagecode = getExtras().getString("messagecode");
		
		rp_passwordOne = (EditText) findViewById(R.id.rp_passwordOne);
		rp_passwordTwo = (EditText) findViewById(R.id.rp_passwordTwo);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		Button finishBttn = (Button) findViewById(R.id.finishBttn);
		finishBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickNext();
			}
		});
		
	}
	
	/**
	 * Both entries are trimmed and must be non-empty and at least 6 characters, and checks stop at
	 * the first failure. A mismatch clears both fields so both must be typed again.
	 */
	private void onClickNext(){
		String password = rp_passwordOne.getText().toString().trim();
		String repssword = rp_passwordTwo.getText().toString().trim();
		
		if (TextUtils.isEmpty(password)) {
			doToast("密码不能为空");
		} else if (password.length() < 6) {
			doToast("密码不能小于六位");
		} else if (TextUtils.isEmpty(repssword)) {
			doToast("确认密码不能为空");
		} else if (repssword.length() < 6) {
			doToast("确认密码不能小于六位");
		} else if (!repssword.equals(password)) {
			doToast("两次密码不一致");
			rp_passwordOne.setText("");
			rp_passwordTwo.setText("");
		} else {
			resetPassword(password,repssword);
		}
		
	}
	
	private void resetPassword(String password,String repssword){
		JSONObject obj = new JSONObject();
		try {
			obj.put("phonenumber", phonenumber);
			obj.put("messagecode", messagecode);
			obj.put("password", password);
			obj.put("repssword", repssword);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.app.example/apisecond.php?c=Member&a=resetPassword", obj, new HttpRequest.ResultListener() {
			
			@Override
			public void onRightResult(String response) {
				onZhuCeResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				onZhuCeResult(null);
			}
		});
	}
	
	/**
	 * Decodes the safejson reply; error_code stays -1 when parsing fails. A failed reply with
	 * error_code 2 clears the application's user token. The message is shown as a toast in every
	 * case, after close() on success.
	 */
	private void onZhuCeResult(String response){
		String message = null;
		boolean success = false;
		int error_code = -1;
		
		try {

			String safejson = new JSONObject(response).getString("safejson");
        	safejson = SafeEncode.decodeZhaocai(safejson);
        	
			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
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
			
			Bundle data = new Bundle();
			data.putBoolean(RESULT_KEY, true);
			setResult(-1, data);
			close();
			
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
		} 
			
		doToast(message);
	}

}
