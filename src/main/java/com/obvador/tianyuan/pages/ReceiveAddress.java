/*
 * Shows the signed-in user's saved delivery addresses in a swipeable list and lets the user add,
 * edit or delete them. The caller's "style" extra decides what tapping a row does: the tapped
 * address is checked against the server for a cart order (0), a seed order (1), or a lottery or
 * exchange (2, split by "item"). Each request posts JSON through the HttpRequest singleton. Its
 * callback passes the raw reply, or null on error, to a matching on...Result method, which decodes
 * the "safejson" field with SafeEncode before reading success, error_code and message. datalist,
 * the adapter and the selected address are shared state: results from the insert and modify pages
 * patch datalist in place and push it to the adapter, and onClose hands the selected address back
 * to the caller.
 */
package com.obvador.tianyuan.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.object.AddressObject;
import com.obvador.tianyuan.object.HttpRequest;
import com.obvador.tianyuan.object.SafeEncode;
import com.obvador.tianyuan.utils.RegHelper;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收货地址
 */
public class ReceiveAddress extends PageSingle implements AdapterView.OnItemClickListener {

	SwipeListView addrlist;
	/**
	 * Null until the first list reply arrives; every reply then replaces it with a newly built
	 * list.
	 */
	List<AddressObject> datalist;
	/**
	 * Created on the first successful load; later loads and edits reach it through update().
	 */
	ReceiptAddress mAdapter;

	/**
	 * Shown before each delete or check request and hidden first thing in its result handler; the
	 * list load uses loadImage instead.
	 */
	LoadingDialog loadDialog;
	FrameLayout noMessage;
	ImageView loadImage;

	/**
	 * Request codes let onPagementResult tell which child page returned.
	 */
	final int REQUEST_LOGIN = 1;
	final int REQUEST_INSERT_ADDR = 3;
	final int REQUEST_MODIFY_CODE = 4;

	Bundle extras;
	/**
	 * Stays -1 when the caller passes no "style"; onItemClick branches on it.
	 */
	int style = -1;
	/**
	 * Sent with the lottery and exchange requests; -1 when the caller did not pass it.
	 */
	int lotteyid = -1;
	int jifenexid = -1;
	int inteItem = -1; // 1 lottery 2 exchange
	/**
	 * Read only when style is 0; sent with the cart address check and forwarded to the edit page.
	 */
	String cart_ids = "";
	/**
	 * The currently selected address, or null; it marks the matching row on load and is returned
	 * from onClose.
	 */
	AddressObject address = null;

