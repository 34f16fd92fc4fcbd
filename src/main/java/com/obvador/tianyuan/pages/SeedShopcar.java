/*
 * Shows the signed-in user's seed cart. It posts the user id and token to the cart endpoint,
 * decodes the reply's "safejson" field, and turns each list entry into a SeedObject that
 * SeedCarAdapter binds to a row of the swipe list. Row buttons change an item's quantity, toggle
 * its selection or delete it, and these changes lead to updateTotal, which recounts the selected
 * items and the total from the shared objectList. Settling hands the selected items to SeedSettle.
 * Leaving the page reports plan ids back to the caller under "ids" with result code -1.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeedShopcar extends PageSingle {
	/**
	 * Request codes passed to startPagementForResult and matched again in onPagementResult.
	 */
	final int REQUEST_LOGIN = 1;
	final int RESULT_CARBUY = 2;

	LoadingDialog loadDialog;
	TextView allSelect, allTotal, seedNumber, nullText;
	SwipeListView listview;
	SeedCarAdapter seedCarAdapter;
	List<SeedObject> objectList;
	/**
	 * Subtracted from the displayed totals and shown in the prompt area; it is set only when the
	 * cart reply carries an "added" object.
	 */
	float youhuimoney;
	LinearLayout tishiLayout;
	TextView tishiTitle, tishiMoney, tishiContent, tishiTotal;
	ImageView loadImage;
	/**
	 * Whether the prompt layout may show; it is kept after loading so that deleting items can hide
	 * the layout once the list is empty.
	 */
	boolean tishi = false;
	/**
	 * Holds the all-select state before a click; allSelected inverts this value.
	 */
	boolean isclick = false;

	/**
	 * One cart line. number is the chosen quantity and starts at the server's minnumber; after the
	 * user steps it, the value comes from seedNum.numarray.
	 */
	class SeedObject {
		int id, planid, minoutput, maxouput, biaoshi, number;
		float price;
		String seedname, defalutpic, salebegindate, shouhuotime;
		boolean selected;
		SeedBuyNum seedNum;

		public SeedObject(int id, int planid, String seedname, float price,
				int minoutput, int maxouput, String defalutpic,
				String salebegindate, String shouhuotime, int biaoshi,
				SeedBuyNum seedarray, int number) {
			this.id = id;
			this.planid = planid;
			this.seedname = seedname;
			this.price = price;
			this.minoutput = minoutput;
			this.maxouput = maxouput;
			this.defalutpic = defalutpic;
			this.salebegindate = salebegindate;
			this.shouhuotime = shouhuotime;
			this.biaoshi = biaoshi;
			this.selected = false;
			this.seedNum = seedarray;
			this.number = number;
		}
	}

	/**
	 * Holds the allowed purchase quantities for one item and the index of the one in use. An empty
	 * numarray marks the row as sold out and unselectable.
	 */
	class SeedBuyNum {
		ArrayList<Integer> numarray = new ArrayList<Integer>();
		int index;

		public SeedBuyNum(int index, ArrayList<Integer> array) {
			this.index = index;
			this.numarray = array;
		}
	}

	class ViewHolder {
		TextView title;

	}

	class SeedCarAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<SeedObject> datalist;

		/**
		 * Keeps a reference to the caller's list, so removals and edits made through objectList
		 * appear after notifyDataSetChanged.
		 */
		public SeedCarAdapter(LayoutInflater inflater, List<SeedObject> datalist) {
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
			return 0;
		}

		/**
		 * Rebinds every view and listener on each call, because a recycled row still carries the
		 * previous item's texts and click handlers.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_seedshopcar, null);
			}

			// 根据position得到对应的数据

			final SeedObject object = datalist.get(position);

			final int size = object.seedNum.numarray.size();

			TextView title = (TextView) convertView.findViewById(R.id.title);

			String seedName = "";
			// When the quantity list is empty, a red suffix is appended to the name, and the same
			// size check later blocks selecting the row.
			if (size > 0) {
				seedName = object.seedname;
			} else {
				seedName = object.seedname
						+ "<font color=#f15353>(已售罄)</font>";
			}

			title.setText(Html.fromHtml(seedName));

			TextView total = (TextView) convertView.findViewById(R.id.total);

			// The line total is price times number, e.g. 2.5 times 10 gives 25; Html.fromHtml
			// colors the amount.
			String price = MessageFormat.format(
					"{0}元/㎡*{1}㎡=<font color=#ee9b00>{2}元</font>",
					object.price, object.number, object.price * object.number);
			total.setText(Html.fromHtml(price));

			TextView profit = (TextView) convertView.findViewById(R.id.profit);

			// The expected yield range multiplies both per-unit outputs by the quantity, e.g. 10
			// with outputs 3 and 5 gives 30~50.
			profit.setText(MessageFormat.format("{0}㎡预期收获{1}~{2}kg",
					object.number, object.number * object.minoutput,
					object.number * object.maxouput));

			TextView count = (TextView) convertView.findViewById(R.id.count);

			count.setText(String.valueOf(object.number));

			ImageView image = (ImageView) convertView
					.findViewById(R.id.image);

			ImagePool.getInstance().displayCloudImage(image, object.defalutpic);

			TextView message = (TextView) convertView.findViewById(R.id.message);
			int textColor = getResources().getColor(R.color.is_operationed);
			String messa = MessageFormat.format(
					"购买成功后，将于{0}进行播种",
					object.salebegindate);
			// biaoshi 0 shows the sowing message with salebegindate; 1 shows the harvest message
			// with shouhuotime in a different color. Any other value keeps the defaults set just
			// above.
			if (object.biaoshi == 0) {
				textColor = getResources().getColor(R.color.is_operationed);
				messa = MessageFormat.format(
						"购买成功后，将于{0}进行播种",
						object.salebegindate);

			} else if (object.biaoshi == 1) {
				textColor = getResources().getColor(R.color.color_ee9b00);
				messa = MessageFormat.format(
						"购买成功后，将于{0}进行收获",
						object.shouhuotime);
			}
			message.setTextColor(textColor);
			message.setText(messa);

			final Button numberReduce = (Button) convertView.findViewById(R.id.reduce);

			// Steps one position down the allowed quantities and stops at index 0. For numarray
			// [1, 5, 10] at index 1, a click moves to index 0 and number becomes 1.
			numberReduce.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					if (object.seedNum.index == 0) {
						return;
					}
					if (object.seedNum.index > 0) {
						object.seedNum.index--;

						object.number = object.seedNum.numarray
								.get(object.seedNum.index);

						updateTotal();

					}
				}
			});

			final Button numberAdd = (Button) convertView.findViewById(R.id.plus);

			// Steps one position up and stops at the last entry. With an empty numarray the last
			// index is -1, so neither check passes and nothing changes.
			numberAdd.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					if (object.seedNum.index == object.seedNum.numarray.size() - 1) {
						return;
					}
					if (object.seedNum.index < object.seedNum.numarray.size() - 1) {
						object.seedNum.index++;
						object.number = object.seedNum.numarray
								.get(object.seedNum.index);
						updateTotal();

					}
				}
			});
			// Grays out a button at either end of the range, where a further click does nothing.
			if (object.seedNum.index == 0) {
				numberReduce.setTextColor(getResources().getColor(
						R.color.is_operationed));
			} else {
				numberReduce.setTextColor(getResources().getColor(
						R.color.bg_black));
			}
			if (object.seedNum.index == object.seedNum.numarray.size() - 1) {
				numberAdd.setTextColor(getResources().getColor(
						R.color.is_operationed));
			} else {
				numberAdd.setTextColor(getResources().getColor(
						R.color.bg_black));
			}

			final ImageView selected = (ImageView) convertView
					.findViewById(R.id.selected);
			selected.setSelected(object.selected);
			selected.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// size was captured at bind time. Rows with no allowed quantities never become
					// selected, so they never count toward totals or settlement.
					if (size > 0) {
						changeChecked(object);
					}
				}
			});

			Button delete = (Button) convertView.findViewById(R.id.delete);
			delete.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// Passes the position the row had at bind time; onSeedDeleteResult uses it to
					// remove the entry from objectList.
					getSeedDeleteData(object.id, position);
				}
			});

			// Tapping the row body opens the details page, keyed by planid rather than the cart
			// entry id.
			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					PageIntent intent = new PageIntent(SeedShopcar.this,
							SeedDetails.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", object.planid);
					intent.setExtras(bundle);
					startPagement(intent);
				}
			});
			// 返回每一个item的视图
			return convertView;
		}

	}

	/**
	 * Flips one item and recomputes. The all-select label then comes from the whole list, not from
	 * isclick.
	 */
	public void changeChecked(SeedObject object) {
		object.selected = !object.selected;
		updateTotal();
	}

	/**
	 * Redraws the rows, then sums price times number over the selected items only. An empty list
	 * counts as all selected. For two selected items of 25 and 15 with youhuimoney 5, the label
	 * shows 35. When nothing is selected it shows 0 with no discount. MessageFormat formats the
	 * float with locale grouping, e.g. 1234.5 as 1,234.5.
	 */
	public void updateTotal() {
		seedCarAdapter.notifyDataSetChanged();
		int num = 0;
		float total = 0;
		boolean all_selected = true;
		for (SeedObject data : objectList) {
			if (data.selected == false) {
				all_selected = false;
			}
			if (data.selected == true) {

				total += data.price * data.number;
			}
			if (data.selected == true) {
				num++;
			}
		}
		allSelect.setText(all_selected ? "取消" : "全选");
		seedNumber.setText(MessageFormat.format("({0})", num));
		allTotal.setText(MessageFormat.format("合计：{0}元", total > 0 ? total - youhuimoney
				: 0));
	}

	/**
	 * Sets every item to the inverse of isState and writes the counter and total directly. The sum
	 * covers every item, including sold-out ones, and the discount is subtracted only when
	 * selecting.
	 */
	private void allSelected(boolean isState) {
		boolean newState = !isState;
		allSelect.setText(newState ? "取消" : "全选");
		int num = 0;
		if (newState) {
			num = objectList.size();
		}
		float total = 0;
		for (SeedObject object : objectList) {
			object.selected = newState;
			total += object.price * object.number;
		}
		if (seedCarAdapter != null) {
			seedCarAdapter.notifyDataSetChanged();
		}
		seedNumber.setText(MessageFormat.format("({0})", num));
		allTotal.setText(MessageFormat.format("合计：{0}元",
				newState ? total - youhuimoney : 0));
	}

	
	/**
	 * Reports the plan id of every item still in the cart, selected or not.
	 */
	private void toTopPage() {
		Bundle bundle = new Bundle();
		ArrayList<Integer> array = new ArrayList<Integer>();
		int leng = objectList.size();
		for (int index = 0; index < leng; index++) {
			array.add(objectList.get(index).planid);
		}
		bundle.putIntegerArrayList("ids", array);
		setResult(-1, bundle);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Sets the result before the default key handling runs, so the caller receives it when
			// the page goes back.
			toTopPage();
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onBuild() {
		this.setContentView(R.layout.seed_shopcar);
		this.loadDialog = new LoadingDialog(this);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toTopPage();
				close();
			}
		});

		listview = (SwipeListView) this.findViewById(R.id.listview);
		tishiLayout = (LinearLayout) this.findViewById(R.id.tishiLayout);
		tishiTitle = (TextView) this.findViewById(R.id.tishiTitle);
		tishiMoney = (TextView) this.findViewById(R.id.tishiMoney);
		tishiContent = (TextView) this.findViewById(R.id.tishiContent);
		allTotal = (TextView) this.findViewById(R.id.allTotal);
		tishiTotal = (TextView) this.findViewById(R.id.tishiTotal);
		seedNumber = (TextView) this.findViewById(R.id.seedNumber);
		loadImage = (ImageView) this.findViewById(R.id.loadImage);
		nullText = (TextView) this.findViewById(R.id.nullText);
		FrameLayout seedSettle = (FrameLayout) findViewById(R.id.seedSettle);
		seedSettle.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				App app = (App) getApplication();
				UserToken user = app.getUserToken();

				// Without a token, login opens without a request code, so the cart is not reloaded
				// after login.
				if (user == null) {
					PageIntent intent = new PageIntent(SeedShopcar.this,
							UsrLogin.class);
					startPagement(intent);
				} else {
					int itemNumber = 0;
					Bundle bundle = new Bundle();
					JSONArray array1 = new JSONArray();
					try {
						// Only selected items are added, each with id, planid and number; the
						// array's JSON text is stored under "data".
						for (SeedObject data : objectList) {
							JSONObject object = new JSONObject();
							if (data.selected == true) {
								object.put("id", data.id);
								object.put("planid", data.planid);
								object.put("number", data.number);
								array1.put(object);
								itemNumber++;
							}
						}
						JSONObject obj = new JSONObject();
						obj.put("data", array1);
						bundle.putString("data", obj.getString("data"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// itemNumber stays 0 when nothing is selected or building the JSON fails
					// early, and then only a toast appears.
					if (itemNumber > 0) {
						PageIntent intent = new PageIntent(SeedShopcar.this,
								SeedSettle.class);
						intent.setExtras(bundle);
						startPagementForResult(intent, RESULT_CARBUY);
					} else {
						SeedShopcar.this.doToast("请选择种子");
					}
				}
			}
		});

		getSeedShopCarData();

		allSelect = (TextView) this.findViewById(R.id.allSelect);
		allSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// isclick is passed before it flips. The first click calls allSelected(false),
				// which selects everything; the next click deselects.
				if (isclick) {
					allSelected(isclick);
					isclick = false;
				} else {
					allSelected(isclick);
					isclick = true;
				}
			}
		});
	}

	/**
	 * Shows the spinner and posts the credentials. Both success and error replies go to
	 * onSeedShopCarResult; an error arrives as null, and the catch then picks the load-error text.
	 */
	void getSeedShopCarData() {
		AnimationDrawable spinner = (AnimationDrawable) this.getResources()
				.getDrawable(R.drawable.ui_loading);
		this.loadImage.setVisibility(View.VISIBLE);
		this.loadImage.setImageDrawable(spinner);
		spinner.start();

		JSONObject obj = new JSONObject();
		App app = (App) this.getApplication();
		UserToken user = app.getUserToken();

		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String url = "https://www.shop.example/apisecond.php?c=seedorder&a=purchaseindex";

		HttpRequest.getInstance().executePost(url, obj,
				new HttpRequest.ResultListener() {

					public void onRightResult(String result) {
						onSeedShopCarResult(result);
					}

					public void onErrorResult(String err) {
						onSeedShopCarResult(null);
					}

				});
	}

	/**
	 * Replaces objectList before parsing, so every reload starts empty. The decoded "safejson" is
	 * parsed a second time to reach success, error_code, message and data, and any failure becomes
	 * a toast.
	 */
	private void onSeedShopCarResult(String result) {
		boolean success = false;
		String message = null;
		int error_code = -1;
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		String youhuitishi1 = "", youhuitishi2 = "";
		JSONObject json1;
		objectList = new ArrayList<SeedObject>();
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			message = json1.getString("message");
			if (success && RegHelper.getJSONObjectText(json1, "data")) {
				JSONObject data = json1.getJSONObject("data");
				String list = RegHelper.getJSONArrayText(data, "list");
				JSONArray array = new JSONArray(list);

				for (int index = 0, leng = array.length(); index < leng; index++) {
					JSONObject seedObj = array.getJSONObject(index);
					// Keeps only the integer entries of "unit". The start index is the last
					// position whose value equals minnumber, or 0 if none matches.
					ArrayList<Integer> numarray = new ArrayList<Integer>();
					int index_new = 0;
					String unit = RegHelper
							.getJSONArrayText(seedObj,
									"unit");
					JSONArray buyNumArray = new JSONArray(unit);
					for (int i = 0; i < buyNumArray.length(); i++) {
						Object obj = buyNumArray.get(i);
						if (obj instanceof Integer) {
							numarray.add((Integer) obj);
							if (seedObj.getInt("minnumber") == (Integer) obj) {
								index_new = i;
							}

						}
					}
					SeedBuyNum seedArray = new SeedBuyNum(index_new, numarray);
					// price is read as text and parsed to a float; a value that does not parse
					// aborts the whole load through the catch.
					SeedObject object = new SeedObject(seedObj.getInt("id"),
							seedObj.getInt("planid"),
							seedObj.getString("seedname"),
							Float.parseFloat(seedObj.getString("price")),
							seedObj.getInt("minoutput"),
							seedObj.getInt("maxouput"),
							seedObj.getString("defalutpic"),
							seedObj.getString("salebegindate"),
							seedObj.getString("shouhuotime"),
							seedObj.getInt("biaoshi"), seedArray,
							seedObj.getInt("minnumber"));
					objectList.add(object);
				}
				// The prompt shows only when data has "added" and that object has youhuitishi1.
				tishi = RegHelper.getJSONObjectText(data, "added");
				if (tishi) {
					JSONObject added = data.getJSONObject("added");
					tishi = RegHelper.getJSONObjectText(added, "youhuitishi1");
					youhuitishi1 = added.getString("youhuitishi1");
					youhuimoney = Float.valueOf(added.getString("youhuimoney"));
					youhuitishi2 = added.getString("youhuitishi2");
				}
			}
		} catch (Exception e) {
			if (result == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(
						R.string.analytical_exception);
			}
			success = false;

		}
		if (success) {
			if (objectList.size() > 0) {
				// The prompt texts are filled only when the cart has items; tishiTotal also needs
				// a positive youhuimoney.
				tishiLayout.setVisibility(tishi ? View.VISIBLE : View.GONE);
				tishiTitle.setText(youhuitishi1);
				tishiMoney.setText(MessageFormat.format("-¥{0}", youhuimoney));
				tishiContent.setText(youhuitishi2);
				tishiTotal.setVisibility(youhuimoney > 0 ? View.VISIBLE
						: View.GONE);
				tishiTotal.setText(MessageFormat.format("(已优惠¥{0}元)",
						youhuimoney));

			}

			// A successful but empty cart shows nullText and installs no adapter.
			if (objectList.size() > 0) {
				seedCarAdapter = new SeedCarAdapter(this.getLayoutInflater(),
						objectList);
				listview.setAdapter(seedCarAdapter);
			} else {
				nullText.setVisibility(View.VISIBLE);
			}
		} else if (error_code == 2) {
			// error_code 2 clears the stored token and opens login for REQUEST_LOGIN; a successful
			// login reloads the cart in onPagementResult.
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		} else {
			this.doToast(message);

		}

	}

	/**
	 * Shows the blocking dialog and posts the cart entry id with the credentials; the row position
	 * is passed on to the result handler.
	 */
	void getSeedDeleteData(int id, final int position) {

		loadDialog.show();

		JSONObject obj = new JSONObject();
		App app = (App) this.getApplication();
		UserToken user = app.getUserToken();

		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("id", id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String url = "https://www.shop.example/apisecond.php?c=seedorder&a=delpurchase";

		HttpRequest.getInstance().executePost(url, obj,
				new HttpRequest.ResultListener() {

					public void onRightResult(String result) {
						onSeedDeleteResult(result, position);
					}

					public void onErrorResult(String err) {
						onSeedDeleteResult(null, position);
					}

				});
	}

	/**
	 * Decodes the reply the same way as the cart load; only the success flag decides whether the
	 * row is dropped.
	 */
	private void onSeedDeleteResult(String result, final int position) {
		boolean success = false;
		String message = null;
		int error_code = -1;
		loadDialog.hide();
		JSONObject json1;
		try {
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			message = json1.getString("message");

		} catch (Exception e) {
			if (result == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(
						R.string.analytical_exception);
			}
			success = false;

		}
		if (success) {
			// Removes the entry at its bind-time position and recounts. Once the list is empty,
			// the prompt views are hidden and nullText is shown.
			objectList.remove(position);
			seedCarAdapter.notifyDataSetChanged();
			tishiLayout.setVisibility(objectList.size() > 0 && tishi ? View.VISIBLE
					: View.GONE);
			tishiTotal.setVisibility(objectList.size() > 0 && tishi ? View.VISIBLE
					: View.GONE);
			updateTotal();
			doToast(message);
			nullText.setVisibility(objectList.size() <= 0 ? View.VISIBLE
					: View.GONE);
		} else if (error_code == 2) {
			// Here login opens without a request code, so the cart is not reloaded afterwards.
			App app = (App) this.getApplication();
			app.setUserToken(null);
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagement(intent);
		} else {
			this.doToast(message);

		}
	}

	/**
	 * A -1 result from login reloads the cart. A -1 result from settlement returns the plan ids of
	 * the unselected items and closes the page.
	 */
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if (requestCode == REQUEST_LOGIN && resultCode == -1) {
			this.getSeedShopCarData();
		}
		if (requestCode == RESULT_CARBUY && resultCode == -1) {
			Bundle bundle = new Bundle();
			ArrayList<Integer> array = new ArrayList<Integer>();
			for (SeedObject object : objectList) {
				if (object.selected == false) {
					array.add(object.planid);
				}
			}
			bundle.putIntegerArrayList("ids", array);
			this.setResult(-1, bundle);
			this.close();
		}
	}

	/**
	 * Parses the date with yyyy-MM-dd, which gives midnight of that day, and compares it with the
	 * current time. A date equal to today therefore lies before now and yields false. If parsing
	 * fails, compare stays 0 and the result is true.
	 */
	public boolean compareDate(String getTime) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		int compare = 0;
		try {
			Date getData = sdf.parse(getTime);
			Date currentDate = new Date();

			Calendar getCal = Calendar.getInstance();
			Calendar currentCal = Calendar.getInstance();
			getCal.setTime(getData);
			currentCal.setTime(currentDate);

			compare = getCal.compareTo(currentCal);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// true when the given date is not before now
		return compare >= 0;
	}
}
