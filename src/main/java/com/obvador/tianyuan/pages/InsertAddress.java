/*
 * Takes a new consignee address from a form and posts it to the server. The region comes from
 * CityareaDialog, whose callback stores the picked province, city and zone options and writes them
 * into the address label. Name, phone and detail text are read and checked only when commit is
 * tapped. A successful reply with an address object is returned to the caller as the parcelable
 * "data" with result code -1, and the page then closes. Any other outcome toasts a message, and
 * error_code 2 also clears the stored token and opens login.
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

public class InsertAddress extends PageSingle {

	EditText userName;
	EditText usrPhone;
	TextView address;
	EditText details;
	SwitchButton isDefault;
	FrameLayout selector;
    
    /**
     * Created once in onBuild and reused for every pick and every submit.
     */
    CityareaDialog cityDialog;
    LoadingDialog loadDialog;
    
    /**
     * Null until the dialog's callback first fires, and the three are set together; provOption
     * being null is what the form check reads as no region chosen.
     */
    PickerOption provOption = null;
    PickerOption cityOption = null;
    PickerOption zoneOption = null;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.insertaddress);
		
		cityDialog = new CityareaDialog(this);
		loadDialog = new LoadingDialog(this);
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		userName = (EditText) findViewById(R.id.userName);
		usrPhone = (EditText) findViewById(R.id.usrPhone);
		address = (TextView) findViewById(R.id.address);
		details = (EditText) findViewById(R.id.details);
		isDefault = (SwitchButton) findViewById(R.id.isDefault);
		selector = (FrameLayout) findViewById(R.id.selector);
		
		cityDialog.setCallback(new CityareaDialog.Callback() {
			@Override
			public void onZonePicked(PickerOption prov, PickerOption city,
					PickerOption zone) {
				// The label shows a fixed grey prefix, then the three picked values run together
				// in dark text, e.g. values A, B and C appear as ABC.
				address.setText(Html.fromHtml(MessageFormat.format(
						"<font color=#a2a2a2>收货地址： </font><font color=#141414>{0}{1}{2}</font>",
						prov.pickerVal, city.pickerVal, zone.pickerVal)));
				
				provOption = prov;
				cityOption = city;
				zoneOption = zone;
			}
		});
		
		selector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden before the picker dialog opens.
				hideInputMethod();
				cityDialog.show();
			}
		});
		
		Button commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getInsertAddressData();
			}
		});
	}
	
	/**
	 * Checks run in this order and only the first failure is toasted: empty name, name shorter
	 * than 2 chars, empty phone, no region, phone rejected by RegHelper.isMobileNO, empty details.
	 * E.g. a one-letter name stops at the second check even if the phone is empty.
	 */
	private void getInsertAddressData(){
		String consignee = userName.getText().toString().trim();
		String mobile = usrPhone.getText().toString().trim();
		// This local shadows the address label field; here it holds the detail text.
		String address = details.getText().toString().trim();

		if (TextUtils.isEmpty(consignee))
			doToast("收货人不能为空");
		else if (consignee.length() < 2)
			doToast("请填写完整姓名");
		else if (TextUtils.isEmpty(mobile))
			doToast("手机号码不能为空");
		else if (provOption == null)
			doToast("收货地区不能为空");
		else if (!RegHelper.isMobileNO(mobile))
			doToast("对不起，您输入手机号错误");
		else if (TextUtils.isEmpty(address))
			doToast("详细地址不能为空");
		else {
			// The loading dialog stays up until onInsertAddressResult hides it, on success and on
			// error alike.
			loadDialog.show();
			
			JSONObject obj = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try {
				obj.put("userid", user.getUserid());
				obj.put("token", user.getUsrToken());
				obj.put("consignee", consignee);
				obj.put("province", provOption.pickerVal);
				obj.put("city", cityOption.pickerVal);
				obj.put("district", zoneOption.pickerVal);
				obj.put("address", address);
				obj.put("mobile", mobile);
				// zipcode is always sent empty, and is_default is 1 or 0 from the switch.
				obj.put("zipcode", "");
				obj.put("is_default", isDefault.getChecked()?1:0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Consignee&a=addConsignee", obj, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String response) {
						onInsertAddressResult(response);
					}
					
					@Override
					public void onErrorResult(String errorMsg) {
						// A transport error arrives as a null response and ends in the catch with
						// the load-exception message.
						onInsertAddressResult(null);
					}
				});
		}
	}
	
	private void onInsertAddressResult(String response){
		loadDialog.hide();
		boolean success;
		int error_code = -1;
		String message;
		// Stays null when success is true but RegHelper.getJSONObjectText finds no address object;
		// null is then put in the result bundle.
		AddressObject addrOnject = null;
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			// message is read with getString before success is checked, so a reply without it
			// throws and counts as a failure even when success is true.
			message = json1.getString("message");
			
			if (success && RegHelper.getJSONObjectText(json1, "address")) {
				json1 = json1.getJSONObject("address");
				
				int id = json1.getInt("id");
				String consignees = json1.getString("consignee");
				String mobiles = json1.getString("mobile");
				String provinces = json1.getString("province");
				String cityss = json1.getString("city");
				String districts = json1.getString("district");
				String addressss = json1.getString("address");
				int is_defaults = json1.getInt("is_default");
				
				// Built from the fields the server sends back, not from the form values.
				addrOnject = new AddressObject(id,consignees,mobiles,provinces,
											   cityss,districts,addressss,is_defaults);
			}
			
		} catch (Exception e) {
			success = false;
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);
		}

		if (success) {
			Bundle data = new Bundle();
			data.putParcelable("data", addrOnject);
			// Result code -1 with the new address under "data" goes back to the page that opened
			// this one.
			setResult(-1,data);
			close();
		} else {
			// Error code 2 clears the token and opens login without waiting for a result; the
			// message is toasted in every failure case.
			if(error_code == 2){
				App app = (App)getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
}