	@Override
	public void onBuild() {
		setContentView(R.layout.receiptaddress);

		loadDialog = new LoadingDialog(this);
		extras = getExtras();
		// Each extra is read only when present, so missing keys keep the defaults above.
		if (extras != null && extras.containsKey("addressObject"))
			address = getExtras().getParcelable("addressObject");

		if (extras != null && extras.containsKey("style"))
			style = getExtras().getInt("style");
		if (extras != null && extras.containsKey("item"))
			inteItem = getExtras().getInt("item");
		if (extras != null && extras.containsKey("lotteyid"))
			lotteyid = getExtras().getInt("lotteyid");
		if (extras != null && extras.containsKey("jifenexid"))
			jifenexid = getExtras().getInt("jifenexid");
		// Depends on style having already been read above, since cart_ids matters only for the
		// style-0 check.
		if (extras != null && extras.containsKey("style") && style == 0)
			cart_ids = getExtras().getString("cart_ids");

		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});


		addrlist = (SwipeListView)findViewById(R.id.addrlist);
		addrlist.setOnItemClickListener(this);
		
		noMessage = (FrameLayout) findViewById(R.id.noMessage);
		loadImage = (ImageView)findViewById(R.id.loadImage);

		Button addAddress = (Button)findViewById(R.id.addAddress);
		addAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(ReceiveAddress.this, InsertAddress.class);
				// The new address comes back through onPagementResult under REQUEST_INSERT_ADDR.
				startPagementForResult(intent, REQUEST_INSERT_ADDR);
			}
		});

		// true makes the first load show the frame animation rather than the dialog.
		getAddressData(true);
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
		// A tap only starts a server check and changes no selection locally; with style -1, or
		// inteItem outside 1 and 2, no branch matches and the tap does nothing.
		AddressObject object = datalist.get(position);
		if(style == 0){
			getcheckAddressData(object);
		}
		else if(style == 1){
			getcheckAddrSeedData(object);
		}else if(style == 2){
			if(inteItem==1){
				getcheckIntegralData(object);
			}else if(inteItem == 2){
				getExchangeData(object);
			}
		}
	}
	

	@Override
	public void onClose() {
		super.onClose();
		if (style != 0 && style != 1) {
			setResult(-1, null);
		}
		// Each path ends by returning a bundle under "object": null when the list is empty or
		// never loaded, otherwise the selected address, which is itself null if nothing was picked
		// or the picked one was deleted.
		if(datalist == null || datalist.size() == 0){
			Bundle bundle = new Bundle();
			bundle.putParcelable("object", null);
			setResult(-1, bundle);
		}else{
			Bundle bundle = new Bundle();
			bundle.putParcelable("object", address);
			setResult(-1, bundle);
		}
	}
	
	
	
	/**
	 * Loads the user's addresses; isPage is carried into onAddressResult so the same flag that
	 * started the animation also stops it.
	 */
	private void getAddressData(boolean isPage) {
		
		if(isPage){
			AnimationDrawable frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
			loadImage.setVisibility(View.VISIBLE);
			loadImage.setImageDrawable(frameAnimation);
			frameAnimation.start();
		}

		JSONObject obj = new JSONObject();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		// If the token object is null, the call throws inside this try and is only printed, so the
		// request still goes out without these fields.
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://www.shopapi.example/apisecond.php?c=Consignee&a=consigneeList";
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultJson) {
				onAddressResult(resultJson, isPage);
			}
			@Override
			public void onErrorResult(String errorMessage) {
				onAddressResult(null, isPage);
			}
		});
	}


	/**
	 * The reply is a JSON object whose "safejson" string decodes into a second object carrying
	 * success, error_code, message and, on success, an "address" array of rows.
	 */
	private void onAddressResult(String resultJson, boolean isPage) {
		
		if(isPage){
			loadImage.setVisibility(View.GONE);
			loadImage.setImageDrawable(null);
		}

		int error_code = -1; 
		// A fresh list is built on every reply, so reloading never duplicates rows.
		datalist = new ArrayList<AddressObject>();
		String message = "";
		boolean success = false;
		try {
			// A null reply (request error) makes parsing throw, which lands in the catch below.
			JSONObject json = new JSONObject(resultJson);
			String safejson = json.getString("safejson");
			
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			message = json1.getString("message");
			
			if(success){
				String data = RegHelper.getJSONArrayText(json1, "address");
				JSONArray array = new JSONArray(data);
				for (int i = 0, length = array.length(); i < length; i++) {
					JSONObject chlid = array.getJSONObject(i);
					AddressObject addObject = new AddressObject(
							chlid.getInt("id"), chlid.getString("consignee"),
							chlid.getString("mobile"), chlid.getString("province"),
							chlid.getString("city"), chlid.getString("district"),
							chlid.getString("address"), chlid.getInt("is_default"));
					
					// Ticks only the row whose id matches the selected address, e.g. a passed-in
					// address with id 7 marks the row with id 7 and no other.
					if(address != null){
						addObject.selected = (addObject.getId() == address.getId());
					}
					datalist.add(addObject);
				}
			}

		} catch (Exception e) {
			// Tells a failed request (null reply) apart from a reply that could not be parsed.
			if (resultJson == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {
			if (mAdapter == null) {
				mAdapter = new ReceiptAddress(getLayoutInflater(), datalist);
				addrlist.setAdapter(mAdapter);
			} else {
				mAdapter.update(datalist);
			}
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		} else {
			doToast(message);
		}
	}
	
	
	
	
	/**
	 * Deletes address id on the server; position is kept so the success handler can drop the same
	 * row from datalist.
	 */
	private void getRemoveAddressData(int id, final int position) {
		
		loadDialog.show();

		JSONObject obj = new JSONObject();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://www.shopapi.example/apisecond.php?c=Consignee&a=removeConsignee";
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultJson) {
				onRemoveAddressResult(resultJson, position);
			}
			@Override
			public void onErrorResult(String errorMessage) {
				onRemoveAddressResult(null, position);
			}
		});
	}
	
	private void onRemoveAddressResult(String resultJson, final int position) {

		loadDialog.hide();

		int error_code = -1; 
		String message = "";
		boolean success = false;
		try {
			JSONObject json = new JSONObject(resultJson);
			String safejson = json.getString("safejson");
			
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			error_code = json1.getInt("error_code");
			message = json1.getString("message");
			
		} catch (Exception e) {
			if (resultJson == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {
			// Deleting the selected address clears the selection, so onClose will not return an
			// address that no longer exists.
			if(address != null && address.id == datalist.get(position).id){
				address = null;
			}
			datalist.remove(position);
			// The adapter holds this same list object, so this mainly redraws the rows and
			// refreshes the empty-state view.
			mAdapter.update(datalist);
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(this, UsrLogin.class);
			// Unlike the list load, this login is started without a request code, so the list is
			// not reloaded afterwards.
			startPagement(intent);
		} else {
			doToast(message);
		}
	}
	
	
	
	
	
	/**
	 * Asks the server whether the tapped address can be used for the carts in cart_ids; the tapped
	 * object is carried through to onCheckResult.
	 */
	private void getcheckAddressData(final AddressObject object) {
		
		loadDialog.show();

		JSONObject obj = new JSONObject();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("address_id", object.id);
			obj.put("cart_ids", cart_ids);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://www.shopapi.example/apisecond.php?c=Shoporder&a=judgeAddress";
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultJson) {
				onCheckResult(resultJson, object);
			}
			@Override
			public void onErrorResult(String errorMessage) {
				onCheckResult(null, object);
			}
		});
	}
	
	private void onCheckResult(final String resultJson, final AddressObject object) {

		loadDialog.hide();

		String message = "";
		boolean success = false;
		try {
			JSONObject json = new JSONObject(resultJson);
			String safejson = json.getString("safejson");
			
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			// The value is discarded, but reading it means a reply without error_code counts as
			// unparseable.
			json1.getInt("error_code");
			message = json1.getString("message");
			
		} catch (Exception e) {
			if (resultJson == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {
			// The tapped address becomes the selection, and the page closes, only when the caller
			// passed an addressObject extra; otherwise success just shows the message.
			if(extras != null && extras.containsKey("addressObject")){
				address = object;
				close();
			}
		} 
		// The server message is shown on success and failure alike.
		doToast(message);
	}
	
	
	
	
	/**
	 * Seed-order version of the address check; it sends no cart_ids and has the same result
	 * handling as the cart check.
	 */
	private void getcheckAddrSeedData(final AddressObject object) {
		
		loadDialog.show();

		JSONObject obj = new JSONObject();

		App app = (App) getApplication();
		UserToken user = app.getUserToken();
		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("address_id", object.id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://www.shopapi.example/apisecond.php?c=seedorder&a=judgeAddress";
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultJson) {
				onCheckSeedResult(resultJson, object);
			}
			@Override
			public void onErrorResult(String errorMessage) {
				onCheckSeedResult(null, object);
			}
		});
	}
	
	private void onCheckSeedResult(String resultJson, final AddressObject object) {

		loadDialog.hide();

		String message = "";
		boolean success = false;
		try {
			JSONObject json = new JSONObject(resultJson);
			String safejson = json.getString("safejson");
			
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json1 = new JSONObject(safejson);
			success = json1.getBoolean("success");
			json1.getInt("error_code");
			message = json1.getString("message");
			
		} catch (Exception e) {
			if (resultJson == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		if (success) {
			if(extras != null && extras.containsKey("addressObject")){
				address = object;
				close();
			}
		} 
		doToast(message);
	}
	
	
	
	
	/**
	 * Sends only the address id and lotteyid, without userid or token.
	 */
	private void getcheckIntegralData(final AddressObject object) {
		
		loadDialog.show();

		JSONObject obj = new JSONObject();

		try {
			obj.put("id",object.id);
			obj.put("lotteyid",lotteyid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://www.shopapi.example/apisecond.php?c=Integral&a=lotteryaddress";
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultJson) {
				onCheckIntegralResult(resultJson);
			}
			@Override
			public void onErrorResult(String errorMessage) {
				onCheckIntegralResult(null);
			}
		});
	}
	
	private void onCheckIntegralResult(String resultJson) {

		loadDialog.hide();

		int error_code = -1; 
		String message = "";
		boolean success = false;
		try {
			JSONObject json = new JSONObject(resultJson);
			String safejson = json.getString("safejson");
			
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json2 = new JSONObject(safejson);
			
			success = RegHelper.getJSONBoolean(json2, "success");
			error_code = RegHelper.getJSONInt(json2, "error_code");
			message = RegHelper.getJSONString(json2, "message");
			
			
		} catch (Exception e) {
			if (resultJson == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}

		// Success closes without touching address, so onClose returns whatever was selected before
		// the tap.
		if (success) {
			close();
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
		}
		doToast(message);
	}
	
	
	
	/**
	 * Same flow as the lottery check, sending jifenexid in place of lotteyid.
	 */
	private void getExchangeData(final AddressObject object) {
		
		loadDialog.show();

		JSONObject obj = new JSONObject();

		try {
			obj.put("id",object.id);
			obj.put("jifenexid",jifenexid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = "https://www.shopapi.example/apisecond.php?c=Integral&a=exchangeaddress";
		HttpRequest.getInstance().executePost(url, obj, new HttpRequest.ResultListener() {
			@Override
			public void onRightResult(String resultJson) {
				onExchangeResult(resultJson);
			}
			@Override
			public void onErrorResult(String errorMessage) {
				onExchangeResult(null);
			}
		});
	}
	
	private void onExchangeResult(String resultJson) {

		loadDialog.hide();

		int error_code = -1; 
		String message = "";
		boolean success = false;
		try {
			JSONObject json = new JSONObject(resultJson);
			String safejson = json.getString("safejson");
			
			safejson = SafeEncode.decodeZhaocai(safejson);
			
			JSONObject json2 = new JSONObject(safejson);
			
			success = RegHelper.getJSONBoolean(json2, "success");
			error_code = RegHelper.getJSONInt(json2, "error_code");
			message = RegHelper.getJSONString(json2, "message");
			
			
		} catch (Exception e) {
			if (resultJson == null) {
				message = this.getResources().getString(R.string.load_exception);
			} else {
				message = this.getResources().getString(R.string.analytical_exception);
			}
			success = false;
		}
		
		
		if (success) {
			close();
		} else if (error_code == 2) {
			App app = (App) getApplication();
			app.setUserToken(null);
		}
		doToast(message);
	}
	

	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// Only resultCode -1 is handled; any other code from a child page is ignored.
		if (requestCode == REQUEST_INSERT_ADDR && resultCode == -1) {
			AddressObject object = data.getParcelable("data");
			
			// A new default clears is_default on every listed row, so among the rows shown only
			// the new one carries the default tag.
			if(object.getIs_default() == 1){
				for (AddressObject addressobject : datalist) {
					addressobject.setIs_default(0);
				}
			}

			// New addresses go to the top of the list.
			datalist.add(0, object);
			if (mAdapter != null) {
				mAdapter.update(datalist);
			}
		}
		if (requestCode == REQUEST_MODIFY_CODE && resultCode == -1) {
			AddressObject object = data.getParcelable("data");
			
			// When the selected address is the edited one, it is re-pointed at the updated object.
			if(address != null && address.getId() == object.getId()){
				address = object;
			}
			// Replaces the row with the same id in place. For example, editing the row at index 2
			// removes it, clears the other defaults if needed, and reinserts the edited object at
			// index 2, so the list size and loop bound stay the same.
			int length = datalist.size();
			for (int index = 0; index < length; index++) {
				AddressObject addressObject = datalist.get(index);
				
				if (addressObject.getId() == object.getId()) {
					datalist.remove(index);
					if(object.getIs_default() == 1){
						for (AddressObject addressobject : datalist) {
							addressobject.setIs_default(0);
						}
					}
					datalist.add(index, object);
				}
			}
			if (mAdapter != null) {
				mAdapter.update(datalist);
			}
		}
		if (requestCode == REQUEST_LOGIN && resultCode == -1) {
			// Reloads after login so the list belongs to the newly signed-in user.
			getAddressData(true);
		}
	}

	/**
	 * Whenever data is set, the adapter also toggles noMessage, so the empty-state view follows
	 * the list size.
	 */
	class ReceiptAddress extends BaseAdapter {
		LayoutInflater inflater;
		List<AddressObject> datalist;

		public ReceiptAddress(LayoutInflater inflater, List<AddressObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
			noMessage.setVisibility(datalist.size() == 0 ? View.VISIBLE : View.GONE);
		}

		public void update(List<AddressObject> datalist) {
			this.datalist = datalist;
			notifyDataSetChanged();
			noMessage.setVisibility(datalist.size() == 0 ? View.VISIBLE : View.GONE);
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
			// Rows are identified by position, not by id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field and both click listeners are set again below for
			// the current position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_receiptaddress, null);
			}

			final AddressObject data = datalist.get(position);

			TextView ra_name = (TextView) convertView.findViewById(R.id.ra_name);
			TextView ra_phone = (TextView) convertView.findViewById(R.id.ra_phone);
			TextView ra_address = (TextView) convertView.findViewById(R.id.ra_address);

			ra_name.setText(MessageFormat.format("姓名：{0}", data.getConsignee()));
			ra_phone.setText(data.getMobile());

			// A default address gets a coloured HTML tag in place of the plain label, which is why
			// the text goes through Html.fromHtml; the four address parts are joined with no
			// separator.
			String address1 = MessageFormat.format("{0} {1}", data.getIs_default() == 0 ? "地址：" : "<font color=#ee9b00>[默认]</font>", data.getProvince() + data.getCity() + data.getDistrict() + data.getAddress());
			ra_address.setText(Html.fromHtml(address1));

			ImageView ra_select = (ImageView)convertView.findViewById(R.id.ra_select);
			// Only the selected address shows the check mark.
			ra_select.setVisibility(data.selected ? View.VISIBLE : View.GONE);
			ra_select.setSelected(data.selected);

			// 修改地址
			Button edit = (Button) convertView.findViewById(R.id.edit);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-pointed at this row only when it is the selected address.
					if(address != null && address.getId() == data.getId()){
						address = data;
					}
					PageIntent intent = new PageIntent(ReceiveAddress.this, ModifyAddress.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("data", data);
					if(style == 0){
						bundle.putString("cart_ids", cart_ids);
					}
					intent.setExtras(bundle);
					startPagementForResult(intent, REQUEST_MODIFY_CODE);
					addrlist.cancleSwipeObject();
				}
			});

			// 删除地址
			Button delete = (Button) convertView.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position captured when the row was drawn is what onRemoveAddressResult
					// uses to drop the row.
					getRemoveAddressData(data.getId(), position);
				}
			});
			return convertView;
		}
	}
}
