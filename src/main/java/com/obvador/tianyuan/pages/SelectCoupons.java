/*
 * Shows coupons in two swipeable lists inside a SwitchLayout, one per tab, and each list has its
 * own CouponModel built from the extras passed in. Tapping a tab either moves the SwitchLayout to
 * that page or, if the tab is already selected, flips that list's sort order. Page changes
 * reported by SwitchLayout come back through onPositionChange, which marks the matching tab and
 * asks that list's model to show. Both city labels open RoadCityPage.
 */
package com.obvador.tianyuan.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.dialog.LoadingDialog;
import com.obvador.tianyuan.view.SwitchLayout;

public class SelectCoupons extends PageSingle implements
		SwitchLayout.onSwitechListener {
	
	FrameLayout tab_seed, tab_shop;
	FrameLayout seedRoadFrame, shopRoadFrame;
	TextView seedRoadCity, shopRoadCity;
	
	ImageView loadImage;
	SwitchLayout switchLayout;
	
	CouponModel[] modelArray;
	boolean[] orderArray;
	
	LoadingDialog loadDialog;
	App app;
	
	String goods_ids = "";
	
	/**
	 * Stays -1 when no extras arrive. Values 1 and 2 also load goods_ids and couponid, and values
	 * 1, 2 and 3 each pick the starting page at the end of onBuild.
	 */
	int fromtype = -1;
	int couponsId = -1;//优惠券id

	@Override
	public void onBuild() {
		setContentView(R.layout.select_coupons);
		
		loadDialog = new LoadingDialog(this);
		
		Bundle extras = getExtras();
		if (null != extras) {
			fromtype = extras.getInt("fromtype");
			if(fromtype == 1 || fromtype == 2) {
				goods_ids = extras.getString("goods_ids");
				couponsId = extras.getInt("couponid");
			}
		}
		
		Button closeBttn = (Button) findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		loadImage = (ImageView) findViewById(R.id.loadImage);
		
		// Sort flags indexed like modelArray. The shop entry starts true, so the first re-tap on
		// the shop tab passes false to changeOrder, while the first re-tap on the seed tab passes
		// true.
		orderArray = new boolean[3];
		orderArray[1] = true;
		
		modelArray = new CouponModel[2];
		ListView seedCoupList = (ListView) findViewById(R.id.seedCoupList);
		// Index 0 is the seed list with type 2 and index 1 is the shop list with type 1. Tab
		// positions, orderArray and setSelected all depend on this order.
		modelArray[0] = new CouponModel(this, seedCoupList, goods_ids, 2, fromtype);
		ListView shopCoupList = (ListView) findViewById(R.id.shopCoupList);
		modelArray[1] = new CouponModel(this, shopCoupList, goods_ids, 1, fromtype);
		
		tab_seed = (FrameLayout) findViewById(R.id.tab_seed);
		tab_shop = (FrameLayout) findViewById(R.id.tab_shop);
		
		seedRoadFrame = (FrameLayout) findViewById(R.id.seedRoadFrame);
		shopRoadFrame = (FrameLayout) findViewById(R.id.shopRoadFrame);
		
		seedRoadCity = (TextView) findViewById(R.id.seedRoadCity);
		shopRoadCity = (TextView) findViewById(R.id.shopRoadCity);
		
		switchLayout = (SwitchLayout) findViewById(R.id.couponsLayout);
		switchLayout.setOnSwitechListener(this);
		
		tab_seed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the tab that is already selected toggles its sort. Otherwise the tap
				// only moves the SwitchLayout to page 0 and does not change the tab states here.
				if (v.isSelected()) {
					change_sort(0);
				} else {
					switchLayout.setDisplayPosition(0);
				}
			}
		});
		
		tab_shop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isSelected()) {
					change_sort(1);
				} else {
					switchLayout.setDisplayPosition(1);
				}
			}
		});
		
		seedRoadCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(SelectCoupons.this,
						RoadCityPage.class);
				startPagement(intent);
			}
		});
		
		shopRoadCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageIntent intent = new PageIntent(SelectCoupons.this,
						RoadCityPage.class);
				startPagement(intent);
			}
		});
		
		// fromtype 2 and 3 mark the seed tab directly. fromtype 1 moves the layout to the shop
		// page, using the screen width, which matches the list whose type is also 1.
		if(fromtype == 2){
			this.setSelected(0);
		}else if(fromtype == 1){
			switchLayout.setDisplayPosition(1, this.getResources().getDisplayMetrics().widthPixels);
		}else if(fromtype == 3){
			this.setSelected(0);
		}
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		StatService.onResume(getApplicationContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(getApplicationContext());
	}
	
	@Override
	public void onPositionChange(final int position) {
		setSelected(position);
	}
	
	@Override
	public void onClose() {
		// Reports RESULT_OK with null data no matter which list was shown.
		setResult(Activity.RESULT_OK, null);
	}
	
	public void change_sort(int i) {
		app = (App) getApplication();
		int m = i;
		// Flips the stored flag and passes the new value to that list's model, so repeated taps
		// alternate between the two orders.
		orderArray[m] = !orderArray[m];
		modelArray[m].changeOrder(orderArray[m]);
	}
	
	public void setSelected(final int position) {
		app = (App) getApplication();
		tab_seed.setSelected(position == 0);
		tab_shop.setSelected(position == 1);
		// position must be 0 or 1, the only indexes of modelArray.
		modelArray[position].onShowFront();
	}
	
	@Override
	public void onMessage(int code) {
		if (1 == code) {
			App app = (App) getApplication();
			app.getUserToken();
		}
	}

}
