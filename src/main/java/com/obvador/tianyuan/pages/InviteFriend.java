/*
 * Sends an invitation either by posting a picked contact's number to the server or by opening the
 * share chooser with a fixed text. The contact button opens ContactsList for a result, and
 * onPagementResult hands the returned number to inviteFriend. inviteFriend shows the loading
 * dialog and posts the user's id, token and number. Both network outcomes end in onInviteResult,
 * which hides the dialog and then either sends the user to login or toasts the server's message.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.View;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.Constants;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

/**
 * Invites a friend: a contact's number goes to the server, WeChat and QQ get an invitation text
 * through the share chooser. Opened from MainMember for logged-in users only.
 */
public class InviteFriend extends PageUMSingle {
	/**
	 * Request code that ties the ContactsList result back to this page in onPagementResult.
	 */
	final int REQUEST_PHONE = 1;
	final String INVITE_TEXT = "我在用田园说种菜，快来和我一起种吧！";

	LoadingDialog loadingDialog;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.invite_friend_layout);

		loadingDialog = new LoadingDialog(this);

		findViewById(R.id.closeBttn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// One listener serves both the WeChat and QQ buttons; the chooser lets the user pick the
		// target app.
		View.OnClickListener share = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareText("邀请好友", INVITE_TEXT);
			}
		};
		findViewById(R.id.invite_weixin).setOnClickListener(share);
		findViewById(R.id.invite_qq).setOnClickListener(share);

		findViewById(R.id.invite_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(InviteFriend.this, ContactsList.class);
				startPagementForResult(intent, REQUEST_PHONE);
			}
		});
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Ignores cancelled picks and other request codes; the picked number is read from the
		// "number" key.
		if (requestCode == REQUEST_PHONE && resultCode == RESULT_OK && data != null) {
			inviteFriend(data.getString("number"));
		}
	}

	public void inviteFriend(String phonenumber) {
		loadingDialog.show();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();

		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("phonenumber", phonenumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(Constants.API_SEND_INVITEFRIEND_ICODE, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onInviteResult(response);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				// Passing null lets onInviteResult tell a network failure from an unreadable reply
				// when choosing the message.
				onInviteResult(null);
			}
		});
	}

	public void onInviteResult(String response) {
		loadingDialog.hide();

		boolean success;
		// Stays -1 when parsing fails, so only a parsed reply can reach the re-login branch.
		int error_code = -1;
		String message;

		try {
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);

			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception e) {
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);

			success = false;
		}

		// error_code 2 on a failed reply drops the stored token and opens UsrLogin; every other
		// outcome, success included, is shown as a toast.
		if (!success && error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);

			PageIntent intent = new PageIntent(InviteFriend.this, UsrLogin.class);
			startPagement(intent);
		} else {
			doToast(message);
		}
	}
}
