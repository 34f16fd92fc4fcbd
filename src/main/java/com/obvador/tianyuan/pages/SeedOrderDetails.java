/*
 * Loads and shows the details of one seed order, chosen by the "pid" extra. onBuild binds the
 * views and calls getSeedOrderDetailsData, which posts the user id, token and pid. Both HTTP
 * callbacks end in onSeedOrderDetailsResult, which decodes the "safejson" payload, fills the
 * header views and builds the SeedDetalis list behind SeedDetailsAdapter. When the server answers
 * with error_code 2, the stored token is cleared and the login page opens. A successful login
 * comes back through onPagementResult, which runs the same request again.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import com.obvador.tianyuan.view.ScrollLayout;
import com.obvador.tianyuan.view.WrapListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedOrderDetails extends PageSingle {

	int pid;
	ScrollLayout scrollLayout;
	WrapListView seedlistview;
	SeedDetailsAdapter adapter;
	TextView seedPhone;
	TextView seedCode;
	TextView seedAccount;
	Button seedBttn;
	LoadingDialog loadDialog;
	List<SeedDetalis> seedslist;
	ImageView loadImage;

	@Override
	public void onBuild() {
		setContentView(R.layout.seed_orderdetails);
		loadDialog = new LoadingDialog(this);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Bundle.getInt returns 0 when the key is absent, so a missing extra requests pid 0.
		pid = this.getExtras().getInt("pid");

		scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
		seedlistview = (WrapListView) findViewById(R.id.seedlistview);
		seedPhone = (TextView) findViewById(R.id.seedPhone);
		seedCode = (TextView) findViewById(R.id.seedCode);
		seedAccount = (TextView) findViewById(R.id.seedAccount);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		seedBttn = (Button) findViewById(R.id.seedBttn);
		getSeedOrderDetailsData();
	}

	private void getSeedOrderDetailsData() {
		// The loading animation stays visible until onSeedOrderDetailsResult hides it, on success
		// or on error.
		AnimationDrawable loadingAnim = (AnimationDrawable)this.getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(loadingAnim);
		loadingAnim.start();
		
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("pid", pid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(
				"https://www.order-service.example/apisecond.php?c=seedorder&a=orderdetail", obj, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String jsonStr) {
						onSeedOrderDetailsResult(jsonStr);
					}

					@Override
					public void onErrorResult(String msg) {
						// Passing null here makes the shared handler report the load_exception
						// text rather than the analytical_exception text.
						onSeedOrderDetailsResult(null);
					}
				});

	}

	private void onSeedOrderDetailsResult(String jsonStr) {
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		// These defaults stand whenever parsing stops early. With error_code still -1, a failure
		// never triggers the login redirect, only a toast.
		int error_code = -1;
		String errMsg = "";
		boolean isSuccess = false;
		String bigorder = "";
		String username  ="";
		String statusname = "";
		String seedslistStr = "";
		float allmoney = -1;
		// The list is rebuilt on every call, so a reload after login does not append to rows from
		// an earlier response.
		seedslist = new ArrayList<SeedDetalis>();
		try {
			JSONObject seedDetailsjson = new JSONObject(jsonStr);

			// the actual payload is encoded inside the "safejson" field
			String safejson = seedDetailsjson.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			seedDetailsjson = new JSONObject(safejson);
			isSuccess = seedDetailsjson.getBoolean("success");
			error_code = seedDetailsjson.getInt("error_code");
			errMsg = seedDetailsjson.getString("message");
			if (isSuccess) {
				// Fields are read only when this check passes. If it fails while success is true,
				// the page still shows, with an empty list, blank order fields and an amount of
				// -1.
				if(RegHelper.getJSONObjectText(seedDetailsjson, "data"))
				{
				seedDetailsjson = seedDetailsjson.getJSONObject("data");
				seedDetailsjson.getString("pid");
				bigorder = seedDetailsjson.getString("bigorder");
				username = seedDetailsjson.getString("username");
				statusname = seedDetailsjson.getString("statusname");
				// allmoney arrives as a string. A non-numeric value throws NumberFormatException,
				// which the catch below reports as an analytical exception.
				allmoney = Float.valueOf(seedDetailsjson.getString("allmoney"));
				seedslistStr = RegHelper.getJSONArrayText(seedDetailsjson, "seeds");
				JSONArray arrayObj = new JSONArray(seedslistStr);
				int size = arrayObj.length();
				for (int i =0; i < size; i ++){
					JSONObject obj = arrayObj.getJSONObject(i);
					// Any missing key or bad number in any element throws and fails the whole
					// response, not just that row. The key "maxouput" must match the server's
					// spelling exactly.
					seedslist.add(new SeedDetalis(Float.parseFloat(obj.getString("money")), obj.getString("defalutpic"), obj.getInt("minoutput"),obj.getInt("maxouput"), obj.getString("salebegindate"),obj.getString("planway"),obj.getString("cropsname")));
				}
			}
			}
		} catch (Exception e) {
			isSuccess = false;
			// A null jsonStr means the request itself failed; any other exception means the body
			// did not parse.
			if (jsonStr == null)
				errMsg = getResources().getString(R.string.load_exception);
			else
				errMsg = getResources().getString(R.string.analytical_exception);
		}
		if (isSuccess) {
			scrollLayout.setVisibility(View.VISIBLE);
			adapter = new SeedDetailsAdapter(getLayoutInflater(),seedslist);
			seedlistview.setAdapter(adapter);
			seedPhone.setText(username);
			seedCode.setText(MessageFormat.format("订单号{0}", bigorder));
			// MessageFormat formats the float with the default locale's number format. For
			// example, 1234.5 becomes "¥1,234.5" in an English locale.
			seedAccount.setText(MessageFormat.format("¥{0}", allmoney));
			seedBttn.setText(statusname);
			// The status button is shown selected with grey text, so it reads as a status label
			// rather than an action.
			seedBttn.setSelected(true);
			seedBttn.setTextColor(Color.rgb(210, 210, 210));
		} else {
			// Error code 2 is handled as an invalid session: the token is dropped and the login
			// page is started for a result.
			if (error_code == 2) {
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(this, UsrLogin.class);
				startPagementForResult(intent, REQUEST_LOGIN);
			} else {
				doToast(errMsg);
			}
		}

	}

	/**
	 * Binds each SeedDetalis to an item_orderdetail row. getItem and getItemId return
	 * placeholders, so callers must index seedlist directly.
	 */
	class SeedDetailsAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<SeedDetalis> seedlist;

		public SeedDetailsAdapter(LayoutInflater inflater, List<SeedDetalis> datalist) {
			this.inflater = inflater;
			this.seedlist = datalist;
		}

		@Override
		public int getCount() {
			return seedlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new row is inflated only when there is no recycled view. Otherwise the
				// recycled row's children are overwritten below.
				convertView = inflater.inflate(R.layout.item_orderdetail, null);
			}
			SeedDetalis data = seedlist.get(position);
			ImageView itemSeedsIcn = (ImageView) convertView.findViewById(R.id.itemSeedsIcn);
			TextView itemSeedsName = (TextView) convertView.findViewById(R.id.itemSeedsName);
			TextView itemSeedsAccount = (TextView) convertView.findViewById(R.id.itemSeedsAccount);
			TextView itemSeedsHarvest = (TextView) convertView.findViewById(R.id.itemSeedsHarvest);
			TextView itemSeedsTime = (TextView) convertView.findViewById(R.id.itemSeedsTime);
			ImagePool.getInstance().displayCloudImage(itemSeedsIcn, data.defalutpic);
			itemSeedsName.setText(MessageFormat.format("种子名称:{0}", data.cropsname));
			itemSeedsAccount.setText(MessageFormat.format("种植金额:{0}元", data.money));
			// The expected harvest shows maxouput only; minoutput and planway are kept but not
			// displayed.
			itemSeedsHarvest.setText(MessageFormat.format("预计收成:{0}公斤", data.maxouput));
			itemSeedsTime.setText(MessageFormat.format("种植日期:{0}", data.salebegindate));
			return convertView;
		}
	}

	/**
	 * Holds the fields of one entry of the "seeds" array, filled in one step by the constructor.
	 */
	class SeedDetalis {
		float money;
		String defalutpic;
		int minoutput;
		int maxouput;
		String salebegindate;
		String planway;
		String cropsname;

		public SeedDetalis(float money, String defalutpic, int minoutput, int maxouput, String salebegindate,
				String planway, String cropsname) {
			this.money = money;
			this.defalutpic = defalutpic;
			this.minoutput = minoutput;
			this.maxouput = maxouput;
			this.salebegindate = salebegindate;
			this.planway = planway;
			this.cropsname = cropsname;
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// The details are reloaded only after a successful login; a cancelled login leaves the
		// page as it was.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			getSeedOrderDetailsData();
		}
	}

	/**
	 * Request code shared by startPagementForResult and onPagementResult to recognise the login
	 * result.
	 */
	final int REQUEST_LOGIN = 1;
}
