/*
 * Withdrawal menu page that sends the user to the record list, the ZhiFuBao withdrawal page or the
 * WeiXin withdrawal page. Only the ZhiFuBao page is opened for a result, and when it returns -1
 * this page passes -1 back to its own caller and closes.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

public class WithdrawPage extends PageSingle {
	
	/**
	 * Request code matched in onPagementResult for the ZhiFuBao withdrawal page.
	 */
	int REQUEST_ZHIFUBAO = 1;
	
	@Override
	public void onBuild() {
		setContentView(R.layout.withdraw_page);
		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		TextView withRecord = (TextView)findViewById(R.id.withRecord);
		withRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(WithdrawPage.this, WithdrawRecord.class);
				startPagement(intent);
			}
		});
		
		FrameLayout zhifubaoFram = (FrameLayout)findViewById(R.id.zhifubaoFram);
		zhifubaoFram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(WithdrawPage.this, WithdrawToZhiFuBao.class);
				startPagementForResult(intent, REQUEST_ZHIFUBAO);
			}
		});

		FrameLayout weixinFram = (FrameLayout)findViewById(R.id.weixinFram);
		weixinFram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageIntent intent = new PageIntent(WithdrawPage.this, WithdrawToWeiXin.class);
				startPagement(intent);
			}
		});
	}
	
	@Override
	public void onPagementResult(int requestCode, int resultCode, Bundle data) {
		// A -1 result from the ZhiFuBao page is forwarded to this page's caller before closing;
		// the record and WeiXin pages return no result here.
		if (requestCode == REQUEST_ZHIFUBAO && resultCode == -1) {
			setResult(-1,null);
			close();
		}
	}
}
