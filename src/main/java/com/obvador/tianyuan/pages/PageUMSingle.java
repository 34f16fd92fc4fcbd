/*
 * Lets a page share content that the server describes. UMSharedInterface opens UsrLogin when
 * nobody is logged in; otherwise it posts the user's id and token with a type and id.
 * onSharedResult decodes the "safejson" reply and then does one of three things: it hands the
 * title and text to shareText, it clears the token and opens login on error_code 2, or it toasts
 * the message. Subclasses may also call shareText directly with their own text.
 */
package com.obvador.tianyuan.pages;

import android.content.Intent;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.object.Constants;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;

import org.json.JSONObject;

/**
 * A page that can share. The server gives the title, text and link for (type, id), and Android's
 * share chooser sends them on.
 */
public class PageUMSingle extends PageSingle {

	void UMSharedInterface(int type, int id) {
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		if (user == null) {
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagement(intent);
			return;
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("type", type);
			obj.put("id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(Constants.API_UMENG_SHARED_CODE, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String response) {
				onSharedResult(response);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onSharedResult(null);
			}
		});
	}

	void onSharedResult(String response) {
		boolean success;
		int error_code = -1;
		String message;
		String title = null;
		String text = null;

		try {
			// The real payload is the "safejson" string, which SafeEncode.decodeZhaocai turns back
			// into JSON text before it is parsed.
			String safejson = new JSONObject(response).getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);

			JSONObject json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");

			if (success) {
				title = json.optString("title");
				// Content and url are joined by a space, and missing fields read as "", so a reply
				// without a url leaves the content followed by a trailing space.
				text = json.optString("content") + " " + json.optString("url");
			}
		} catch (Exception e) {
			if (response == null)
				message = getResources().getString(R.string.load_exception);
			else
				message = getResources().getString(R.string.analytical_exception);

			success = false;
		}

		if (success) {
			shareText(title, text);
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);

			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagement(intent);
		} else {
			doToast(message);
		}
	}

	void shareText(String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser asks every time instead of using a default app.
		startActivity(Intent.createChooser(intent, "分享到"));
	}
}
