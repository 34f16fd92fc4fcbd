/*
 * Second registration step: the user enters a password twice, it is checked, and it is forwarded
 * to RegistInfo together with the phone number and message code from the previous page. Each hint
 * label shows only while its field is empty. When RegistInfo finishes with -1, this page passes
 * that result back and closes, so the whole registration chain closes.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

/**
 *　注册页二:
 */
public class RegistCode extends PageSingle {
	EditText passwordOne;
	EditText passwordTwo;
	Button nextButton;
   /**
    * Both come from the previous page's extras and are only forwarded.
    */
   String phonenumber,messagecode;

	final int REQUEST_INFO_CODE = 1;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.regist_code);

		phonenumber = getExtras().getString("phonenumber");
		messagecode = getExtras().getString("messagecode");
		
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		passwordOne = (EditText)findViewById(R.id.passwordOne);
		passwordTwo = (EditText)findViewById(R.id.passwordTwo);
		final TextView One = (TextView)findViewById(R.id.OneT);
		final TextView Two = (TextView)findViewById(R.id.TwoT);
		
		passwordOne.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Text is trimmed first, so a field holding only spaces shows the hint again.
				String toString = passwordOne.getText().toString().trim();
				One.setVisibility( toString.length() == 0 ? View.VISIBLE : View.GONE);
			}
		});
		passwordTwo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String ss = passwordTwo.getText().toString().trim();
				Two.setVisibility( ss.length() == 0 ? View.VISIBLE : View.GONE);
			}
		});
		
		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNext();
			}
		});

		hideInputOnEnter(passwordTwo);	
	}
	
	/**
	 * Restores the focusability taken away in onPause; focus in touch mode has to be re-enabled
	 * separately.
	 */
	@Override
	public void onFocus() {
		passwordOne.setFocusable(true);
		passwordOne.setFocusableInTouchMode(true);
		passwordTwo.setFocusable(true);
		passwordTwo.setFocusableInTouchMode(true);
	}
	
	@Override
	public void onPause() {
		passwordOne.setFocusable(false);
		passwordTwo.setFocusable(false);
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_INFO_CODE && resultCode == -1) {
			// RegistInfo's result bundle is handed straight back to whoever opened this page.
			setResult(-1, data);
			close();
		}
	}
	
	public void  onClickNext(){
		
		// Both entries are trimmed, so surrounding spaces neither count toward the six-character
		// minimum nor cause a mismatch.
		String password = passwordOne.getText().toString().trim(); 
		String repssword = passwordTwo.getText().toString().trim(); 
		// Checks run in order and stop at the first failure, e.g. "abc" is rejected for length
		// before the confirmation is looked at.
		if (TextUtils.isEmpty(password)) {
			doToast("密码不能为空");
 		}else if(password.length() < 6){
 			doToast("密码不能小于六位");
 		}else if(TextUtils.isEmpty(repssword)){
 			doToast("确认密码不能为空");
 		}else if(repssword.length()<6){
 			doToast("确认密码不能小于六位");
 		}else if(!repssword.equals(password)){
 			doToast("确认密码有误");
 			// Only the confirmation is cleared on a mismatch; the first password stays.
 			passwordTwo.setText("");
 		}else{
 			PageIntent intent = new PageIntent(this, RegistInfo.class);
 			Bundle bundle = new Bundle();
 			bundle.putString("phonenumber",phonenumber);
 			bundle. putString("messagecode",messagecode);
 			bundle. putString("password",password);
 			bundle. putString("repssword",repssword);
 			
 			intent.setExtras(bundle);
 			startPagementForResult(intent, REQUEST_INFO_CODE);
 		}
	}
}
