/*
 * Shows the signed-in user's vegetable shopping basket and lets the user select, re-count, delete
 * and settle its items. onBuild posts the user id and token to the cart endpoint, and
 * onFruitShopCarResult decodes the "safejson" payload into objectList and binds it through
 * ShopAdapter to the SwipeListView. Row buttons in the adapter call back into the page to change a
 * quantity or remove an item over HTTP, and each response handler edits objectList in place and
 * recomputes the settlement bar through updateTotal. objectList stays null until the first load
 * returns, and mAdapter is created only when that load yields at least one item. Error code 2 from
 * any request clears the stored token and opens the login page, and a confirmed order from the
 * settlement page closes this page with that result.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.obvador.tianyuan.view.RotTextView;
import com.obvador.tianyuan.view.SwipeListView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 蔬菜购物篮
 * */
public class VegetableBasket extends PageSingle implements OnItemClickListener{

	/**
	 * Request codes passed to startPagementForResult and matched again in onPagementResult.
	 */
	final int REQUEST_LOGIN	  = 1;
	final int REQUEST_JIESUAN = 3;
	
	LoadingDialog loadDialog;
	
	ImageView loadImage;
	TextView  nullText;
	TextView  balanceText, allTotal;
	ImageView allSelect;
	TextView	settlement;
	SwipeListView backetList;
	
	ShopAdapter mAdapter;
	/**
	 * Replaced with a fresh list every time onFruitShopCarResult runs, even when the load fails,
	 * so it is never null after the first response.
	 */
	List<ShopObject> objectList=null;//购物商品列表
	
