/*
 * Collects the last registration details: a farm name, a province/city/district from a picker
 * dialog and an optional referrer phone number. It posts them with the phone number, SMS code and
 * passwords that arrived in the page extras. onBuild reads the extras and wires the views, and the
 * finish button runs onClickZhuce to validate and send. onZhuCeResult decodes the reply and, on
 * success, hands a UserToken back before closing. The area fields are filled only by the picker
 * callback, and a referrer number can also come back from the contacts page through
 * onPagementResult.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.CityareaDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickerOption;
import com.obvador.tianyuan.dialog.RemindDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

public class RegistInfo extends PageSingle{

	/**
	 * Keys of the result bundle set after a successful registration: RESULT_KEY holds true and
	 * TOKEN_DATA holds the parcelled UserToken.
	 */
	public static final String RESULT_KEY = "result_key";
	public static final String TOKEN_DATA = "token_data";
	
	LoadingDialog loadDialog;
	CityareaDialog dialog;
	EditText farmname;
	Button finishBttn;
	ImageView phoneSelect;
	TextView provCCText;
	EditText phoneEdit;
	ImageView phoneIcn;
	FrameLayout phoneLayout;
	RemindDialog remindDialog;
		
	/**
	 * Weighted length limit for the farm name: characters below code 128 count 1 and all others
	 * count 2, so ten ASCII characters or five wide ones fit.
	 */
	final int maxLen=10;
 
	/**
	 * Values from the previous page's extras, sent unchanged in the register request.
	 */
	String phonenumber;
	String messagecode;
	String password;
	String repssword;
	
	/**
	 * Trims each farm-name edit so the weighted length stays within maxLen. The first loop weighs
	 * the existing text, skipping the range being replaced. The second loop adds source characters
	 * one at a time and drops the last one if it pushed the total past the limit. Example: with
	 * eight ASCII characters present, pasting two wide ones gives 10 and then 12, so i falls from
	 * 2 to 1 and only the first wide character is kept.
	 */
	InputFilter filter = new InputFilter() {  
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
	        int len = 0;// 对包含汉字的字符串按字节长度计算，并保存字符串可见个数  
	        int i = 0;  
	        int charTotal = 0;  
	        for (; i < dest.length() && len <= maxLen; i++) {  
	            if (i >= dstart && i < dend)  
	                continue;  
	            if (dest.charAt(i) < 128)  
	                charTotal = ++len;  
	            else  
	                charTotal = len += 2;  
	        }  
	        if(charTotal > maxLen)  
	            return dest.subSequence(0,i-1);  
	          
	        for(i = 0;i< source.length() && len <= maxLen;i++){  
	            if (source.charAt(i) < 128)  
	                charTotal = ++len;  
	            else  
	                charTotal = len += 2;  
	        }  
	        if(charTotal > maxLen)  
	            i--;  
	          
	        return source.subSequence(0, i);  
	    }  
	};  
	
	@Override
	public void onBuild() {
		setContentView(R.layout.regist_info);
		
		loadDialog = new LoadingDialog(this);
		dialog = new CityareaDialog(this);
		remindDialog = new RemindDialog(this);
		
		phonenumber = getExtras().getString("phonenumber");
		messagecode = getExtras().getString("messagecode");
		password = getExtras().getString("password");
		repssword = getExtras().getString("repssword");
		
		// The picker callback is the only place the area fields are set, so province stays null
		// until a zone is picked, which onClickZhuce checks.
		dialog.setCallback(new CityareaDialog.Callback() {
			
			@Override
			public void onZonePicked(PickerOption prov, PickerOption city, PickerOption zone) {
				province = prov.pickerVal;
				citys = city.pickerVal;
				district = zone.pickerVal;

				provCCText.setText(province+citys+district);
			}
		});

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});

		FrameLayout provienceCityCountry = (FrameLayout) findViewById(R.id.provienceCityCountry);
		provienceCityCountry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideInputMethod();
				dialog.show();
			}
		});

		farmname = (EditText) findViewById(R.id.farmname);
		farmname.setFilters(new InputFilter[]{filter});
		
		finishBttn = (Button) findViewById(R.id.finishBttn);
		finishBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickZhuce();
			}
		});
		
		hideInputOnEnter(farmname);
		
		provCCText = (TextView) findViewById(R.id.provCCText);

		phoneLayout = (FrameLayout) findViewById(R.id.phoneLayout);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);

		phoneIcn = (ImageView) findViewById(R.id.phoneIcn);
		// Opens the contacts page in style 1; the chosen number comes back through
		// onPagementResult under REQUEST_PHONE.
		phoneIcn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putInt("style", 1);
				PageIntent intent = new PageIntent(RegistInfo.this,ContactsList.class);
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_PHONE);
			}
		});
		
		phoneSelect = (ImageView) findViewById(R.id.phoneSelect);
		phoneSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Toggles the referrer option. The phone field is visible only while it is
				// selected, and onClickZhuce uses the same selected state to decide whether a
				// number is sent.
				if (!phoneSelect.isSelected()) {
					phoneSelect.setSelected(true);
				} else {
					phoneSelect.setSelected(false);
				}

				phoneLayout.setVisibility(phoneSelect.isSelected() ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Validates the farm name, then the area, then the referrer, and stops at the first failure
	 * with a toast. When the referrer is unselected the field is cleared first, so an empty
	 * inviter_phone is sent. When it is selected, the trimmed number must be exactly 11
	 * characters. The loading dialog stays up until onZhuCeResult hides it.
	 */
	public void onClickZhuce(){
		
		phoneEdit.setText(phoneSelect.isSelected() ? phoneEdit.getText().toString().trim() : "");
		String phone = phoneEdit.getText().toString().trim();
		
		final String farm = farmname.getText().toString().trim();
		if(TextUtils.isEmpty(farm)){
			doToast("农场名称不能为空");
			return;
		}
		if(province == null){
			doToast("请填写所在地区");
			return;
		}
		if(phoneSelect.isSelected() && phone.length() != 11){
			doToast("请填写或选择推荐人");		
			return;
		}
		
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		try {
			obj.put("phonenumber", phonenumber);
			obj.put("messagecode", messagecode);
			obj.put("password", password);
			obj.put("repssword", repssword);
			obj.put("province", province);
			obj.put("city", citys);
			obj.put("district", district);
			obj.put("fulladdress", "");
			obj.put("farmname", farm);
			obj.put("uuid", "");
			if (app.getPushToken() != null) {
				obj.put("devicetoken", app.getPushToken());
			}
			obj.put("phonetype", 2);
			obj.put("inviter_phone", phone); // 邀请人手机
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadDialog.show();
		
        // Both callbacks go to onZhuCeResult; null marks a network failure.
        HttpRequest.getInstance().executePost("https://www.app.example/apisecond.php?c=Member&a=register", obj, new HttpRequest.ResultListener() {
			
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
 * The reply carries a safejson string that is decoded by SafeEncode and then parsed again. Any
 * exception lands in the catch: a null response gets the load-error resource and anything else
 * gets the protocol-error text. On success the user fields become a UserToken returned with result
 * -1, the code that onPagementResult handlers in these pages treat as success.
 */
public void onZhuCeResult(String response){
		
		loadDialog.hide();
		
		String message = null;
		boolean success = false;
		
		String userid = "";
		String username = "";
		String farmname = "";
		String nickname = "";
		String usrToken = "";
		String usrImage = "";
		int error_code = -1;

		try {

			String safejson = new JSONObject(response).getString("safejson");
        	safejson = SafeEncode.decodeZhaocai(safejson);
        	JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			
			message = json.getString("message");
			if (success) {
				userid = json.getString("userid");
				username = json.getString("username");
				farmname = json.getString("farmname");
				nickname = json.getString("nickname");
				usrToken = json.getString("token");
				usrImage = json.getString("picurl");
			}

		} catch (Exception e) {
			if (response == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = "协议错误";
			}
			success = false;
		}
		
		if (success) {
			
			final UserToken token = new UserToken(userid, username, farmname, nickname, usrToken,usrImage);
			final Bundle data = new Bundle();
			data.putBoolean(RESULT_KEY, true);
			data.putParcelable(TOKEN_DATA, token);
			setResult(-1, data);
			
			// With error_code 5, a successful registration shows the server message in a dialog
			// and closes only when it is confirmed. Any other code shows a toast and closes at
			// once.
			if (error_code == 5) {
				remindDialog.setTitle("注册成功");
				remindDialog.setMessage(message);
				remindDialog.show();
				remindDialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
					
					@Override
					public void onClick(PageDialog dialog) {

						close();
					}
				});
				
			} else {
				doToast(message);
				close();
			}
			
		} else {
			doToast(message);
		}
	}

@Override
public void onPagementResult(int requestCode, int resultCode, Bundle data) {
	// Only a -1 result from the contacts page fills the referrer field, taken from its "number"
	// extra.
	if (requestCode == REQUEST_PHONE) {
		if (resultCode == -1) {
			
			phoneEdit.setText(data.getString("number"));
		}
	}
	
}
	
	/**
	 * Request code for the contacts page, matched in onPagementResult.
	 */
	int REQUEST_PHONE = 2;
	
	/**
	 * The area picked in CityareaDialog, sent as province, city and district. All three are null
	 * until a pick is made.
	 */
	String province;
	String citys;
	String district;
	
}
