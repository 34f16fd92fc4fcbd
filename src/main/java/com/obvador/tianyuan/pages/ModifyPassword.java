/*
 * Lets a signed-in user change the trade password. onBuild wires the close and complete buttons,
 * onClickCheck validates the three fields, getModifyPasswordData posts them along with the stored
 * user id and token, and onModifyPasswordResult decodes the reply and acts on it. Both HTTP
 * callbacks feed the same result handler, with null standing for a network failure, so the loading
 * dialog shown before the post is hidden on every path.
 */
package com.obvador.tianyuan.pages;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

/**
 * 修改交易密码Activity
 */
public class ModifyPassword extends PageSingle {
	EditText oldPassword, newPassword, againPassword;
	Button complete;
	LoadingDialog loadDialog;

	@Override
	public void onBuild() {
		this.setContentView(R.layout.modify_passwprd);
		loadDialog  = new LoadingDialog(this);
		oldPassword = (EditText) this.findViewById(R.id.oldPassword);
		newPassword = (EditText) this.findViewById(R.id.newPassword);
		againPassword = (EditText) this.findViewById(R.id.againPassword);
		Button closeBttn = (Button) this.findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		complete = (Button) this.findViewById(R.id.complete);
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCheck();
			}
		});
	}

	/** 对EditText文本输入的校验 */
	private void onClickCheck() {
		// Inputs are trimmed, so surrounding spaces neither count toward the minimum length nor
		// reach the server.
		String password = oldPassword.getText().toString().trim();
		String newpassword = newPassword.getText().toString().trim();
		String repssword = againPassword.getText().toString().trim();
		// Checks run in field order and stop at the first failure, so each tap shows at most one
		// toast; the length tests accept six or more characters.
		if (TextUtils.isEmpty(password)) {
			doToast("请填写原交易密码");
		} else if (password.length() < 6) {
			doToast("请填写六位原交易密码");
		} else if (TextUtils.isEmpty(newpassword)) {
			doToast("请填写交易密码");
		} else if (newpassword.length() < 6) {
			doToast("请填写六位交易密码");
		} else if (TextUtils.isEmpty(repssword)) {
			doToast("请填写确认交易密码");
		} else if (repssword.length() < 6) {
			doToast("请填写六位确认交易密码");
		} else if (newpassword.equals(repssword) == false) {
			doToast("交易密码与确认交易密码不一致");
			newPassword.setText("");
			againPassword.setText("");
		} else {
			getModifyPasswordData(password, newpassword, repssword);
		}
	}

	/** 修改交易密码的请求数据 */
	private void getModifyPasswordData(String password, String newpassword, String repssword) {
		loadDialog.show();
		App app = (App) this.getApplication();
		UserToken user = app.getUserToken();
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("password", password);
			obj.put("newpassword", newpassword);
			obj.put("repssword", repssword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.app-backend.example/apisecond.php?c=Member&a=changeTraderPassword", obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onModifyPasswordResult(result);
			}

			@Override
			public void onErrorResult(String result) {
				// The error text is dropped; null lets the handler tell a network failure from an
				// unreadable reply.
				onModifyPasswordResult(null);
			}
		});
	}

	/** 成功获取数据后的处理 */
	private void onModifyPasswordResult(String result) {
		loadDialog.hide();
		boolean success = false;
		String message = null;
		// -1 means no code was read, so a parse failure never reaches the re-login branch.
		int error_code = -1;
		try {
			// The payload sits inside a safejson string that is decoded with SafeEncode and parsed
			// a second time; a null result makes this first parse throw, which lands in the catch.
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception e) {
			if (result == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		if (success) {
			// -1 is Activity.RESULT_OK, which tells the calling page that the change succeeded.
			this.setResult(-1, null);
			this.close();
			this.doToast(message);
		} else if (error_code == 2) {
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			this.startPagement(intent);
		} else {
			this.doToast(message);
		}
	}

}