	@Override
	public void onBuild() {
	
		this.setContentView(R.layout.vegetable_basket);
		
		loadDialog = new LoadingDialog(this);
		
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("continus", false);
				// Reports 0 items when the basket has not loaded yet.
				bundle.putInt("basNumber", (objectList!=null ? objectList.size() : 0));
				setResult(Activity.RESULT_OK, bundle);
				close();
			}
		});
		
		TextView continueSelect = (TextView)findViewById(R.id.continueSelect);
		continueSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This result carries continus true and, unlike the close button, no basNumber.
				Bundle bundle = new Bundle();
				bundle.putBoolean("continus", true);
				setResult(Activity.RESULT_OK, bundle);
				close();
			}
		});
	
		loadImage  = (ImageView)findViewById(R.id.loadImage);
		
		nullText = (TextView)findViewById(R.id.nullText);
		
		balanceText = (TextView)findViewById(R.id.balanceText);
		allTotal    = (TextView)findViewById(R.id.allTotal);
		allSelect = (ImageView)findViewById(R.id.allSelect);
		allSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAllSelected();
			}
		});
		settlement = (TextView)findViewById(R.id.settlement);
		settlement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSettle();
			}
		});
		
		backetList = (SwipeListView)findViewById(R.id.backetList);
        backetList.setOnItemClickListener(this);
		
		//获取购物篮
		getFruitShopCarData();
	}
	
	
	/**
	 * Flips one row and then rescans the whole list to rebuild the summary. For example, a
	 * selected row at 2.5 × 2 plus an unselected row at 4 × 1 gives total 5.0, count 1, and the
	 * all-select button off.
	 */
	public void changChecked(ShopObject data) {
		data.selected = !data.selected;
		mAdapter.notifyDataSetChanged();
		boolean all_selected=true;
		float total=0;
		int   num=0;
		for(ShopObject object : objectList) {
			if( object.selected == false ) {
				all_selected = false;
			}
			if( object.selected ) {
				total += (object.goods_price * object.goods_number);
			}
			if( object.selected ) {
				num++;
			}
		}
		allSelect.setSelected(all_selected);
		//更新结算
		updateTotal(total, num);
	}


	/*
	 * 选中全部
	 * */
	public void onAllSelected() {
		if( objectList==null ) {
			return;
		}
		// The new state is the opposite of the all-select button's current state, not derived from
		// the rows.
		final boolean select = !allSelect.isSelected();
		int num=(select ? objectList.size() : 0);
		float total=0;
		// An empty basket never gets an adapter, so this guard also keeps notifyDataSetChanged
		// from running on a null mAdapter.
		if( objectList.size()>0 ) {
			for(ShopObject object : objectList) {
				object.selected = select;
				// Sums every row regardless of the new state; the sum is discarded below when
				// deselecting, so a deselect always reports 0 and count 0.
				total += (object.goods_price * object.goods_number);
			}
			mAdapter.notifyDataSetChanged();
		}
		allSelect.setSelected(select);
		//更新结算
		if( select==false ) {
			total = 0;
		}
		updateTotal(total, num);
	}
	
	/*
	 *点击结算
	 * */
	public void onClickSettle() {
		// Collects the selected rows in list order into two comma lists, cart entry ids and goods
		// ids, e.g. "12,15" and "301,307", which ConfirmOrder receives as "id" and "goods_ids".
		if( objectList!=null && objectList.size()>0 ) {
			StringBuilder    sb = new StringBuilder();
			StringBuilder goodsb= new StringBuilder();
			int count=0;
			for( ShopObject data : objectList ) {
				if( data.selected ) {
					sb.append( count>0 ? "," : "" );
					sb.append( data.id );
					goodsb.append( count>0 ? "," : "" );
					goodsb.append( data.goods_id );
					count++;
				}
			}
			// With no row selected only a toast is shown; an empty or unloaded basket does nothing
			// at all.
			if( count==0 ) {
				doToast("请勾选商品");
			} else {
				PageIntent intent = new PageIntent(this, ConfirmOrder.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", sb.toString());
				bundle.putString("goods_ids",goodsb.toString());
				intent.setExtras(bundle);
				startPagementForResult(intent, REQUEST_JIESUAN);
			}
		}
	}
	
	/*
	 * 更新结算栏
	 * */
	public void updateTotal(float total, int nums) {
		// MessageFormat formats numbers with the default locale, so a total of 1234.5 appears as
		// 1,234.5 under an English locale, with no fixed decimal places.
		settlement.setText(MessageFormat.format("去结算({0})", nums));
		allTotal.setText(MessageFormat.format("合计：{0}元", total));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position indexes objectList directly, matching the order the adapter renders.
		ShopObject object = objectList.get(position);
        //开启商品详情页面
        PageIntent intent = new PageIntent(this,VegetableDetails.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id",object.goods_id);
        intent.setExtras(bundle);
        startPagement(intent);
	}
	
	/*
	 *获取购物篮商品信息
	 * */
	private void getFruitShopCarData(){
   	 	// The loading animation stays visible until onFruitShopCarResult hides it, on success or
   	 	// failure.
   	 	AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.ui_loading);
		loadImage.setVisibility(View.VISIBLE);
		loadImage.setImageDrawable(anim );
    	 anim.start();
    	 JSONObject obj = new JSONObject();
    	 App app = (App)this.getApplication();
    	 UserToken user = app.getUserToken();
        try {
			obj.put("userid",user.getUserid());
			obj.put("token",user.getUsrToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Both callbacks feed the same handler; the error path passes null, which fails JSON
        // parsing and is reported as a load error.
        HttpRequest.getInstance().executePost("https://shop.example/apisecond.php?c=Shoporder&a=myCart", obj, new HttpRequest.ResultListener() {
    		@Override
    		public void onRightResult(String result) {
    			onFruitShopCarResult(result);
    	    	}
    	    	@Override
    	    	public void onErrorResult(String error) {
    	    	onFruitShopCarResult(null);
    	    	}
        });
	 }
	 /*
	  * 解析购物篮数据
	  * */
	 private void onFruitShopCarResult(String result)	{
		 loadImage.setVisibility(View.GONE);
		 loadImage.setImageDrawable(null);
		 
		 boolean success=false;
		 String 	message = "";
		 int	    error_code = -1;
		 float  balance=0;
		 // Created before parsing so that later code can read objectList.size() even after a
		 // failure.
		 objectList = new ArrayList<VegetableBasket.ShopObject>();
		 try {
			 JSONObject json 		= new JSONObject(result);
			 // The real payload arrives as a string under "safejson" and must be decoded by
			 // SafeEncode before it can be parsed.
			 String  safejson	= SafeEncode.decodeZhaocai(json.getString("safejson"));
			 JSONObject safedata	= new JSONObject(safejson);
			 success  = safedata.getBoolean("success");
			 error_code = safedata.getInt	  ("error_code");
			 if( success ) {
				 RegHelper.getJSONFloat(safedata, "total");
				 RegHelper.getJSONInt(safedata, "cart_nums");
				 balance = RegHelper.getJSONFloat(safedata, "balance");
				 String fruitShopArray = RegHelper.getJSONArrayText(safedata, "carts");
				 JSONArray shopJson = new JSONArray(fruitShopArray);
				 int len = shopJson.length();
				 for(int i=0;i<len;i++) {
					 JSONObject shopData = shopJson.getJSONObject(i);
					 // One ShopObject per "carts" entry in server order, each starting unselected.
					 objectList.add(new ShopObject(RegHelper.getJSONInt(shopData, "id"),
							 					   RegHelper.getJSONInt(shopData, "goods_id"),
							 					   RegHelper.getJSONInt(shopData, "goods_number"),
							 			           RegHelper.getJSONString(shopData, "goods_name"),
							 			           RegHelper.getJSONFloat(shopData, "goods_price"),
							 			           RegHelper.getJSONString(shopData, "goods_img_path"),
							 			           RegHelper.getJSONInt(shopData, "stock"),
							 			           RegHelper.getJSONString(shopData, "goods_mark"),
							 			           RegHelper.getJSONString(shopData, "goods_price_format"),
							 			           RegHelper.getJSONFloat(shopData, "subtotal")));
				 }
			 } else {
				 message = safedata.getString("message");
			 }
		 } catch (Exception exception) {
			 // A null result means the request itself failed; any other failure here means the
			 // response could not be parsed.
			 if( result==null ) {
				 message = getResources().getString(R.string.load_exception);
			 } else {
				 message = getResources().getString(R.string.analytical_exception);
			 }
			 success = false;
		 }
		 if( success ) {
			 // Balance is shown with two decimals, e.g. 3.5 becomes "3.50" and 0 becomes "0.00".
			 balanceText.setText(new DecimalFormat("########0.00").format(balance));
			 allSelect.setEnabled(objectList.size()>0);
			 if( objectList.size()>0 ) {
				 //显示列表
				 mAdapter = new ShopAdapter(this.getLayoutInflater(), objectList);
				 backetList.setAdapter(mAdapter);
			 } else {
				 nullText.setVisibility(View.VISIBLE);
			 }
		 } else {
			 // After the login page returns RESULT_OK, onPagementResult reloads the basket.
			 if( error_code==2 ) {
				 //Token过期或参数错误
				 App app = (App)this.getApplication();
				 app.setUserToken(null);
				 
				 PageIntent intent = new PageIntent(this, UsrLogin.class);
				 startPagementForResult(intent, REQUEST_LOGIN);
			 } else {
				 doToast(message);
			 }
		 }
	 }
	 
	 /*
	  *改变购物篮商品数量
	  * */
	 void getChangeNumberData(final int cart_id, final int num, final int position) {
		 // The dialog stays up until onChangeNumberResult hides it; this request sends only
		 // cart_id and num.
		 loadDialog.show();
		 JSONObject obj = new JSONObject();
		try {
			obj.put("cart_id", cart_id);
			obj.put("num", num);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://shop.example/apisecond.php?c=Shoporder&a=changeNumbers",
				obj, new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onChangeNumberResult(result, num, position);
					}
					@Override
					public void onErrorResult(String error) {
						onChangeNumberResult(null, num, position);
					}
				});
	 }
	 /**
	  * On success the new quantity is written locally instead of reloading the basket. Totals are
	  * recomputed only when the changed row is selected, since unselected rows add nothing to
	  * them.
	  */
	 private void onChangeNumberResult(String result, int num, int position) {
			loadDialog.hide();
			boolean success = false;
			String message = "";
			int error_code = -1;
			try {
				JSONObject json = new JSONObject(result);
				String safejson = json.getString("safejson");
				safejson = SafeEncode.decodeZhaocai(safejson);
				json = new JSONObject(safejson);
				success = json.getBoolean("success");
				error_code = json.getInt("error_code");
				// A response without "message" throws here and is treated as a failure even if
				// success was true.
				message = json.getString("message");
			} catch (Exception e) {
				if (result == null) {
					message = getResources().getString(R.string.load_exception);
				} else {
					message = getResources().getString(
							R.string.analytical_exception);
				}
				success = false;
			}
			if (success) {
				// position was captured when the row was bound, so it identifies the row whose
				// button was pressed.
				objectList.get(position).goods_number = num;
				mAdapter.notifyDataSetChanged();
				if ( objectList.get(position).selected) {
					boolean all_selected = true;
					float total = 0;
					int   nums= 0;
					for (ShopObject object : objectList) {
						if (object.selected==false) {
							all_selected = false;
						} else {
							total += (object.goods_price * object.goods_number);
							nums++;
						}
					}
					allSelect.setSelected(all_selected);
					//更新结算
					updateTotal(total, nums);
				}
			} else {
				if (error_code == 2) {
					// Token过期或参数错误
					App app = (App) this.getApplication();
					app.setUserToken(null);
					//开启登录界面
					PageIntent intent = new PageIntent(this, UsrLogin.class);
					startPagementForResult(intent, REQUEST_LOGIN);
				} else {
					doToast(message);
				}
			}
		}


	 /*
	  *删除购物篮商品
	  * */
	 void getRemoveCartData(final int cart_id, final int position) {
		// The dialog stays up until onRemoveCartResult hides it; unlike the quantity change, this
		// request also sends the user id and token.
		loadDialog.show();
		JSONObject obj = new JSONObject();

		App app = (App) this.getApplication();
		UserToken user = app.getUserToken();

		try {
			obj.put("userid", user.getUserid());
			obj.put("token", user.getUsrToken());
			obj.put("cart_id", cart_id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HttpRequest.getInstance().executePost("https://shop.example/apisecond.php?c=Shoporder&a=removeCart", obj,
				new HttpRequest.ResultListener() {
					@Override
					public void onRightResult(String result) {
						onRemoveCartResult(result, position);
					}
					@Override
					public void onErrorResult(String error) {
						onRemoveCartResult(null, position);
					}
				});
	 }
	 /**
	  * On success the row is removed by its bound position and the summary rebuilt from the
	  * remaining rows.
	  */
	 private void onRemoveCartResult(String result, int position) {
			loadDialog.hide();
			boolean success = false;
			String message = "";
			int error_code = -1;
			try {
				JSONObject json = new JSONObject(result);
				// 获取安全编码的Json字符串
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
				objectList.remove(position);
				boolean all_selected = true;
				float total = 0;
				int   num=0;
				for (ShopObject object : objectList) {
					object.selected = object.selected;
					if( object.selected ) {
						total += (object.goods_price * object.goods_number);
						num++;
					} else {
						all_selected = false;
					}
					all_selected &= object.selected;
				}
				// With an empty list the loop never runs and all_selected stays true, so the
				// button is forced off here.
				allSelect.setSelected(objectList.size()>0?all_selected:false);
				//更新结算
				updateTotal(total, num);
				// 更新列表
				mAdapter.notifyDataSetChanged();
				// The empty-basket text reappears once the last item is removed.
				nullText.setVisibility(objectList.size()>0 ? View.GONE : View.VISIBLE);
				doToast(message);
			} else {
				if (error_code == 2) {
					// Token过期或参数错误
					App app = (App) this.getApplication();
					app.setUserToken(null);
					//开启登录界面
					PageIntent intent = new PageIntent(this, UsrLogin.class);
					startPagement(intent);
				} else {
					doToast(message);
				}
			}
		}


	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		if( requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK ) {
			getFruitShopCarData();
		}
		if( requestCode == REQUEST_JIESUAN && resultCode == Activity.RESULT_OK ) {
			// Closes only when ConfirmOrder returns confirm true, passing its bundle up unchanged.
			if( data!=null && data.getBoolean("confirm") ) {
				setResult(Activity.RESULT_OK, data);
				close();
			}
		}
	}
	 /*
	  * 购物篮商品对象
	  * */
	 class ShopObject {
		 /**
		  * id is the cart entry id sent as cart_id when changing or removing; goods_id identifies
		  * the product for the details page and the order.
		  */
		 int id;
		 int goods_id;
		 int goods_number;
		 String goods_name;
		 float goods_price;
		 String goods_img_path;
		 int stock;
		 String goods_mark;
		 String goods_price_format;
		 float subtotal;
		 /**
		  * Selection exists only on the client and starts false for every loaded row.
		  */
		 boolean selected;
		 public ShopObject(int id, int goods_id, int goods_number, String goods_name,
				              float goods_price, String goods_img_path, int stock, String goods_mark,
				              String goods_price_format, float subtotal) {
			 this.id = id;
			 this.goods_id = goods_id;
			 this.goods_number = goods_number;
			 this.goods_name = goods_name;
			 this.goods_price = goods_price;
			 this.goods_img_path = goods_img_path;
			 this.stock = stock;
			 this.goods_mark = goods_mark;
			 this.goods_price_format = goods_price_format;
			 this.subtotal = subtotal;
			 this.selected = false;
		 }
	 }
	 
	 /**
	  * Renders each basket row and wires its buttons back to the outer page's request methods.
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
			 // Every row reports id 0; clicks are resolved by position instead.
			 return 0;
		 }
		 @Override
		 public View getView(final int position, View view, ViewGroup group) {
			 // Recycled views are reused, so every listener below is set again on each bind to
			 // capture the current object and position.
			 if( view==null ) {
				 view = inflater.inflate(R.layout.item_vegetable_basket, null);
			 }
			 final ShopObject object = datalist.get(position);
			 //标签
			 final RotTextView labelText = (RotTextView)view.findViewById(R.id.labelText);
			 // The corner label is hidden when the item has no mark text.
			 labelText.setVisibility(object.goods_mark.length()>0 ? View.VISIBLE : View.GONE);
			 labelText.setText(object.goods_mark);
			 //标题
			 TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
			 itemTitle.setText(object.goods_name);
			 //价格
			 TextView itemPrice = (TextView)view.findViewById(R.id.itemPrice);
			 itemPrice.setText(MessageFormat.format("¥{0}元", object.goods_price));
			 //数量
			 final TextView payNumber = (TextView)view.findViewById(R.id.payNumber);
			 payNumber.setText(object.goods_number+"");
			 //图片
			 ImageView itemImage = (ImageView)view.findViewById(R.id.itemImage);
			 ImagePool.getInstance().displayCloudImage(itemImage, object.goods_img_path);
			 //减少
			 ImageView imageMinus = (ImageView)view.findViewById(R.id.imageMinus);
			 imageMinus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current quantity is read from the row's text; the minus button does
					// nothing once it reaches 1.
					int num = Integer.parseInt(payNumber.getText().toString());
					if( num>1 ) {
						--num;
						getChangeNumberData(object.id, num, position);
					}
				}
			 });
			 //增加
			 ImageView imagePlus = (ImageView)view.findViewById(R.id.imagePlus);
			 imagePlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = Integer.parseInt(payNumber.getText().toString());
					// Increases only while stock exceeds the shown quantity, e.g. stock 3 with 3
					// shown gives the stock toast instead of a request.
					if( object.stock > num ) {
						++num;
						getChangeNumberData(object.id, num, position);
					} else {
						doToast("库存不足，请稍后");
					}
				}
			});
			 //选中
			 ImageView itemSelect = (ImageView)view.findViewById(R.id.itemSelect);
			 itemSelect.setSelected(object.selected);
			 itemSelect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						changChecked(object);
					}
				});
			 //删除
			 Button itemDelete = (Button)view.findViewById(R.id.itemDelete);
			 itemDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getRemoveCartData(object.id, position);
				}
			 });
			 return view;
		 }
	 }

	
	
}
