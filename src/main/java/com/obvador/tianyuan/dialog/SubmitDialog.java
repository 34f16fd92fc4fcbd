/*
 * Shows a payment confirmation dialog with an account balance, an amount and a trade password
 * field, and passes a checked password to a callback. The constructor wires both buttons. setData
 * fills the labels and amounts and opens the keyboard, so call it before showing. Each button runs
 * its own default handling unless a custom listener was set through setPositiveButton or
 * setNegativeButton, which then replaces that handling completely.
 */
package com.obvador.tianyuan.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.tianyuan.PageDialog;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.view.SpecialEdit;

import java.text.DecimalFormat;

public class SubmitDialog extends PageDialog {

	/**
	 * Receives the trimmed password, and only after it has passed the empty and length checks.
	 */
	public interface onCallBackListener {
		void onCallBack(String password);
	}
	
	TextView balanceText;
	TextView balance;
	TextView payText;
	TextView payMoney;
	
	SpecialEdit password;
	Button 	positive;
	Button 	negative;

	OnClickListener plistener;
	OnClickListener nlistener;

	onCallBackListener listener;

	float balances = 0.0f;
	float payable = 0.0f;
	
	public SubmitDialog(final PageSingle pageToken) {
		super(pageToken);
		setContentView(R.layout.dialog_submit);
		
		balanceText = (TextView)findViewById(R.id.balanceText);
		balance = (TextView)findViewById(R.id.balance);
		payText = (TextView)findViewById(R.id.payText);
		payMoney = (TextView)findViewById(R.id.payMoney);
		
		password = (SpecialEdit)findViewById(R.id.password);
		positive = (Button)findViewById(R.id.positive);
		negative = (Button)findViewById(R.id.negative);

		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String passwords = password.getText().toString().trim();
				// A custom positive listener skips the password checks, the clearing and the
				// hiding, so that listener must close the dialog itself.
				if (plistener != null) {
					plistener.onClick(SubmitDialog.this);
				} else if (TextUtils.isEmpty(passwords)) {
					Toast.makeText(getContext(), "填写交易密码", Toast.LENGTH_SHORT).show();
				} else if (passwords.length() < 6) {
					Toast.makeText(getContext(), "填写六位交易密码", Toast.LENGTH_SHORT).show();
				} else {
					if (listener != null) {
						listener.onCallBack(passwords);
					}
					// The field is cleared before hiding so that the next time the dialog opens it
					// starts empty.
					password.setText("");
					hideInputMethod();
					hide();
				}
			}
		});

		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nlistener != null) {
					nlistener.onClick(SubmitDialog.this);
				} else {
					password.setText("");
					hideInputMethod();
					hide();
				}
			}
		});
	}

	/**
	 * A style of 0, 1 or 2 chooses the label pair. Any other value leaves both labels empty but
	 * still shows the amounts.
	 */
	public void setData(float balances, float paymomey, int style) {
		password.openInputMethod();
		String balanT = "";
		String payT = "";
		if(style == 0){	 //提交订单
			balanT = "账户余额 : ";
			payT = "应付金额 : ";
		}else if(style == 1){ //充值交易
			balanT = "账户金额 : ";
			payT = "充值金额 : ";
		}else if(style == 2){ //提现交易
			balanT = "账户金额 : ";
			payT = "提现金额 : ";
		}
		balanceText.setText(balanT);
		// The pattern always shows two decimals and at least one integer digit: 3.5f becomes
		// "¥3.50" and 0 becomes "¥0.00".
		balance.setText("¥" + new DecimalFormat("##########0.00").format(balances));
		payText.setText(payT);
		payMoney.setText("¥" + new DecimalFormat("##########0.00").format(paymomey));
	}

	public void setPositiveButton(String lable, OnClickListener listener) {
		positive.setText(lable);
		plistener = listener;
	}

	public void setNegativeButton(String lable, OnClickListener listener) {
		negative.setText(lable);
		nlistener = listener;
	}

	public void setOnCallBackListener(onCallBackListener listenr) {
		listener = listenr;
	}

}
