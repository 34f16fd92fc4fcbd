/*
 * Shows a two-tab page where a user either logs in with a phone number and password, or registers
 * by requesting a code for a phone number and then submitting it. Each action checks the fields
 * locally and posts a JSON body through the shared HttpRequest instance. Both the success and
 * error callbacks go to a result handler, which unwraps the "safejson" field with SafeEncode
 * before reading success and message. A successful login stores a UserToken in App and closes with
 * result -1. An accepted code opens RegistCode for a result, and the token it returns is stored
 * the same way.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpSubtask;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.PagerLayout;

import org.json.JSONObject;

public class UsrLogin extends PageSingle implements PagerLayout.OnPageListener
{
	/**
	 * Request code for the RegistCode page; onPagementResult acts only on a reply tagged with it.
	 */
	final int REGIST_RESULT = 1;
	
	Button verifyBttn;
	
	LoadingDialog loadDialog;
	
	PagerLayout tabLayout;
	FrameLayout tab_login;
	FrameLayout tab_zhuce;
	
	EditText loginPhone;
	EditText login_code;
	EditText zhucePhone;
	EditText zhuce_code;
	
	Button loginBttn;
	Button zhuceBttn;
	
	/**
	 * Non-null only while the 60-second resend countdown runs; onFinish sets it back to null, and
	 * onClose cancels it if it is still running.
	 */
	CountDownTimer countTimer;
	
	/**
	 * Holds the most recent send-code request so onClose can cancel it; nothing clears it when the
	 * request completes.
	 */
	HttpSubtask verifyTask;
	
	@Override
	public void onBuild() 
	{
		setContentView(R.layout.usr_login);
	
		loadDialog = new LoadingDialog(this);
		
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		
		closeBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setResult(0, null);
				close();
			}
		});
		
		TextView forgetCode = (TextView)findViewById(R.id.forgetCode);
		forgetCode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				PageIntent intent = new PageIntent(UsrLogin.this, RetrievePwd1.class);
				startPagement(intent);
			} 
		});
		
		tabLayout = (PagerLayout)findViewById(R.id.tabLayout);
		tab_login = (FrameLayout)findViewById(R.id.tab_login);
		tab_zhuce = (FrameLayout)findViewById(R.id.tab_zhuce);
		
		loginBttn = (Button)findViewById(R.id.loginBttn);
		zhuceBttn = (Button)findViewById(R.id.zhuceBttn);
		verifyBttn = (Button)findViewById(R.id.verifyBttn);
		
		loginPhone = (EditText)findViewById(R.id.loginPhone);
		login_code = (EditText)findViewById(R.id.login_code);
		zhucePhone = (EditText)findViewById(R.id.zhucePhone);
		zhuce_code = (EditText)findViewById(R.id.zhuce_code);
		
		// Prefills the login phone field with the user name App remembers; onLoginResult stores
		// the user name there after each successful login.
		App app = (App)getApplication();
		if (app.getUserName() != null)
			loginPhone.setText(app.getUserName());
		
		tab_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				tabLayout.setPosition(0);
			} 
		});
		
		tab_zhuce.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				tabLayout.setPosition(1);
			} 
		});
		
		loginBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onClickLogin();
			} 
		});
		
		verifyBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Only a non-empty number that RegHelper accepts reaches requestVerify; the other
				// two cases toast and leave the button enabled.
				String zhuceID = zhucePhone.getText().toString().trim();
				
				if (TextUtils.isEmpty(zhuceID))
				{
					doToast("对不起，请输入手机号");
				}
				else if (RegHelper.isMobileNO(zhuceID) == false)
				{
					doToast("对不起，您输入手机号错误");
				}
				else
				{
					requestVerify(zhuceID);
				}
			} 
		});
		
		zhuceBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onClickZhuce();
			}
		});
		
		// Swipes and tab clicks both end in onPageChange, which keeps the two tab headers'
		// selected state matched to the pager position.
		tabLayout.setOnPageListener(this);
		
		// Marks the login tab as selected when the page is built; after that, only onPageChange
		// changes it.
		tab_login.setSelected(true);
		
		hideInputOnEnter(login_code);
		hideInputOnEnter(zhuce_code);
	}
	
	@Override
	public void onClose()
	{
		// Cancelling stops further onTick and onFinish calls, which would otherwise keep writing
		// to verifyBttn after the page has closed.
		if (countTimer != null)
			countTimer.cancel();
		
		if (verifyTask != null)
		{
			// Asks the pending send-code request to cancel and drops the reference to it.
			verifyTask.cancle();
			verifyTask = null;
		}
	}

	@Override
	public void onPageChange(int position) 
	{
		// Hides the keyboard on every tab switch so it does not stay open over the other form.
		hideInputMethod();
		
		tab_login.setSelected(position == 0);
		tab_zhuce.setSelected(position == 1);
	}
	
	
	
	/***************************************************
	 * 点击登录的事件
	 * ************************************************/
	
	public void onClickLogin()
	{
		// The checks run in order: empty phone, phone format, empty password, then length. The
		// first failure shows a toast and stops; for example, a 5-character password fails, and 6
		// to 16 characters pass.
		String ph = loginPhone.getText().toString().trim();
		String pwd = login_code.getText().toString().trim();
		
		if (TextUtils.isEmpty(ph))
		{
			doToast("对不起，请输入手机号");
		}
		else if (RegHelper.isMobileNO(ph) == false)
		{
			doToast("对不起，您输入手机号格式有误");
		}
		else if (TextUtils.isEmpty(pwd))
		{
			doToast("对不起，请输入密码");	
		}
		else if (pwd.length() < 6 || pwd.length() > 16)
		{
			doToast("对不起，您输入密码错误");
		}
		else
		{
			// The dialog stays up until onLoginResult hides it, and both network callbacks lead
			// there.
			loadDialog.show();
			
			JSONObject obj = new JSONObject();
			
			App app = (App)getApplication();
			
			try
			{
				obj.put("phonenumber", ph);
				obj.put("password", pwd);
				
				// devicetoken is sent only when App holds a push token, while phonetype is always
				// sent as 2.
				if (app.getPushToken() != null)
					obj.put("devicetoken", app.getPushToken());
				
				obj.put("phonetype", 2);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			String url = "https://api.example/apisecond.php?c=Member&a=login";
			HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String response)
				{
					onLoginResult(response);
				}

				@Override
				public void onErrorResult(String errorMsg) 
				{
					// Passing null makes onLoginResult show the load_exception text instead of the
					// protocol-error text.
					onLoginResult(null);
				}
			});
		}
	}
		
	public void onLoginResult(String response)
	{
		loadDialog.hide();
		
		// These defaults stay empty unless the reply reports success, and they are read only in
		// that case.
		String userid = "", username = "", farmname = "", nickname = "";
		String usrToken = "", usrImage = "";
		
		boolean success; String message;
		
		try
		{
			// A null response makes this parse throw, so a network failure also ends up in the
			// catch block.
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json = new JSONObject(safejson);
			
			success = json.getBoolean("success");
			message = json.getString("message");
			
			// If any of these keys is missing, getString throws and the whole result becomes a
			// failure shown as "协议错误".
			if (success)
			{
				userid = json.getString("userid");
				username = json.getString("username");
				farmname = json.getString("farmname");
				nickname = json.getString("nickname");
				usrToken = json.getString("token");
				usrImage = json.getString("picurl");
			}
		}
		catch (Exception e)
		{
			// A null response means the request itself failed; a response that is non-null but
			// cannot be parsed is reported as a protocol error.
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = "协议错误";
			
			success = false;
		}
		
		if (success)
		{
			UserToken token = new UserToken(userid, username, farmname, nickname, usrToken, usrImage);
			
			App app = (App)getApplication();
			app.setUserToken(token);
			app.setUserName(username);
			
			// Result -1 tells the opening page that login succeeded; the close button reports 0
			// instead.
			setResult(-1, null);
			
			close();
		}
		else
		{
			doToast(message);
		}
	}

	/***************************************************
	 * 点击注册的事件
	 * ************************************************/
	
	public void onClickZhuce()
	{
		// Declared final so the listener can pass both values on to onCheckResult. The code must
		// be exactly 4 characters, so "123" and "12345" are both rejected.
		final String ph = zhucePhone.getText().toString().trim();
		final String pwd = zhuce_code.getText().toString().trim();
		
		if (TextUtils.isEmpty(ph))
		{
			doToast("对不起，请输入手机号");
		}
		else if (RegHelper.isMobileNO(ph) == false)
		{
			doToast("对不起，您输入手机号格式有误");
		}
		else if (TextUtils.isEmpty(pwd))
		{
			doToast("对不起，请输入验证码");	
		}
		else if (pwd.length() != 4)
		{
			doToast("对不起，您输入验证码错误");
		}
		else
		{
			loadDialog.show();
			
			JSONObject obj = new JSONObject();
			
			try
			{
				obj.put("phonenumber", ph);
				obj.put("messagecode", pwd);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			String url = "https://api.example/apisecond.php?c=Member&a=verifyMessageCode";
			HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String response)
				{
					// The phone and code are forwarded so onCheckResult can hand them to
					// RegistCode once the server accepts them.
					onCheckResult(response, ph, pwd);
				}

				@Override
				public void onErrorResult(String errorMsg) 
				{
					onCheckResult(null, ph, pwd);
				}
			});
		}
	}
	
	/*****************************************
	 * 提交手机号和验证码后的结果
	 */
	
	public void onCheckResult(String response, String zhuceID, String zhuceYZM)
	{
		// Parses the reply the same way as onLoginResult. On success, this page stays open under
		// RegistCode until that page returns.
		loadDialog.hide();
		
		boolean success;
		String message;
		
		try
		{
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			message = json.getString("message");
		}
		catch(Exception e)
		{
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = "协议错误";
			
			success = false;
		}
		
		if (success)
		{
			PageIntent intent = new PageIntent(UsrLogin.this, RegistCode.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("phonenumber", zhuceID);
			bundle.putString("messagecode", zhuceYZM);
			intent.setExtras(bundle);
			
			// The reply comes back to onPagementResult tagged with REGIST_RESULT.
			startPagementForResult(intent, REGIST_RESULT);
		}
		else
		{
			doToast(message);
		}
	}
	
	/**********************************************
	 * 提交输入的手机号获取验证码
	 */
	
	public void requestVerify(final String phone)
	{
		// Disabling the button while the request is in flight blocks a second request;
		// onVerifyResult either starts the countdown or enables the button again.
		verifyBttn.setText("获取中...");
		verifyBttn.setSelected(true);
		verifyBttn.setEnabled(false);

		JSONObject obj = new JSONObject();

		try
		{
			obj.put("phonenumber", phone);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

		String url = "https://api.example/apisecond.php?c=Member&a=sendRegisterCode";
		
		verifyTask = HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener()
		{
			@Override
			public void onRightResult(String response)
			{
				onVerifyResult(response);
			}

			@Override
			public void onErrorResult(String errorMsg)
			{
				onVerifyResult(null);
			}
		});
	}

	public void onVerifyResult(String response)
	{
		boolean success;
		String message;
		
		try
		{
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			message = json.getString("message");
		}
		catch(Exception e)
		{
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = "协议错误";
			
			success = false;
		}
		
		if (success)
		{
			// Runs for 60,000 ms and ticks every 1000 ms.
			countTimer = new CountDownTimer(1000 * 60, 1000)
			{
				@Override
				public void onFinish()
				{
					// Cleared before the button is reset, so a later onClose does not cancel a
					// timer that has already finished.
					countTimer = null;
					verifyBttn.setEnabled(true);
					verifyBttn.setSelected(false);
					verifyBttn.setText("获取验证码");
				}

				@Override
				public void onTick(long millisUntilFinished)
				{
					// Integer division truncates; for example, 59,500 ms left shows "59s".
					int count = (int) (millisUntilFinished / 1000);
					verifyBttn.setSelected(true);
					verifyBttn.setText(count + "s");
				}
			};
			
			countTimer.start();
		}
		else
		{
			// On failure the button is restored at once, so the user can retry without waiting.
			verifyBttn.setText("获取验证码");
			verifyBttn.setSelected(false);
			verifyBttn.setEnabled(true);
			
			doToast(message);
		}
	}
	
	/*****************************************
	 * 界面返回结果
	 ****************************************/
	
	@Override
	public void onPagementResult(int req, int res, Bundle data) 
	{
		// Handles only a registration reply with result -1; the token arrives as the "token_data"
		// parcelable. Unlike a login, this path does not update the stored user name.
		if (req == REGIST_RESULT && res == -1)
		{
			UserToken token = (UserToken) data.getParcelable("token_data");
			
			App app = (App)getApplication();
			app.setUserToken(token);
			
			setResult(-1, null);
			
			close();
		}
	}
}
