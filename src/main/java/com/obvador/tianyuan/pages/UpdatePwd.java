/*
 * Lets a logged-in user change their password: onBuild wires the close and submit buttons,
 * onClickPost checks the three fields and posts them with the user's id and token, and
 * onUpdataLoginResult reads the reply. The reply's safejson string is decoded with
 * SafeEncode.decodeZhaocai before success, error_code and message are read.
 */
package com.obvador.tianyuan.pages;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.HttpRequest.ResultListener;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

public class UpdatePwd extends PageSingle {

	public void onBuild() {
		setContentView(R.layout.update_pwd);
		loadDialog = new LoadingDialog(this);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		passwordOld = (EditText) findViewById(R.id.passwordOld);
		passwordNew = (EditText) findViewById(R.id.passwordNew);
		passwordTwo = (EditText) findViewById(R.id.passwordTwo);
		postButton = (Button) findViewById(R.id.postButton);
		postButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPost();
			}
		});
	}
	
	public void onClickPost() {
		// Inputs are trimmed first, so outer spaces neither count toward the six-character minimum
		// nor reach the server; " abc12 " becomes "abc12", five characters, and is rejected.
		String oldPassword = passwordOld.getText().toString().trim();
		String newPassword = passwordNew.getText().toString().trim();
		String twoPassword = passwordTwo.getText().toString().trim();
		// Checks run in order and stop at the first failure with its own toast: old password empty
		// or short, new one empty or short, confirmation empty or short, then a mismatch.
		if (TextUtils.isEmpty(oldPassword)) {
			doToast("请输入原密码");
			return;
		}
		if(oldPassword.length() < 6) {
			doToast("原密码输入有误");
			return;
		}
		if (TextUtils.isEmpty(newPassword)) {
			doToast("请设置新密码");
			return;
		}
		if (newPassword.length() < 6) {
			doToast("请输入六位新密码");
			return;
		}
		if (TextUtils.isEmpty(twoPassword)) {
			doToast("请输入确认密码");
			return;
		}
		if (twoPassword.length() < 6) {
			doToast("请输入六位确认密码");
			return;
		}
		// A mismatch clears both new-password fields but keeps the old one, so the user retypes
		// only the pair.
		if (!twoPassword.equals(newPassword)) {
			passwordNew.setText("");
			passwordTwo.setText("");
			doToast("新密码和确认密码不一致");
			return;
		}

		// The dialog stays up until onUpdataLoginResult hides it, which both the success and the
		// error callback reach.
		loadDialog.show();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		// 发送请求到服务器
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("password", oldPassword);
			obj.put("newpassword", newPassword);
			obj.put("repssword", twoPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest
				.getInstance()
				.executePost(
						"https://www.orders.example/apisecond.php?c=Member&a=changePassword",
						obj, new ResultListener() {
							public void onRightResult(String response) {
								onUpdataLoginResult(response);
							}

							// The error path passes null, which fails parsing and gives the
							// load_exception message.
							public void onErrorResult(String errorMsg) {
								onUpdataLoginResult(null);
							}
						});
	}
	
	private void onUpdataLoginResult(String response) {
		loadDialog.hide();

		// 解析数据
		boolean success = false;
		int error_code = -1;
		String message;

		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception ex) {
			if(response == null) {
				message = getResources().getString(R.string.load_exception);
			}else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		// On success the page closes and the server's message is shown; error_code 2 clears the
		// token and opens login in place of a toast; any other failure shows the message.
		if (success == true) {
			close();
			doToast(message);
		} else {
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagement(intent);
			} else {
				doToast(message);
			}
		}
	}

	LoadingDialog loadDialog;
	EditText passwordOld; // 原密码
	EditText passwordNew; // 新密码
	EditText passwordTwo; // 确认密码
	Button postButton; // 提交
}
