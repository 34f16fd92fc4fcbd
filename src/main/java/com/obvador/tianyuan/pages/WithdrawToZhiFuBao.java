/*
 * Lets a logged-in user withdraw a typed amount from their balance to the account name the server
 * returns. onBuild wires the views and dialogs, limits the amount field to two decimals, and loads
 * the account and balance with a recharge POST. A withdraw click checks the amount against that
 * balance, then asks the server whether a trade password is set. If none is set, a dialog offers
 * the set-password page; if one is set, SubmitDialog collects it and its callback posts applyCash.
 * Each reply's safejson field is decoded by SafeEncode.decodeZhaocai and parsed again, error_code
 * 2 clears the token and opens login, and balance, Account and cashto carry state between these
 * requests.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.obvador.tianyuan.dialog.SubmitDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import java.text.DecimalFormat;
import java.text.MessageFormat;

import org.json.JSONObject;

public class WithdrawToZhiFuBao extends PageSingle {
	
	/**
	 * Tags the login page opened from onRechargeResult, so onPagementResult knows to reload the
	 * account data once login succeeds.
	 */
	final int REQUEST_LOGIN = 1;
	LoadingDialog loadDialog;
	ConfirmDialog confDialog;
	SubmitDialog submintDialog;
	PaySuccessDialog payDialog;
	Handler handler = new Handler();
	
	TextView accountText;
	TextView balanceText;
	EditText withAccount;
	TextView zhifuID;
	ImageView loadImage;
	
	/**
	 * Set to the unmasked username after a successful load and sent as cashto in applyCash.
	 */
	String cashto;
	/**
	 * Stays 0 until the recharge load succeeds, so until then every positive amount is rejected as
	 * exceeding the balance.
	 */
	float balance;
	/**
	 * Parsed from the input on each withdraw click, then reused by getZhiFuBaoData and
	 * SubmitDialog.setData.
	 */
	float Account;
	
	
	@Override
	public void onBuild() {
		setContentView(R.layout.widthdraw_zhifubao);
		
		loadDialog = new LoadingDialog(this);
		confDialog = new ConfirmDialog(this);
		submintDialog = new SubmitDialog(this);
		payDialog = new PaySuccessDialog(this);
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		accountText = (TextView) findViewById(R.id.accountText);
		balanceText = (TextView) findViewById(R.id.balanceText);
		withAccount = (EditText) findViewById(R.id.withAccount);
		zhifuID = (TextView) findViewById(R.id.zhifuID);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		//  只能输入小数点后面两位的数字
		withAccount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Keeps at most two digits after the point: "12.345" has the point at index 2 and
				// length 6, 6-1-2=3>2, so it is cut to indexOf+3 and becomes "12.34"; setText
				// fires this watcher again, but the shorter text passes unchanged, so it stops.
				if (s.toString().contains(".") ) {
					if(s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 3);
						withAccount.setText(s);
						withAccount.setSelection(s.length());
					}
				}
				
				// A lone "." becomes "0." with the cursor after the point.
				if(s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					withAccount.setText(s);
					withAccount.setSelection(2);
				}
				
				// Blocks leading zeros: "05" is reset to "0", while "0.5" is kept because its
				// second character is the point.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if(!s.toString().substring(1, 2).equals(".")) {
						withAccount.setText(s.subSequence(0, 1));
						withAccount.setSelection(1);
					}
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		Button zhiWithdraw = (Button) findViewById(R.id.zhiWithdraw);
		zhiWithdraw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String accounts = withAccount.getText().toString().trim();
				// An empty field counts as 0, so it gets the enter-amount toast.
				Account = Float.valueOf(accounts.equals("")? "0" : accounts);
				
				if(Account == 0) {
					doToast("请输入提现金额");
				}
				else if(Account > balance) {
					// An amount above the balance clears the field instead of clamping it.
					withAccount.setText("");
					doToast("账户金额不足");
				}
				else {
					hideInputMethod();
					// The trade-password check runs before any password is asked for; the
					// withdrawal itself is sent only from the SubmitDialog callback.
					getIsSetTraderPassword();
				}
			}
		});
		
		// SubmitDialog hands back the password the user typed, which goes straight into the
		// applyCash request.
		submintDialog.setOnCallBackListener(new SubmitDialog.onCallBackListener() {
			@Override
			public void onCallBack(String password) {
				getZhiFuBaoData(password);
			}
		});
		
		// The first load runs once when the page is built; later reloads come only from
		// onPagementResult.
		getRechargeData();
	}
	

	
	private void getRechargeData() {
		// The spinner started here is stopped and cleared by onRechargeResult on both success and
		// failure.
		AnimationDrawable drawable =  (AnimationDrawable) getResources().getDrawable(
				R.drawable.ui_loading); 
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(drawable); 
		drawable.start();
		
		App app = (App) getApplication();
		
		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject();
		String url = "https://www.shop.example/apisecond.php?c=Member&a=recharge";
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
 		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onRechargeResult(response);
			}
			
			@Override
			public void onErrorResult(String errorMsg) {
				// A network error passes null, so the parse in onRechargeResult throws and its
				// catch picks the load-exception text.
				onRechargeResult(null);
			}
		});
	}
	
	private void onRechargeResult(String response) {
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		
		// Starts true, but any parse or missing-field exception sets it false with a message.
		boolean success = true;
		String message = "";
		int error_code = -1;
		String username = "";
		
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
					safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			
			if (success) {
				username = json.getString("username");
				balance = Float.valueOf(json.getString("balance"));
				json.getString("buyer_email");
			}
			
		} catch (Exception e) {
			// A null response means the request failed; a non-null one that could not be parsed
			// gets the analytical-exception text.
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception); 
			success = false;
		}
		
		if (success) {
			cashto = username;
			
			// An 11-character username is masked for display, e.g. "13812345678" becomes
			// "138****5678"; cashto keeps the full value.
			if (username.length() == 11) {
				username = username.substring(0, 3) + "****"
						+ username.substring(username.length() - 4, username.length());
			}
			
			accountText.setText(MessageFormat.format("账户 :  {0}", username));
			balanceText.setText("余额(元) :  "
					+ new DecimalFormat("#######0.00").format(balance));
			zhifuID.setText(MessageFormat.format("支付宝 :  {0}", username));
			
		} else {
			if (error_code == 2) {// 用户需要重新登录
				((App)getApplication()).setUserToken(null); 
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				// Opened for result, unlike the login pages below, so a successful login reloads
				// the balance.
				startPagementForResult(intent, REQUEST_LOGIN);
			} else {
				doToast(message);
			}
		}
	}
	
	private void getZhiFuBaoData(String paypassword) {
		loadDialog.show();
		App app = (App) getApplication();

		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject();
		String url = "https://www.shop.example/apisecond.php?c=Member&a=applyCash";
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			// Going through Float.toString avoids float widening noise: 0.1f becomes "0.1" and
			// then 0.1, not 0.10000000149011612.
			obj.put("amount", Double.parseDouble(Float.toString(Account)));
			obj.put("pay_type", 1);
			obj.put("cashto", cashto);
			obj.put("phonetype", 2);
			// The password comes from the SubmitDialog callback and is sent as typed.
			obj.put("paypassword", paypassword);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onZhiFuBaoResult(response);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onZhiFuBaoResult(null);
			}
		});
	}
	
	private void onZhiFuBaoResult(String response) {
		loadDialog.hide();

		boolean success = true;
		// Stays null unless the reply parses or the catch sets an error text.
		String message = null;
		int error_code = -1;

		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
					safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);

			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");

		} catch (Exception e) {
			if (response == null)
				message = getResources().getString(
						R.string.load_exception);
			else
				message = getResources().getString(
						R.string.analytical_exception);
			success = false;
		}

		if (success) {
			payDialog.setMessage("提现申请成功");
			payDialog.setTimes(2);
			payDialog.show();
			// The dialog stays up for 2000 ms, then the page returns result -1 and closes.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setResult(-1, null);
					close();
				}
			}, 2000);
		} else {
			// Here login is opened without a result code, so nothing reloads afterwards and the
			// user must tap withdraw again.
			if (error_code == 2) {// 用户需要重新登录
				((App)getApplication()).setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			} else {
				doToast(message);
			}
		}
	}
	
	private void getIsSetTraderPassword() {
		loadDialog.show();
		App app = (App) getApplication();

		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject();
		String url = "https://www.shop.example/apisecond.php?c=Member&a=isSetTraderPassword";
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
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
	
	private void onIsSetTraderPasswordResult(String response) {
		loadDialog.hide();

		boolean success = true;
		String message = null;
		int error_code = -1;
		// Stays -1 unless the reply succeeds; only 0 and 1 are handled, so any other value does
		// nothing.
		int is_set = -1;

		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
					safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);

			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			if (success) {
				is_set = json.getInt("is_set");
			}

		} catch (Exception e) {
			if (response == null)
				message = getResources().getString(
						R.string.load_exception);
			else
				message = getResources().getString(
						R.string.analytical_exception);
			success = false;
		}

		if (success) {
			// A final copy is needed because the anonymous button listener captures it.
			final int isSet = is_set;
			if (isSet == 0) {
				String msg = "设置交易密码";
				String lable = "设置";

				confDialog.setMessage(msg);
				confDialog.setPositiveButton(lable, new PageDialog.OnClickListener() {
					@Override
					public void onClick(PageDialog dialog) {
						if (isSet == 0) {
							PageIntent intent = new PageIntent(WithdrawToZhiFuBao.this, SetPassword.class);
							startPagement(intent);
						}
						dialog.hide();
					}
				});
				confDialog.show(); 
			}else if(isSet == 1) {
				// The keyboard is hidden again before the password dialog opens.
				hideInputMethod();
				// Passes the loaded balance and the checked Account so the dialog can show them
				// before the password is submitted.
				submintDialog.setData(balance, Account, 2);
				submintDialog.show();
			}
		} else {
			if (error_code == 2) {// 用户需要重新登录
				((App)getApplication()).setUserToken(null); 
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				// Opened without a result code, so returning from login does not resume the
				// withdrawal.
				startPagement(intent);
			} else {
				doToast(message);
			}
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Only the login started by onRechargeResult is handled, and only resultCode -1 reloads
		// the account and balance.
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == -1) {
				getRechargeData();
			}
		}
	}
}
