/*
 * Shows the user's shopping cart, which it loads from a server, and lets them tick rows, change
 * quantities, delete rows and go on to checkout. objectList holds the parsed rows and is also the
 * adapter's data, so each server result edits it in place and then refreshes the list. The
 * selected total and the count in num are recomputed from objectList after each change. Each
 * server call follows the same pattern: post JSON, read the "safejson" field and decode it with
 * SafeEncode.decodeZhaocai, check success and error_code, and then update the UI or show a toast.
 * On error_code 2 the stored user token is cleared.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FruitShopcar extends PageSingle implements AdapterView.OnItemClickListener {
	/**
	 * Request code for the ConfirmOrder page; onPagementResult closes the cart when that page
	 * returns -1.
	 */
	int REQUEST_JIESUAN = 3;

	LoadingDialog loadDialog;
	ImageView loadImage;
	TextView allTotal;

	TextView fruitNumber;

	ImageView allSelect;

	ListView backetList;

	/**
	 * Number of currently selected rows. changChecked, onAllSelected and onRemoveCartResult keep
	 * it in step with the selected flags in objectList.
	 */
	int num = 0;

	ShopAdapter mAdapter;

	/**
	 * Stays null until the first cart response arrives, so handlers that run before then must not
	 * assume it is present.
	 */
	List<ShopObject> objectList = null;

	@Override
	public void onBuild() {
		setContentView(R.layout.fruit_shopcar);

		loadDialog = new LoadingDialog(this);

		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes without setting a result, unlike continueSelect, which reports -1 to the
				// caller first.
				close();
			}
		});

		Button continueSelect = (Button) findViewById(R.id.continueSelect);
		continueSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(-1, null);
				close();
			}
		});

		loadImage = (ImageView) findViewById(R.id.loadImage);

		allTotal = (TextView) findViewById(R.id.allTotal);

		fruitNumber = (TextView) findViewById(R.id.fruitNumber);

		allSelect = (ImageView) findViewById(R.id.allSelect);
		allSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAllSelected();
			}
		});

		FrameLayout settlement = (FrameLayout) findViewById(R.id.settlement);
		settlement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickSettle();
			}
		});

		backetList = (ListView) findViewById(R.id.backetList);
		backetList.setOnItemClickListener(this);

		// The request runs asynchronously; mAdapter and objectList are filled only when
		// onFruitShopCarResult succeeds.
		getFruitShopCarData();
	}

	/**
	 * Flips one row's selection, adjusts num by one, and then rescans every row to rebuild the
	 * total and the all-selected state. For example, two selected rows at 2.5×4 and 3.0×1 give a
	 * total of 13.0.
	 */
	public void changChecked(ShopObject data) {

		data.selected = !data.selected;

		if (data.selected) {
			num++;
		} else {
			num--;
		}
		// Redraws the rows so the tick icon bound in getView matches the new flag.
		mAdapter.notifyDataSetChanged();

		float total = 0;

		boolean all_selected = true;
		for (ShopObject object : objectList) {
			if (object.selected) {
				total += object.goods_price * object.goods_number;
			} else {
				all_selected = false;
			}
			all_selected &= object.selected;
		}
		allSelect.setSelected(all_selected);

		updateTotal(total, num);
	}

	public void onAllSelected() {
		// Does nothing until a successful load has created the adapter, which also means
		// objectList is non-null.
		if (mAdapter == null) {
			return;
		}

		// Inverts the current state of the all-select icon: if every row was ticked, all rows are
		// cleared; otherwise all rows are ticked.
		boolean newState = !allSelect.isSelected();

		num = newState ? objectList.size() : 0;
		float total = 0;
		for (ShopObject object : objectList) {
			object.selected = newState;
			// The sum is taken over every row; when newState is false it is dropped and 0 is shown
			// instead.
			total += object.goods_price * object.goods_number;
		}

		mAdapter.notifyDataSetChanged();

		allSelect.setSelected(newState);
		updateTotal(newState ? total : 0, newState ? objectList.size() : 0);
	}

	public void onClickSettle() {
		// Taps are ignored before the load or on an empty cart; a non-empty cart with nothing
		// ticked shows a toast and stops.
		if (objectList != null && objectList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for (ShopObject object : objectList) {
				if (object.selected) {
					sb.append((count > 0) ? "," : "");
					// Joins the cart row ids, not the goods ids, separated by commas; ticked ids 7
					// and 12 give "7,12".
					sb.append(object.id);
					
					count++;
				}
			}
			if (count == 0) {
				doToast("请勾选商品");
				return;
			}

			PageIntent intent = new PageIntent(FruitShopcar.this,
					ConfirmOrder.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", sb.toString());
			intent.setExtras(bundle);
			startPagementForResult(intent, REQUEST_JIESUAN);
		}
	}

	/**
	 * MessageFormat formats numbers with the default locale's NumberFormat, so 1234.5 can appear
	 * with a grouping separator, such as 1,234.5, and at most three decimals.
	 */
	public void updateTotal(float total, int nums) {
		fruitNumber.setText(MessageFormat.format("({0})", nums));
		allTotal.setText(MessageFormat.format("合计：{0}元", total));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row tap opens the product page by goods_id. The cart row id is used only for the cart
		// requests.
		ShopObject object = objectList.get(position);

		PageIntent intent = new PageIntent(FruitShopcar.this,
				VegetableDetails.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", object.goods_id);
		intent.setExtras(bundle);
		startPagement(intent);
	}

	/**
	 * Reads the same list object as objectList, so notifyDataSetChanged is enough after rows are
	 * edited or removed.
	 */
	class ShopAdapter extends BaseAdapter {

		LayoutInflater inflater;

		List<ShopObject> datalist;

		public ShopAdapter(LayoutInflater inflater, List<ShopObject> datalist) {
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

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;

			// Inflates a view only when none is recycled. Every field and listener below is then
			// set again, so a reused view never keeps another row's data or position.
			if (view == null) {
				view = inflater.inflate(R.layout.item_fruitshopcar, null);
			}

			final ShopObject object = datalist.get(position);

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(object.goods_name);

			TextView price = (TextView) view.findViewById(R.id.price);
			price.setText(object.goods_price_format);

			final EditText count = (EditText) view.findViewById(R.id.count);
			count.setText(String.valueOf(object.goods_number));

			TextView total = (TextView) view.findViewById(R.id.total);
			total.setText("小计：@num元".replace("@num",
					String.valueOf(object.goods_price * object.goods_number)));

			ImageView image = (ImageView) view.findViewById(R.id.image);
			ImagePool.getInstance().displayCloudImage(image,
					object.goods_img_path);

			// The quantity box can be typed into, but buttons read its text. A typed value only
			// reaches the server through the next minus or plus tap.
			hideInputOnEnter(count);

			Button numbetRemove = (Button) view
					.findViewById(R.id.numberRemove);
			numbetRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int num;
					try {
						num = Integer.parseInt(count.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					// Pre-decrements and skips the request when the result is 0. A count of 1
					// therefore cannot go lower, and 3 sends 2.
					if (--num != 0) {

						getChangeNumberData(object.id, num, position);
					}

				}
			});

			Button numberAdd = (Button) view.findViewById(R.id.numberAdd);
			numberAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int num;
					try {
						num = Integer.parseInt(count.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					// Sends the new quantity; the row's goods_number changes only after the server
					// confirms it.
					getChangeNumberData(object.id, ++num, position);
				}
			});

			ImageView select = (ImageView) view.findViewById(R.id.select);
			select.setSelected(object.selected);
			select.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changChecked(object);
				}
			});

			Button delete = (Button) view.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the adapter position, which onRemoveCartResult uses to remove the
					// matching element of objectList.
					getRemoveCartData(object.id, position);
				}
			});

			return view;
		}

	}

	/**
	 * One cart row as parsed from the response. id identifies the cart row for the change, remove
	 * and settle requests, while goods_id identifies the product. selected is held on the client
	 * only.
	 */
	class ShopObject {
		int id;
		int goods_id;
		int goods_number;
		String goods_name;
		float goods_price;
		String goods_img_path;
		int stock;
		String goods_price_format;
		float subtotal;

		boolean selected;

		public ShopObject(int id, int goods_id, int goods_number,
				String goods_name, float goods_price, String goods_img_path,
				int stock, String goods_price_format, float subtotal) {
			super();
			this.id = id;
			this.goods_id = goods_id;
			this.goods_number = goods_number;
			this.goods_name = goods_name;
			this.goods_price = goods_price;
			this.goods_img_path = goods_img_path;
			this.stock = stock;
			this.goods_price_format = goods_price_format;
			this.subtotal = subtotal;

			// Each row starts unticked, matching the count of 0 shown after a load.
			this.selected = false;
		}

	}

	// 获取购物车数据
	private void getFruitShopCarData() {
		// Shows the animated loading image; onFruitShopCarResult hides it on both success and
		// failure.
		AnimationDrawable ani = (AnimationDrawable) getResources().getDrawable(
				R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(ani);
		ani.start();

		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		final UserToken user = app.getUserToken();
		try {
			// If the user token is missing, getUserid throws a NullPointerException, which the
			// catch does not handle.
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost("https://www.shop-backend.example/api.php?c=Shoporder&a=myCart",
				obj, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						onFruitShopCarResult(response);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						// A network error is passed on as a null response, which the parser's
						// catch block reports as load_exception.
						onFruitShopCarResult(null);
					}
				});
	}

	private void onFruitShopCarResult(String response) {
		loadImage.setVisibility(View.GONE);
		loadImage.setImageDrawable(null);
		boolean success = false;
		int error_code = -1;
		String message = "";
		// Starts a fresh list before parsing. After a failed load objectList is empty or partly
		// filled, but the adapter is not replaced.
		objectList = new ArrayList<FruitShopcar.ShopObject>();
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			if (success) {
				// Only checked for validity; a malformed value fails the load
				Float.parseFloat(json.getString("total"));
				json.getInt("cart_nums");

				// RegHelper extracts the "carts" text, which is then parsed as a JSONArray. If any
				// missing or non-numeric field appears in any entry, the whole load fails.
				String carts = RegHelper.getJSONArrayText(json, "carts");
				JSONArray array = new JSONArray(carts);
				int len = array.length();
				JSONObject tempobj = null;
				for (int i = 0; i < len; i++) {
					// 将JSONArray对象转换成JSONObject对象方便取值
					tempobj = array.getJSONObject(i);
					ShopObject data = new ShopObject(tempobj.getInt("id"),
							tempobj.getInt("goods_id"),
							tempobj.getInt("goods_number"),
							tempobj.getString("goods_name"),
							Float.parseFloat(tempobj.getString("goods_price")),
							tempobj.getString("goods_img_path"),
							tempobj.getInt("stock"),
							tempobj.getString("goods_price_format"),
							Float.parseFloat(tempobj.getString("subtotal")));
					objectList.add(data);
				}
			} else {
				message = json.getString("message");
			}
		} catch (Exception e) {
			// A null response lands here as well. It selects the load_exception message, while any
			// other parse failure selects analytical_exception.
			if (response == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {

			fruitNumber.setText(MessageFormat.format("({0})", 0));
			// All-select is disabled for an empty cart so that onAllSelected cannot tick zero
			// rows.
			allSelect.setEnabled(objectList.size() > 0);
			mAdapter = new ShopAdapter(getLayoutInflater(), objectList);
			backetList.setAdapter(mAdapter);
		} else {
			if(error_code == 2){
				App app = (App) getApplication();
				app.setUserToken(null);
				
				PageIntent intent = new PageIntent(FruitShopcar.this,
						UsrLogin.class);
				// Request code 1: onPagementResult reloads the cart when the login page returns
				// -1.
				startPagementForResult(intent, 1);
			}else{
				doToast(message);
			}
		}
	}

	void getChangeNumberData(int cart_id, int num, final int position) {
		loadDialog.show();

		JSONObject obj = new JSONObject();
		try {
			obj.put("cart_id", cart_id);
			obj.put("num", num);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(
				"https://www.shop-backend.example/api.php?c=Shoporder&a=changeNumbers", obj, new HttpRequest.ResultListener() {

					@Override
					public void onRightResult(String response) {
						// Passes the requested num so the row is updated to exactly the value the
						// server accepted.
						onChangeNumberResult(response, num, position);
					}

					@Override
					public void onErrorResult(String errorMsg) {
						onChangeNumberResult(null, num, position);
					}
				});
	}

	private void onChangeNumberResult(String response, int num, int position) {
		loadDialog.hide();
		boolean success = false;
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception e) {
			if (response == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		if (success) {

			// Updates only the local copy after success; the redraw then shows the new count and
			// subtotal.
			objectList.get(position).goods_number = num;
			
			mAdapter.notifyDataSetChanged();
			// Totals change only when the edited row is selected, because unselected rows add
			// nothing to the sum.
			if (objectList.get(position).selected) {
				float total = 0;
				boolean all_selected = true;
				int nums = 0;
				for (ShopObject object : objectList) {
					if (object.selected) {
						total += object.goods_price * object.goods_number;
						nums++;
					} else {
						all_selected = false;
					}
					all_selected &= object.selected;
				}
				allSelect.setSelected(all_selected);

				updateTotal(total, nums);
			}

		} else {
			if(error_code == 2){
				App app = (App) getApplication();
				// Clears the token but, unlike the other handlers, opens no login page.
				app.setUserToken(null);
			}else{
				doToast(message);
			}
		}
	}
	
	
	/**
	 * The request sends the user id and token along with the cart id; the quantity request sends
	 * only the cart id and the new count.
	 */
	void getRemoveCartData(int cart_id,final int position){
		loadDialog.show();
		
		JSONObject obj = new JSONObject();
		App app = (App) getApplication();
		final UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("cart_id", cart_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost("https://www.shop-backend.example/api.php?c=Shoporder&a=removeCart",
				obj, new HttpRequest.ResultListener() {

			@Override
			public void onRightResult(String response) {
				onRemoveCartResult(response, position);
			}

			@Override
			public void onErrorResult(String errorMsg) {
				onRemoveCartResult(null, position);
			}
		});
	}
	
	private void onRemoveCartResult(String response,int position){
		loadDialog.hide();
		boolean success = false;
		int error_code = -1;
		String message = "";
		try {
			JSONObject json = new JSONObject(response);
			String safejson = json.getString("safejson");
			safejson = SafeEncode.decodeZhaocai(safejson);
			json = new JSONObject(safejson);
			success = json.getBoolean("success");
			error_code = json.getInt("error_code");
			message = json.getString("message");
		} catch (Exception e) {
			if (response == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		if(success){
			// Removes by the position captured when the delete button was bound. This matches the
			// row only while the list has not been reordered or shortened in the meantime.
			objectList.remove(position);
			float total = 0;
			boolean all_selected = true;
			int nums = 0;
			for (ShopObject object : objectList) {
				object.selected = object.selected;
				if(object.selected){
					total += object.goods_price * object.goods_number;
					nums++;
				}else{
					all_selected = false;
				}
				
				all_selected &= object.selected;
			}

			// Resyncs the num field from the rescan, since the removed row may have been selected.
			num = nums;
			// An empty list leaves all_selected true after the loop, so it is forced to false
			// here.
			allSelect.setSelected(objectList.size()==0?false:all_selected);
			// Reports the remaining row count to MainMarket.
			MainMarket.setMarketCart(objectList.size()==0?0:objectList.size());
			updateTotal(total, nums);
			mAdapter.notifyDataSetChanged();
			doToast(message);
		}else{
			if(error_code == 2){
				App app = (App) getApplication();
				app.setUserToken(null);
				PageIntent intent = new PageIntent(FruitShopcar.this,
						UsrLogin.class);
				startPagement(intent);
			}else{
				doToast(message);
			}
		}
	}

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Request 1 is the login page opened after error_code 2; on -1 the cart is fetched again
		// with the new token.
		if (requestCode == 1) {
			if (resultCode == -1) {
				getFruitShopCarData();
			}
		}
		
		// Checkout finished with -1, so the cart passes -1 back to its caller and closes.
		if(requestCode==REQUEST_JIESUAN){
			if(resultCode==-1){
				setResult(-1, null);
				close();
			}
		}
	}
}
