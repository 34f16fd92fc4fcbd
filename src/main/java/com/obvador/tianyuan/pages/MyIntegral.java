/*
 * Shows the user's points summary and points history. onBuild binds the views and then calls
 * getIntegralData, which starts a loading animation and posts the user id and token.
 * onIntegralResult stops the animation, decodes the safejson payload, and fills the farm picture,
 * the name and the three score lines. It hands the parsed entries to IntegralAdapter for the swipe
 * list. Tapping allIntegral opens IntegralRecord. An error_code of 2 clears the saved token and
 * opens login; other failures show a toast.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的积分Activity
 */
public class MyIntegral extends PageSingle {
	ImageView frameIcon, loadImage;
	TextView frameName, allScore, surplusScore, usedScore, allIntegral;
	SwipeListView listView;
	LoadingDialog loadDialog;
	IntegralAdapter adapter;
	/**
	 * Replaced by a new list on every result, so an adapter never sees entries from an earlier
	 * load.
	 */
	List<IntegrObject> datalist;

	@Override
	public void onBuild() {
		this.setContentView(R.layout.integral_my);
		loadDialog = new LoadingDialog(this);
		Button closeBttn = (Button) this.findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		frameIcon = (ImageView) this.findViewById(R.id.frameIcon);
		frameName = (TextView) this.findViewById(R.id.frameName);
		allScore  = (TextView) this.findViewById(R.id.allScore);
		surplusScore = (TextView) this.findViewById(R.id.surplusScore);
		usedScore = (TextView) this.findViewById(R.id.usedScore);
		allIntegral = (TextView) this.findViewById(R.id.allIntegral);
		listView  = (SwipeListView) this.findViewById(R.id.listView);
		loadImage = (ImageView) this.findViewById(R.id.loadImage);
		allIntegral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PageIntent intent = new PageIntent(MyIntegral.this, IntegralRecord.class);
				MyIntegral.this.startPagement(intent);
			}
		});
		// Loading starts while the page is being built, so every view it touches must be bound
		// above this call.
		getIntegralData();
	}

	/** 网络获取我的积分的数据 */
	private void getIntegralData() {
		// The animation is started by hand here, and onIntegralResult clears it whether the load
		// succeeds or fails.
		AnimationDrawable drawable = (AnimationDrawable) this.getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(drawable);
		drawable.start();

		JSONObject obj = new JSONObject();
		App app = (App) this.getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e) {
			// A failing put is only logged, and the request still goes out.
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://www.app-backend.example/apisecond.php?c=Integral&a=myintergral", obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				onIntegralResult(result);
			}
			@Override
			public void onErrorResult(String result) {
				// null lets onIntegralResult choose the load-failure message instead of the
				// parse-failure one.
				onIntegralResult(null);
			}
		});
	}

	/**  网络获取我的积分成功的反馈数据 */
	private void onIntegralResult(String result) {
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		boolean success = false;
		String message = null;
		// -1 keeps parse failures out of the re-login branch.
		int error_code = -1;
		int totalscore = -1;
		int remainscore = -1;
		int usedscore = -1;
		String farmname = "", picurl = "";
		datalist = new ArrayList<IntegrObject>();
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
			// Summary and history are read only on success. If RegHelper.getJSONObjectText reports
			// no myAllIntergral, success is cleared, and the server's own message is toasted.
			if (success) {
				if (RegHelper.getJSONObjectText(json, "myAllIntergral")) {
					json = json.getJSONObject("myAllIntergral");
					totalscore = RegHelper.getJSONInt(json, "totalscore");  // 总积分
					remainscore = RegHelper.getJSONInt(json, "remainscore");  // 剩余积分
					usedscore = RegHelper.getJSONInt(json, "usedscore");
					farmname = RegHelper.getJSONString(json, "farmname");
					picurl = RegHelper.getJSONString(json, "picurl");
					String data = RegHelper.getJSONArrayText(json, "myintergral");
					JSONArray array = new JSONArray(data);
					int length = array.length();
					for (int i=0; i<length; i++) {
						// json is reassigned to each history entry, so every summary field must be
						// read before this loop runs.
						json = array.getJSONObject(i);
						IntegrObject shopOrder = new IntegrObject(
							RegHelper.getJSONInt(json,    "id"),
							RegHelper.getJSONString(json, "countent"),
							RegHelper.getJSONString(json, "createtime"));
						// Entries keep server order. For example, two array items give a datalist
						// of two IntegrObject rows.
						datalist.add(shopOrder);
					}
				} else {
					success = false;
				}
			}
		} catch (Exception e) {
			if (result == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		// Views and the adapter change only on success, so a failed load leaves the header as it
		// was.
		if (success) {
			ImagePool.getInstance().displayCloudImage(frameIcon, picurl);
			frameName.setText(farmname);
			// MessageFormat formats the int with locale grouping, so 12345 shows as 12,345 in many
			// locales.
			allScore.setText(MessageFormat.format("总  积  分： {0}", totalscore));
			surplusScore.setText(MessageFormat.format("剩余积分： {0}", remainscore));
			usedScore.setText(MessageFormat.format("已用积分： {0}", usedscore));
			adapter = new IntegralAdapter(this.getLayoutInflater(), datalist);
			listView.setAdapter(adapter);
		} else if (error_code == 2) {
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			this.startPagement(intent);
		} else {
			this.doToast(message);
		}
	}

	/** 我的积分的数据实体类 */
	class IntegrObject {
		int id;
		String countent, createtime;
		public IntegrObject(int id, String countent, String createtime) {
			this.id = id;
			this.countent = countent;
			this.createtime = createtime;
		}
	}

	/** 我的积分列表的数据适配器 */
	class IntegralAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<IntegrObject> datalist;
		public IntegralAdapter(LayoutInflater inflater, List<IntegrObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		@Override
		public int getCount() {
			return datalist.size();
		}
		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// Recycled row views are reused, and both texts are rewritten each time, so no text
			// from another row carries over.
			if (contentView == null ) {
				contentView = inflater.inflate(R.layout.item_integral_record, null);
			}
			IntegrObject order = datalist.get(position);
			TextView itemName = (TextView) contentView.findViewById(R.id.itemName);
			// Through the {0} pattern, a null field shows as the text "null".
			itemName.setText(MessageFormat.format("{0}", order.countent));
			TextView itemTime = (TextView) contentView.findViewById(R.id.itemTime);
			itemTime.setText(MessageFormat.format("{0}", order.createtime));
			return contentView;
		}
	}

}
