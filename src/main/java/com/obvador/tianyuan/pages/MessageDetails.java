/*
 * Shows one message whose id arrives in the page extras. onBuild binds the views and then calls
 * getMDetailsData, which posts the signed-in user's id, token and the message id and sends both
 * the success and the error callback into onMDetailsResult. That method unwraps the reply, fills
 * the title, text and time views on success, and otherwise clears the app's user token or shows a
 * toast.
 */
package com.obvador.tianyuan.pages;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;

import org.json.JSONObject;

public class MessageDetails extends PageSingle{

	TextView pageTitle= null;
	TextView messageText= null;
	TextView messageTime= null;

	/**
	 * Starts at -1; onBuild replaces it from the extras, and onMDetailsResult overwrites it with
	 * the id the server returns.
	 */
	int id= -1;

	@Override
	public void onBuild(){
		setContentView(R.layout.message_details);

		// Bundle.getInt returns 0 when the key is absent, so a page opened without an id requests
		// message 0.
		id= getExtras().getInt("id");

		Button closeBttn= (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					close();
				}
			});

		pageTitle= (TextView)findViewById(R.id.pageTitle);
		messageText= (TextView)findViewById(R.id.messageText);
		messageTime= (TextView)findViewById(R.id.messageTime);

		getMDetailsData();
	}

	public void getMDetailsData(){
		App app= (App)getApplication();
		UserToken user= app.getUserToken();

		JSONObject params= new JSONObject();
		// A failed put is only logged, and the request is still sent with whatever fields were
		// added before it.
		try{
			params.put("userid", user.getUserid());
			params.put("token", user.getUsrToken());
			params.put("id", id);
		}catch(Exception e){
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost("https://www.shop.example/apisecond.php?c=Message&a=messageDetail", params, new HttpRequest.ResultListener(){
				@Override
				public void onRightResult(String result){
					onMDetailsResult(result);
				}

				@Override
				public void onErrorResult(String message){
					// Passing null lets onMDetailsResult tell a failed request from a bad body:
					// parsing null throws, and the catch then picks the load_exception text.
					onMDetailsResult(null);
				}
			});
	}

	public void onMDetailsResult(String result){
		int erroe_code= -1;
		String message= "";
		boolean success= false;
		String title= "";
		String content= "";
		String createtime= "";

		try{
			JSONObject json_1= new JSONObject(result);
			// The reply is an envelope. The string under safejson goes through
			// SafeEncode.decodeZhaocai, and the result is parsed again as the real payload.
			String safejson= json_1.getString("safejson");

			safejson= SafeEncode.decodeZhaocai(safejson);

			JSONObject json_2= new JSONObject(safejson);
			success= RegHelper.getJSONBoolean(json_2, "success");
			erroe_code= RegHelper.getJSONInt(json_2, "error_code");
			message= RegHelper.getJSONString(json_2, "message");

			// The fields are read only when success is true and the helper accepts message as an
			// object; otherwise title, content and createtime stay empty.
			if(success && RegHelper.getJSONObjectText(json_2, "message")){
				JSONObject rp_message= json_2.getJSONObject("message");

				this.id= RegHelper.getJSONInt(rp_message, "id");
				title= RegHelper.getJSONString(rp_message, "title");
				content= RegHelper.getJSONString(rp_message, "content");
				RegHelper.getJSONInt(rp_message, "status");
				createtime= RegHelper.getJSONString(rp_message, "createtime");
			}
		}catch(Exception e){
			// Any exception, even one thrown after success was read, forces the failure branch. A
			// null result selects the load text and anything else the parse text.
			success= false;
			if(result == null){
				message= getResources().getString(R.string.load_exception);
			}else{
				message= getResources().getString(R.string.analytical_exception);
			}
		}

		if(success){
			pageTitle.setText(title);
			messageText.setText(content);
			messageTime.setText(createtime);
		}else{
			// Error code 2 only drops the stored token, with no toast; every other failure shows
			// the server message or the fallback chosen in the catch.
			if(erroe_code == 2){
				((App)getApplication()).setUserToken(null);
			}else{
				doToast(message);
			}
		}
	}
}
