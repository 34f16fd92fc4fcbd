/*
 * Settings page offering a login-password change, setting or changing the trading password, a
 * support call, and logout. is_set holds the trading-password state. It starts from the page
 * extras and is refreshed by an isSetTraderPassword request on build, and again after SetPassword
 * or ModifyPassword returns -1. Server replies are unwrapped from "safejson" with SafeEncode. An
 * error_code of 2 clears the stored token and opens UsrLogin. sendMessage posts an invite for a
 * phone number and handles the reply the same way.
 */
package com.obvador.tianyuan.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.ConfirmDialog;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

public class UsrSetting extends PageUMSingle
{
	/**
	 * Request code shared by SetPassword and ModifyPassword, so a reply from either one triggers a
	 * refresh.
	 */
	final int REQUEST_TRADER = 2;
	
	FrameLayout traderPassword;
	TextView traderText;

	ConfirmDialog confirmDialog;
	LoadingDialog loadingDialog;
	
	Button logoutBttn = null;
	
	/**
	 * 0 means not set and 1 means set. Any other value leaves the label untouched, and a tap on
	 * the row by a logged-in user then does nothing.
	 */
	int is_set = -1;
	
	@Override
	public void onBuild()
	{
		super.onBuild();
		
		setContentView(R.layout.usr_setting);
		
		confirmDialog = new ConfirmDialog(this);
		loadingDialog = new LoadingDialog(this);
		
		// The caller's value is shown until the server reply replaces it.
		is_set = getExtras().getInt("is_set");

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			} 
		});
		
		traderPassword = (FrameLayout)findViewById(R.id.traderPassword);
		traderText = (TextView) findViewById(R.id.traderText);
		
		// Sets the label from the caller's value right away, before the network answer arrives.
		setTrader(is_set);
		
		logoutBttn = (Button) findViewById(R.id.logoutBttn);

		View password = findViewById(R.id.password);

		password.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				App app = (App) getApplication();
				UserToken user = app.getUserToken();

				// Logged-out users are sent to the login page instead of the password-change page.
				PageIntent intent = new PageIntent(UsrSetting.this, 
						user == null ? UsrLogin.class : UpdatePwd.class);
				
				startPagement(intent);
			}
		});
		
		traderPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				App app = (App) getApplication();
				UserToken user = app.getUserToken();
				
				if (user == null)
				{
					PageIntent intent = new PageIntent(UsrSetting.this, UsrLogin.class);
					startPagement(intent);
				}
				else if (is_set == 0)
				{
					PageIntent intent = new PageIntent(UsrSetting.this, SetPassword.class);
					startPagementForResult(intent, REQUEST_TRADER);
				}
				else if (is_set == 1)
				{
					PageIntent intent = new PageIntent(UsrSetting.this, ModifyPassword.class);
					startPagementForResult(intent, REQUEST_TRADER);
				}
			} 
		});

		TextView callPhone = (TextView) findViewById(R.id.callPhone);
		callPhone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDialog.setMessage("400-555-0100");
				confirmDialog.show();
			}
		});

		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		// FLAG_ACTIVITY_NEW_TASK lets it start from this page's context.
		confirmDialog.setPositiveButton("呼叫", new PageDialog.OnClickListener()
		{
			@Override
			public void onClick(PageDialog dialog)
			{
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-555-0100"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				dialog.hide();
			}
		});

		logoutBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				App app = (App) getApplication();
				// Clearing the token is the whole logout; the button is then hidden and the page
				// closes.
				app.setUserToken(null);

				v.setVisibility(Button.GONE);
				close();
			}
		});
		
		App app = (App)getApplication();
		// The logout button is shown only while a user token exists.
		logoutBttn.setVisibility(app.getUserToken() == null ? Button.GONE : Button.VISIBLE);

		// Asked on every build, so the label reflects the server's state rather than only the
		// extras.
		getIsSetTraderPassword();
	}
	
	public void setTrader(int set)
	{
		if (set == 0)
			traderText.setText("设置交易密码");
		else if (set == 1)
			traderText.setText("修改交易密码");
	}
	
	/**********************************************************
	 * 判断是否设置交易密码
	 *********************************************************/
	public void getIsSetTraderPassword()
	{
		// Reads userid and token from the stored UserToken to authenticate the request.
		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		JSONObject obj = new JSONObject();

		try
		{
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost("https://api.example/apisecond.php?c=Member&a=isSetTraderPassword", obj, new HttpRequest.ResultListener()
		{
			@Override
			public void onRightResult(String response)
			{
				onIsSetTraderPasswordResult(response);
			} 
			
			@Override
			public void onErrorResult(String errorMsg)
			{
				onIsSetTraderPasswordResult(null);
			}
		});
	}
	
	public void onIsSetTraderPasswordResult(final String response)
	{
		boolean success;
		// Starts at -1 so a failed parse never matches the logout branch for code 2.
		int error_code = -1;
		String message;
		
		try
		{
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			
			if (success)
			{
				// is_set changes only on success, so a failed reply keeps the previous state and
				// label.
				is_set = json.getInt("is_set");
			}
		}
		catch (Exception e)
		{
			// Unlike UsrLogin, an unparseable reply shows the analytical_exception resource rather
			// than fixed text.
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);
			
			success = false;
		}
		
		if (success)
		{
			setTrader(is_set);
		}
		else if (error_code == 2)
		{
			App app = (App) getApplication();
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(UsrSetting.this, UsrLogin.class);
			startPagement(intent);
		}
		else
		{
			doToast(message);
		}
	}
	
	@Override
	public void onPagementResult(int req, int res, Bundle data)
	{
		// Re-queries the server only when the trading-password page reports -1, then updates
		// is_set and the label.
		if (req == REQUEST_TRADER && res == -1)
		{
			getIsSetTraderPassword();
		}
	}
	
	public void sendMessage(String phonenumber)
	{
		// The dialog stays up until onMessageResult hides it, and both callbacks reach that
		// method.
		loadingDialog.show();
		
		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		JSONObject obj = new JSONObject();

		try
		{
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("phonenumber", phonenumber);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost("https://api.example/apisecond.php?c=Member&a=inviteFriend", obj, new HttpRequest.ResultListener()
		{
			@Override
			public void onRightResult(String response)
			{
				onMessageResult(response);
			} 
			
			@Override
			public void onErrorResult(String errorMsg)
			{
				onMessageResult(null);
			}
		});
	}
	
	public void onMessageResult(final String response)
	{
		loadingDialog.hide();
		
		boolean success;
		int error_code = -1;
		String message;
		
		try
		{
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		}
		catch (Exception e)
		{
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);
			
			success = false;
		}
		
		// Success and ordinary failures both toast the server's message; only error_code 2 takes a
		// different path.
		if (success)
		{
			doToast(message);
		}
		else if (error_code == 2)
		{
			App app = (App) getApplication();
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(UsrSetting.this, UsrLogin.class);
			startPagement(intent);
		}
		else
		{
			doToast(message);
		}
	}
}
