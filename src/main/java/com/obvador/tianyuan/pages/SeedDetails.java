/*
 * Shows one seed planting plan by id and lets the user add it to the seed cart or pick an area to
 * sow. onBuild binds the views and click handlers, then calls getSeedDetailData, which posts the
 * plan id with any stored login; onSeedDetailResult unwraps the encoded safejson reply, fills the
 * fields and lists, and renders them. The cart badge rests on count and idslist, which are set
 * from the detail reply, raised by onAddShoppingResult, and replaced by onPagementResult when the
 * cart page returns. Leaving by the close button or the back key hands idslist back to the caller
 * with result code -1.
 */
package com.obvador.tianyuan.pages;

import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.dialog.PickerOption;
import com.obvador.tianyuan.dialog.SowAreaDialog;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.ImagePool;
import com.obvador.tianyuan.utils.RegHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the area picker callback so the growmenu dialog can report the chosen option back to
 * this page.
 */
public class SeedDetails extends PageUMSingle implements SowAreaDialog.OnPickerListener {

	/**
	 * Request code used when opening the cart page; onPagementResult acts only on results that
	 * carry it.
	 */
	int RESULT_CAR_NUMBER = 1;

	TextView pageTitle;

	TextView shopcarNumber;
	ImageView loadImage;

	TextView growtime;
	TextView sowtime;
	TextView minGet;
	TextView harvest;

	TextView marketPrice;
	TextView plantPrice;
	TextView currentStatu;

	/**
	 * Four fixed slots for growth stage names and their day texts; onSeedDetailResult fills at
	 * most four, however many stages the reply lists.
	 */
	TextView[] Title = new TextView[4];
	TextView[] Content = new TextView[4];
	TextView landPayText;

	TextView moreTitle;
	TextView moreBrief; // 更多信息

	TextView plantBrief;
	TextView rewardText;
	TextView mesageText;

	GridView gridView;
	ToolsAdapter toolsAdapter;
	List<ToolsProp> proplist;
	List<TimeQi> qilist;

	/**
	 * Filled by onSeedDetailResult and reused later: the area picker needs plantprice and the
	 * output range, sharing and sowing need planid, and the service note link needs salename and
	 * planexplain.
	 */
	int minoutput;
	int maxouput;
	float plantprice;
	int planid;
	String salename;
	String planexplain;

	/**
	 * Plan ids known to be in the cart; rebuilt on each detail reply and checked when adding so
	 * the same plan is not counted twice.
	 */
	ArrayList<Integer> idslist;

	/**
	 * Sowable area sizes from the reply's unit array; the sow picker ignores taps while it is
	 * empty.
	 */
	List<Integer> unitlist;
	LoadingDialog loadDialog;

