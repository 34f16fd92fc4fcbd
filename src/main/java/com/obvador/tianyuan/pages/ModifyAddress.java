/*
 * Edits an existing delivery address, which arrives in the extras as a parcelable AddressObject
 * under data, along with an optional cart_ids string that is passed to the server unchanged.
 * onBuild fills the form from that object and keeps province, city and district in fields that the
 * CityareaDialog callback overwrites. updateAddress checks the inputs in order, copies them into
 * the object and posts them. updateResult then returns the updated object as the page result and
 * closes the page, or on error code 2 clears the token and opens UsrLogin.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.CityareaDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickerOption;
import com.obvador.tianyuan.object.AddressObject;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.SwitchButton;

import java.text.MessageFormat;

import org.json.JSONObject;

public class ModifyAddress extends PageSingle{

	CityareaDialog cityDialog;
	LoadingDialog loadDialog;

	EditText userName;
	EditText usrPhone;
	TextView address;
	EditText details;
	SwitchButton switchBttn;
	FrameLayout selector;

	AddressObject modifyData;
	
	String provString;
	String cityString;
	String zoneString;
	
	Bundle extras;
	/**
	 * Stays empty unless the extras hold cart_ids, and is then posted as an empty string.
	 */
	String cart_ids= "";

	@Override
	public void onBuild(){
		setContentView(R.layout.modifyaddress);

		cityDialog= new CityareaDialog(this);
		loadDialog= new LoadingDialog(this);

		extras= getExtras();

		if(extras != null && extras.containsKey("cart_ids")){
			cart_ids= getExtras().getString("cart_ids");
		}

		Button closeBttn= (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					close();
				}
			});

		userName= (EditText)findViewById(R.id.userName);
		usrPhone= (EditText)findViewById(R.id.usrPhone);
		address= (TextView)findViewById(R.id.address);
		details= (EditText)findViewById(R.id.details);
		switchBttn= (SwitchButton)findViewById(R.id.switchBttn);

		// Unlike cart_ids, this read expects the extras to exist and hold an AddressObject; every
		// form field below is filled from it.
		modifyData= (AddressObject)getExtras().getParcelable("data");

		provString= modifyData.getProvince();
		cityString= modifyData.getCity();
		zoneString= modifyData.getDistrict();
		
		userName.setText(modifyData.getConsignee());
		usrPhone.setText(modifyData.getMobile());
		// The label is built as HTML so the prefix and the place names get different colours.
		// MessageFormat fills {0}{1}{2} with province, city and district joined with no separator.
		address.setText(Html.fromHtml(MessageFormat.format("<font color=#a2a2a2>收货地址： </font><font color=#141414>{0}{1}{2}</font>", modifyData.getProvince(), modifyData.getCity(), modifyData.getDistrict())));
		details.setText(modifyData.getAddress());

		// The switch is on only when is_default is 1.
		switchBttn.setChecked(modifyData.getIs_default() == 1);

		switchBttn= (SwitchButton)findViewById(R.id.switchBttn);

		selector= (FrameLayout)findViewById(R.id.selector);

		cityDialog.setCallback(new CityareaDialog.Callback(){
				@Override
				public void onZonePicked(PickerOption province, PickerOption city, PickerOption zone){
					// The picked values replace the ones loaded from modifyData, and these are
					// what updateAddress sends.
					provString= province.pickerVal;
					cityString= city.pickerVal;
					zoneString= zone.pickerVal;
					
					address.setText(Html.fromHtml(MessageFormat.format("<font color=#a2a2a2>收货地址： </font><font color=#141414>{0}{1}{2}</font>", province.pickerVal, city.pickerVal, zone.pickerVal)));
				}
			});

		selector.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					hideInputMethod();
					cityDialog.show();
				}
			});

		Button commit= (Button)findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					updateAddress();
				}
			});
	}

	private void updateAddress(){
		String consignee= userName.getText().toString().trim();
		String mobile= usrPhone.getText().toString().trim();
		String citytext= address.getText().toString().trim();
		String detailAddress= details.getText().toString().trim();

		// The checks run in this order and stop at the first failure, which shows a single toast.
		// The number must also pass RegHelper.isMobileNO.
		if(TextUtils.isEmpty(consignee)){
			doToast("收货人不能为空");
		}else if(TextUtils.isEmpty(mobile)){
			doToast("联系电话不能为空");
		}else if(!RegHelper.isMobileNO(mobile)){
			doToast("对不起，您输入手机号错误");
		}else if(TextUtils.isEmpty(citytext)){
			doToast("请填写收货地址");
		}else if(TextUtils.isEmpty(detailAddress)){
			doToast("详细地址不能为空");
		}else{
			loadDialog.show();

			App app= (App)getApplication();
			UserToken user= app.getUserToken();

			JSONObject params= new JSONObject();

			try{
				params.put("userid", user.getUserid());
				params.put("token", user.getUsrToken());
				params.put("id", modifyData.getId());
				params.put("consignee", consignee);
				params.put("province", provString);
				params.put("city", cityString);
				params.put("district", zoneString);
				params.put("address", detailAddress);
				params.put("mobile", mobile);
				// zipcode is always sent empty, and is_default is sent as 1 or 0 from the switch.
				params.put("zipcode", "");
				params.put("is_default", switchBttn.getChecked() ? 1: 0);
				params.put("cart_ids", cart_ids);
			}catch(Exception e){
				e.printStackTrace();
			}

			// modifyData is updated before the request is sent, so the object returned as the
			// result holds the values that were posted.
			modifyData.setConsignee(consignee);
			modifyData.setProvince(provString);
			modifyData.setCity(cityString);
			modifyData.setDistrict(zoneString);
			modifyData.setAddress(detailAddress);
			modifyData.setMobile(mobile);
			modifyData.setIs_default(switchBttn.getChecked() ? 1: 0);

			HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Consignee&a=updateConsignee", params, new HttpRequest.ResultListener(){
					@Override
					public void onRightResult(String result){
						updateResult(result);
					}

					@Override
					public void onErrorResult(String message){
						updateResult(null);
					}
				});
		}
	}

	private void updateResult(String result){
		loadDialog.hide();

		int errorcode= -1;
		boolean success= false;
		String message= "";

		try{
			JSONObject json_1= new JSONObject(result);
			String safejson= json_1.getString("safejson");
		
				safejson = SafeEncode.decodeZhaocai(safejson);
				
			JSONObject json_2= new JSONObject(safejson);
			success= json_2.getBoolean("success");
			errorcode= json_2.getInt("error_code");
			message= json_2.getString("message");
		}catch(Exception e){
			success= false;
			if(result == null){
				message= getResources().getString(R.string.load_exception);
			}else{
				message= getResources().getString(R.string.analytical_exception);
			}
		}

		if(success){
			Bundle data= new Bundle();
			data.putParcelable("data", modifyData);
			// The edited address goes back under data with result -1 before the page closes, and
			// the toast is shown after close.
			setResult(-1, data);
			close();
			doToast(message);
		}else{
			// Error code 2 clears the token and opens UsrLogin without a request code; other
			// failures only show the message.
			if(errorcode == 2){
				((App)getApplication()).setUserToken(null);

				PageIntent intent= new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}else{
				doToast(message);
			}
		}
	}
}