	/**
	 * Cart item count shown on the badge; it stays -1 until the detail reply arrives, which keeps
	 * the badge hidden.
	 */
	int count = -1;

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.seed_details);

		// Plan id passed in by the opening page under the key id; every request from this page
		// sends it.
		planid = getExtras().getInt("id");
		loadDialog = new LoadingDialog(SeedDetails.this);
		unitlist = new ArrayList<Integer>();
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putIntegerArrayList("ids", idslist);
				// Hands the cart ids back to the caller with result code -1, the same code
				// onPagementResult checks for from the cart page.
				setResult(-1, bundle);
				close();
			}
		});

		ImageView shareBttn = (ImageView) findViewById(R.id.shareBttn);
		shareBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App application = (App) getApplication();
				UserToken readUserToken = application.getUserToken();
				// Sharing needs a login; without a stored token the user is sent to the login page
				// instead.
				if (readUserToken == null) {
					PageIntent pageIntent = new PageIntent(SeedDetails.this,
							UsrLogin.class);
					startPagement(pageIntent);
				} else {
					UMSharedInterface(3, planid);
					StatService.onEvent(getApplicationContext(),
							"share_seeddetails", "eventLabel", 1);
				}
			}
		});

		ImageView carButton = (ImageView) findViewById(R.id.carButton);
		carButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App application = (App) getApplication();
				UserToken readUserToken = application.getUserToken();
				if (readUserToken == null) {
					PageIntent pageIntent = new PageIntent(SeedDetails.this,
							UsrLogin.class);
					startPagement(pageIntent);
				} else {
					PageIntent pageIntent = new PageIntent(SeedDetails.this,
							SeedShopcar.class);
					// Opened for a result so the badge and idslist can be refreshed from the ids
					// the cart page returns.
					startPagementForResult(pageIntent, RESULT_CAR_NUMBER);
					StatService.onEvent(getApplicationContext(),
							"seedcar_click", "eventLabel", 1);
				}
			}
		});
		pageTitle = (TextView) findViewById(R.id.pageTitle);
		shopcarNumber = (TextView) findViewById(R.id.shopcarNumber);
		loadImage = (ImageView) findViewById(R.id.loadImage);

		growtime = (TextView) findViewById(R.id.growtime);
		sowtime = (TextView) findViewById(R.id.sowtime);
		minGet = (TextView) findViewById(R.id.minGet);
		harvest = (TextView) findViewById(R.id.harvest);

		marketPrice = (TextView) findViewById(R.id.marketPrice);
		plantPrice = (TextView) findViewById(R.id.plantPrice);
		currentStatu = (TextView) findViewById(R.id.currentStatu);

		initViewTitle(R.id.fyTitle, R.id.szTitle, R.id.jgTitle, R.id.czTitle);
		initViewContent(R.id.fyPeriod, R.id.szPeriod, R.id.jgPeriod,
				R.id.czPeriod);
		landPayText = (TextView) findViewById(R.id.landPayText);

		moreTitle = (TextView) findViewById(R.id.moreTitle);
		moreBrief = (TextView) findViewById(R.id.moreBrief);

		plantBrief = (TextView) findViewById(R.id.plantBrief);
		rewardText = (TextView) findViewById(R.id.rewardText);
		mesageText = (TextView) findViewById(R.id.mesageText);

		gridView = (GridView) findViewById(R.id.gridView);
		// A transparent selector removes the highlight drawn on tapped grid cells.
		gridView.setSelector(new ColorDrawable(0));

		// Underlined, antialiased text makes the service note look like a link to the web page
		// opened below.
		moreBrief.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		moreBrief.getPaint().setAntiAlias(true);
		moreBrief.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent pageIntent = new PageIntent(SeedDetails.this,
						WebViewPage.class);
				Bundle b = new Bundle();
				b.putString("title", MessageFormat.format("{0}种植服务说明",
						salename));
				b.putString("url", planexplain);
				b.putBoolean("isShare", true);
				pageIntent.setExtras(b);
				startPagement(pageIntent);
			}
		});

		View addtocar = findViewById(R.id.addtocar);
		addtocar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAddShoppingData();
			}
		});

		View growmenu = findViewById(R.id.growmenu);
		growmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int length = unitlist.size();
				// With no area sizes loaded, whether before the reply or after a failed one, the
				// tap does nothing.
				if (length > 0) {
					SowAreaDialog dialog = new SowAreaDialog(SeedDetails.this);
					List<PickerOption> picklist = new ArrayList<PickerOption>();
					for (int index = 0; index < length; index++) {
						int area = unitlist.get(index);
						// Options are numbered from 1 and labelled with the area plus ㎡, e.g. unit
						// 20 at index 0 gives option 1 labelled 20㎡.
						picklist.add(new PickerOption(String.valueOf(index + 1),
								area + "㎡"));
					}
					dialog.setOnPickerListener(SeedDetails.this);
					// Price and output range go to the dialog along with the options so it can
					// work out cost and yield for a picked area.
					dialog.setOptionData("㎡", picklist, plantprice, minoutput,
							maxouput);
					dialog.setCloseTouchOutSide(true);
					dialog.show();
				}
			}
		});
		getSeedDetailData();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key returns idslist the same way the close button does, before the base class
		// handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putIntegerArrayList("ids", idslist);
			setResult(-1, bundle);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Fills Title from the given view ids in order; at most four ids fit the array.
	 */
	private void initViewTitle(int... resid) {
		int length = resid.length;
		for (int index = 0; index < length; index++) {
			Title[index] = (TextView) this.findViewById(resid[index]);
		}
	}

	private void initViewContent(int... resid) {
		int length = resid.length;
		for (int index = 0; index < length; index++) {
			Content[index] = (TextView) this.findViewById(resid[index]);
		}
	}

	/**
	 * Called by SowAreaDialog with the chosen option. Without a login it opens the login page;
	 * otherwise it opens direct seeding with the plan id and the picked area as number.
	 */
	@Override
	public void onPickerOption(PickerOption option) {
		App application = (App) getApplication();
		UserToken readUserToken = application.getUserToken();
		if (readUserToken == null) {
			PageIntent pageIntent = new PageIntent(SeedDetails.this,
					UsrLogin.class);
			startPagement(pageIntent);
		} else {
			PageIntent pageIntent = new PageIntent(SeedDetails.this,
					DirectSeeding.class);
			Bundle bundle = new Bundle();
			bundle.putInt("planid", planid);
			// The area is the text before the last ㎡ in pickerVal, e.g. 20㎡ gives 20; parseInt
			// throws if anything else is left in that text.
			int indexOf = option.pickerVal.lastIndexOf("㎡");
			String substring = option.pickerVal.substring(0, indexOf);
			int number = Integer.parseInt(substring);
			bundle.putInt("number", number);
			pageIntent.setExtras(bundle);
			startPagement(pageIntent);
		}
	}

	private void getSeedDetailData() {
		// The loading animation runs until onSeedDetailResult hides it, whatever the outcome.
		AnimationDrawable loadingDrawable = (AnimationDrawable) getResources()
				.getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(loadingDrawable);
		loadingDrawable.start();
		App applocation = (App) getApplication();
		UserToken userToken = applocation.getUserToken();
		JSONObject json = new JSONObject();
		String url = "https://api.farm.example/apisecond.php?c=seed&a=detail";
		try {
			// A logged-out user still gets details; empty userid and token strings are sent in
			// place of the login.
			json.put("userid", userToken == null ? "" : userToken.getUserid());
			json.put("token", userToken == null ? "" : userToken.getUsrToken());
			json.put("id", planid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		HttpRequest httpRequest = HttpRequest.getInstance();
		httpRequest.executePost(url, json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String result) {
				// Both outcomes reach the same handler; a null result marks a failed request so it
				// can choose the load error message.
				onSeedDetailResult(result);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onSeedDetailResult(null);
			}
		});
	}

	/**
	 * Parses the detail reply and renders it, or shows an error toast. The reply holds a safejson
	 * string, decoded by SafeEncode into a second JSON object with success, error_code, message
	 * and an optional data object.
	 */
	private void onSeedDetailResult(String resultStr) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		String message = "";
		int error_code = -1;
		boolean success = false;

		String planyear = "";
		String plantdate = "";
		int unitmin = -1;
		float marketprice = -1;
		String memo = "";
		String state = "";
		int days = -1;
		String explainString = "";
		String bottom = "";
		String fee_descriptionString = "";

		// These lists are replaced before parsing, so a failed reply leaves them empty rather than
		// holding entries from an earlier load.
		idslist = new ArrayList<Integer>();
		proplist = new ArrayList<SeedDetails.ToolsProp>();
		qilist = new ArrayList<SeedDetails.TimeQi>();

		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			String safejson = jsonObject.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			jsonObject = new JSONObject(safejson);
			success = jsonObject.getBoolean("success");
			error_code = jsonObject.getInt("error_code");
			message = jsonObject.getString("message");
			// Data fields are read only when RegHelper reports a data entry; otherwise the locals
			// keep their defaults.
			if (RegHelper.getJSONObjectText(jsonObject, "data")) {
				JSONObject data = jsonObject.getJSONObject("data");
				salename = data.getString("salename");
				planyear = data.getString("matureperiod");
				plantdate = data.getString("plantdate");
				unitmin = data.getInt("unitmin");
				minoutput = data.getInt("minoutput");
				maxouput = data.getInt("maxouput");
				// Prices arrive as strings and are parsed to floats; a value that is not a number
				// ends in the catch below.
				plantprice = Float.parseFloat(data.getString("plantprice"));
				marketprice = Float.parseFloat(data.getString("marketprice"));
				memo = data.getString("extraexplain");
				state = data.getString("state");

				count = data.getInt("count");
				days = data.getInt("days");
				planexplain = data.getString("planexplain");
				explainString = data.getString("seeddetailexplain");
				bottom = data.getString("bottom");
				fee_descriptionString = RegHelper.getJSONString(data,
						"fee_description");

				// Each array is fetched as text through RegHelper and parsed again as a JSONArray
				// before its items are copied out.
				String unitdata = RegHelper.getJSONArrayText(data, "unit");
				JSONArray unitarray = new JSONArray(unitdata);
				int unitlength = unitarray.length();
				for (int index = 0; index < unitlength; index++) {
					unitlist.add(unitarray.getInt(index));
				}

				String idsdata = RegHelper.getJSONArrayText(data, "ids");
				JSONArray idsarray = new JSONArray(idsdata);
				int idslength = idsarray.length();
				for (int index = 0; index < idslength; index++) {
					idslist.add(idsarray.getInt(index));
				}

				String toolsData = RegHelper.getJSONArrayText(data, "tool");
				JSONArray toolsArray = new JSONArray(toolsData);
				int toolsLength = toolsArray.length();
				for (int index = 0; index < toolsLength; index++) {
					JSONObject toolsobject = toolsArray.getJSONObject(index);
					ToolsProp toolsProp = new ToolsProp(
							toolsobject.getString("toolname"),
							toolsobject.getString("pic"));
					proplist.add(toolsProp);
				}

				String qiData = RegHelper.getJSONArrayText(data, "qi");
				JSONArray qiArray = new JSONArray(qiData);
				int qiLength = qiArray.length();
				for (int index = 0; index < qiLength; index++) {
					JSONObject qiObject = qiArray.getJSONObject(index);
					TimeQi timeQi = new TimeQi(
							qiObject.getString("momentname"),
							qiObject.getString("momentday"));
					qilist.add(timeQi);
				}
			}
		} catch (Exception ex) {
			// Any exception ends here, including the one from parsing a null reply: null means the
			// request failed, anything else means the reply could not be read.
			if (resultStr == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources()
						.getString(R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {
			pageTitle.setText(salename);
			growtime.setText(MessageFormat.format("{0}天", planyear));
			String showContent = "";
			// days picks the sowing text: 0 shows the date alone, a positive value adds the days
			// still to go, a negative one adds the days already planted, e.g. -12 shows 12 through
			// Math.abs.
			if (days == 0) {
				showContent = MessageFormat.format("<font color=#ee9b00>{0}</font>", plantdate);
			} else if (days > 0) {
				showContent = MessageFormat.format(
						"<font color=#ee9b00>{0}</font>(还有<font color=#ee9b00>{1}</font>天)",
						plantdate, days);
			} else if (days < 0) {
				showContent = MessageFormat.format(
						"<font color=#ee9b00>{0}</font>(已种<font color=#ee9b00>{1}</font>天)",
						plantdate, Math.abs(days));
			}
			sowtime.setText(Html.fromHtml(showContent));
			minGet.setText(MessageFormat.format("{0}㎡", unitmin));
			harvest.setText(MessageFormat.format("{0}~{1}kg/㎡", minoutput,
					maxouput));

			marketPrice.setText(MessageFormat.format("{0}元/kg({1})",
					marketprice, "有机"));
			plantPrice.setText(MessageFormat.format("{0}元/㎡", plantprice));
			currentStatu.setText(MessageFormat.format("当前周期:{0}", state));
			int qiLength;
			// The stage count is capped at four to match the Title and Content slots, e.g. six
			// stages show only the first four.
			if (qilist.size() > 4) {
				qiLength = 4;
			} else {
				qiLength = qilist.size();
			}
			for (int index = 0; index < qiLength; index++) {
				TimeQi time = qilist.get(index);
				// The stage whose name equals the current state is marked selected on both views
				// so their style can highlight it.
				if (time.momentname.equals(state)) {
					Title[index].setSelected(true);
					Content[index].setSelected(true);
				}
				Title[index].setText(time.momentname);
				Content[index].setText(time.momentday);
			}
			landPayText.setText(fee_descriptionString);
			moreTitle.setText(MessageFormat.format("{0}种植服务说明",
					salename));
			plantBrief.setText(MessageFormat.format("  {0}", memo));
			rewardText.setText(MessageFormat.format("（{0}）", explainString));
			mesageText.setText(bottom);

			toolsAdapter = new ToolsAdapter(getLayoutInflater(), proplist);
			gridView.setAdapter(toolsAdapter);

			// The badge shows the cart count from the reply; zero or less hides it.
			setCarNumber(count);
		} else {
			// error_code 2 clears the stored token, so later actions ask for a login again; the
			// message is shown either way.
			if (error_code == 2) {
				App application = (App) getApplication();
				application.setUserToken(null);
			}
			doToast(message);
		}
	}

	/**
	 * Counts of zero or less hide the badge and blank its text; INVISIBLE keeps its place in the
	 * layout.
	 */
	private void setCarNumber(int counts) {
		shopcarNumber.setVisibility(counts > 0 ? View.VISIBLE : View.INVISIBLE);
		shopcarNumber.setText(counts > 0 ? String.valueOf(counts) : "");
	}

	/**
	 * Adds this plan to the cart using the stored login. The loading dialog stays up until
	 * onAddShoppingResult hides it.
	 */
	void getAddShoppingData() {
		loadDialog.show();
		String url = "https://api.farm.example/apisecond.php?c=seedorder&a=addpurchase";
		App application = (App) getApplication();
		UserToken readUserToken = application.getUserToken();

		JSONObject json = new JSONObject();
		try {
			json.put("userid", readUserToken.getUserid());
			json.put("token", readUserToken.getUsrToken());
			json.put("planid", planid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		HttpRequest httpRequest = HttpRequest.getInstance();
		httpRequest.executePost(url, json, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultStr) {
				onAddShoppingResult(resultStr);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onAddShoppingResult(null);
			}
		});
	}

	/**
	 * Unwraps the reply the same way as onSeedDetailResult but reads only success, error_code and
	 * message.
	 */
	private void onAddShoppingResult(String resultStr) {
		loadDialog.hide();
		String message = "";
		int error_code = -1;
		boolean success = false;
		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			String data = jsonObject.getString("safejson");
			data = SafeEncode.decodeZhaocai(data);
			jsonObject = new JSONObject(data);
			success = jsonObject.getBoolean("success");
			error_code = jsonObject.getInt("error_code");
			message = jsonObject.getString("message");
		} catch (Exception ex) {
			if (resultStr == null) {
				message = getResources().getString(R.string.load_exception);
			} else {
				message = getResources()
						.getString(R.string.analytical_exception);
			}
			success = false;
		}
		if (success) {
			StatService.onEvent(getApplicationContext(), "seedcar",
					"eventLabel", 1);
			// The badge counts distinct plans, so a plan already in idslist is not counted again,
			// e.g. ids [3, 7] with planid 7 leaves count unchanged.
			boolean isHas = false;
			for (int ids : idslist) {
				if (ids == planid) {
					isHas = true;
				}
			}
			if (!isHas) {
				count++;
				setCarNumber(count);
				idslist.add(planid);
			}
			doToast(message);
		} else {
			// error_code 2 drops the token and opens the login page instead of showing the
			// message.
			if (error_code == 2) {
				App application = (App) getApplication();
				application.setUserToken(null);
				PageIntent pageIntent = new PageIntent(SeedDetails.this,
						UsrLogin.class);
				startPagement(pageIntent);
			} else {
				doToast(message);
			}
		}
	}

	/**
	 * One growth stage from the qi array: its name and its day text, shown as a Title and Content
	 * pair.
	 */
	class TimeQi {
		String momentday;
		String momentname;

		public TimeQi(String momentname, String momentday) {
			this.momentday = momentday;
			this.momentname = momentname;
		}
	}

	/**
	 * A tool's name and picture reference from the tool array, shown in one grid cell.
	 */
	class ToolsProp {
		final String toolname;
		final String pic;

		public ToolsProp(String toolname, String pic) {
			this.toolname = toolname;
			this.pic = pic;
		}
	}

	/**
	 * Shows proplist in the grid; getItem and getItemId return fixed values, so getView alone
	 * draws each cell from the list.
	 */
	class ToolsAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<ToolsProp> datalist;

		public ToolsAdapter(LayoutInflater inflater, List<ToolsProp> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}

		@Override
		public int getCount() {
			return datalist.size();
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
			// An offered recycled cell is reused; a new one is inflated only when none is given.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_toolsprop, null);
			}
			ToolsProp data = datalist.get(position);
			ImageView toolsPic = (ImageView) convertView
					.findViewById(R.id.toolsPic);
			TextView toolsName = (TextView) convertView
					.findViewById(R.id.toolsName);

			ImagePool imagePool = ImagePool.getInstance();
			// ImagePool loads the picture named by data.pic into the cell's image view.
			imagePool.displayCloudImage(toolsPic, data.pic);
			toolsName.setText(data.toolname);

			return convertView;
		}

	}

	/**
	 * When the cart page returns with -1 under RESULT_CAR_NUMBER, its ids list becomes the new
	 * cart: count is its size and idslist takes its contents. A missing bundle or list throws and
	 * is caught, leaving the badge as it was.
	 */
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == RESULT_CAR_NUMBER && resultCode == -1) {
			try {
				ArrayList<Integer> idslist = data
						.getIntegerArrayList("ids");
				count = idslist.size();
				setCarNumber(count);
				// The field is cleared and refilled in place rather than reassigned; the local
				// list of the same name shadows it, hence the qualified name.
				SeedDetails.this.idslist.clear();
				SeedDetails.this.idslist.addAll(idslist);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
